/*
 * Converts a raw authenticator result into a Boolean. A true result marks fingerprint as
 * supported, and the library is then marked initialized before the Boolean goes to the wrapped
 * callback.
 */
package app.remote.auth;

import androidx.annotation.NonNull;

import com.fennetix.uauth.UAuthApi;
import com.fennetix.uauth.authenticator.IAuthenticatorCallback;

public class AuthResultHandler implements IAuthenticatorCallback {

    public final IAuthenticatorCallback<Boolean> callback;

    public AuthResultHandler(IAuthenticatorCallback<Boolean> callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(@NonNull Object result) {
        Boolean fingerprintSuccess = (Boolean) result;
        if (fingerprintSuccess) {
            UAuthApi.fingerprintSupported = true;
        }
        // This runs whether the result was true or false, so initialization is marked on both
        // outcomes.
        UAuthApi.markInitialized();
        callback.onResult(fingerprintSuccess);
    }
}

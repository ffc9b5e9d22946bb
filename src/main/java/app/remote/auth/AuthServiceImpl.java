/*
 * Implements AuthService by forwarding each method to the static UAuthApi, passing the stored
 * Context where the library call takes one. Every asynchronous method wraps the caller's callback
 * in an anonymous IAuthenticatorCallback. That wrapper casts the untyped result to the type the
 * call produces (Boolean, BindingResult, AuthenticateResult or PasswordChangeResult) and forwards
 * its fields. The credential check and removal are synchronous and return the library's answer
 * directly. Binding and authentication also hand the library the shared UAuthApi.stateCallback.
 */
package app.remote.auth;

import android.content.Context;

import androidx.annotation.NonNull;

import com.fennetix.common.Core;
import com.fennetix.uauth.UAuthApi;
import com.fennetix.uauth.authenticator.IAuthenticatorCallback;
import com.fennetix.uauth.model.AuthenticateResult;
import com.fennetix.uauth.model.BindingResult;
import com.fennetix.uauth.model.PasswordChangeResult;

public class AuthServiceImpl implements AuthService {

    /**
     * Held for the object's lifetime and passed to init, bindCredential, authenticate and
     * changePassword.
     */
    public Context context;

    public AuthServiceImpl(Context context) {
        this.context = context;
    }

    @Override
    public void init(String connectionToken, int[] authenticators, final BooleanCallback callback) {
        // Runs on every init call and always before UAuthApi.init, so Core is set up by the time
        // the library initializes.
        Core.setUp("YOUR_APP_KEY");
        UAuthApi.init(
                context,
                connectionToken,
                authenticators,
                new IAuthenticatorCallback() {
                    @Override
                    public void onResult(@NonNull Object result) {
                        // The cast assumes the library delivers a Boolean for init; any other type
                        // throws ClassCastException inside this callback. A null is passed on as
                        // null, because onResult takes a Boolean rather than a boolean.
                        Boolean success = (Boolean) result;
                        callback.onResult(success);
                    }
                }
        );
    }

    @Override
    public void changeReference(String userReference, int[] acApuIdList, final BooleanCallback callback) {
        UAuthApi.changeUserReferenceString(
                userReference,
                acApuIdList,
                new IAuthenticatorCallback() {
                    @Override
                    public void onResult(@NonNull Object result) {
                        // Uses the same Boolean cast and pass-through as init.
                        Boolean success = (Boolean) result;
                        callback.onResult(success);
                    }
                }
        );
    }

    @Override
    public void bindCredential(String userReference, String externalUserId, int acApuId, UAuthApi.AuthenticatorType type,
                               final BindingCallback callback) {
        UAuthApi.bindUserCredential(
                context,
                userReference,
                externalUserId,
                acApuId,
                type,
                new IAuthenticatorCallback() {
                    @Override
                    public void onResult(@NonNull Object result) {
                        BindingResult bindingResult = (BindingResult) result;
                        // Error code 0 means success and is the only case that forwards the
                        // serialized parameters. For example, code 0 yields onComplete(0, params,
                        // msg), while code 3 yields onComplete(3, null, msg).
                        if (bindingResult.getErrorCode() == 0) {
                            callback.onComplete(
                                    bindingResult.getErrorCode(),
                                    bindingResult.getSerializedParameters(),
                                    bindingResult.getErrorMsg()
                            );
                        } else {
                            callback.onComplete(
                                    bindingResult.getErrorCode(),
                                    null,
                                    bindingResult.getErrorMsg()
                            );
                        }
                    }
                },
                UAuthApi.stateCallback
        );
    }

    @Override
    public void authenticate(String userReference, int acApuId, UAuthApi.AuthenticatorType type,
                             final BindingCallback callback) {
        // Mirrors bindCredential without an external user id: the same cast pattern, the same
        // split on error code 0 and the same stateCallback.
        UAuthApi.authenticate(
                context,
                userReference,
                acApuId,
                type,
                new IAuthenticatorCallback() {
                    @Override
                    public void onResult(@NonNull Object result) {
                        AuthenticateResult authResult = (AuthenticateResult) result;
                        if (authResult.getErrorCode() == 0) {
                            callback.onComplete(
                                    authResult.getErrorCode(),
                                    authResult.getSerializedParameters(),
                                    authResult.getErrorMsg()
                            );
                        } else {
                            callback.onComplete(
                                    authResult.getErrorCode(),
                                    null,
                                    authResult.getErrorMsg()
                            );
                        }
                    }
                },
                UAuthApi.stateCallback
        );
    }

    @Override
    public boolean isCredentialBound(UAuthApi.AuthenticatorType type, int acApuId) {
        // Synchronous; no callback or Context is involved.
        return UAuthApi.isUserCredentialBinded(type, acApuId);
    }

    @Override
    public void changePassword(int acApuId, final BindingCallback callback) {
        // Unlike bind and authenticate, no stateCallback is passed here.
        UAuthApi.changePassword(
                context,
                acApuId,
                new IAuthenticatorCallback() {
                    @Override
                    public void onResult(@NonNull Object result) {
                        PasswordChangeResult bindingResult = (PasswordChangeResult) result;
                        // The second argument is always null here, whatever the error code, so a
                        // password change never yields parameters.
                        callback.onComplete(
                                bindingResult.getErrorCode(),
                                null,
                                bindingResult.getErrorMsg()
                        );
                    }
                }
        );
    }

    @Override
    public boolean removeCredentialBinding(UAuthApi.AuthenticatorType type, int acApuId) {
        return UAuthApi.removeUserCredentialBinding(type, acApuId);
    }
}

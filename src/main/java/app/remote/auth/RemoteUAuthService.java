/*
 * Service-side implementation of the binder contract. Each incoming call converts the parcelled
 * authenticator type to the local enum and forwards to delegate. For the callback methods it hands
 * delegate a local callback that relays the result across the binder to the caller's callback. The
 * two boolean queries return delegate's answer directly, and the stub writes it into the reply.
 */
package app.remote.auth;

import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.fennetix.common.Core;
import com.fennetix.uauth.RemoteAuthenticatorType;

/**
 * Binder service that forwards remote calls to a local {@link AuthService}.
 */
public class RemoteUAuthService extends RemoteUAuthApi.RemoteUAuthApiStub {

    /**
     * Does all the actual work. Its methods are called on binder threads, because the stub invokes
     * this class from onTransact.
     */
    public final AuthService delegate;

    public RemoteUAuthService(AuthService delegate) {
        this.delegate = delegate;
    }


    @Override
    public void init(String reference, int[] allowedScenes,
                             final RemoteInitCallback callback) throws RemoteException {
        // Core.setUp runs on every init, before delegate is initialised; changeReference does not
        // repeat it.
        Core.setUp("YOUR_APP_KEY");
        delegate.init(reference, allowedScenes, new BooleanCallback() {
            @Override
            public void onResult(Boolean b) {
                try {
                    // The Boolean is unboxed here, so a null result would throw
                    // NullPointerException. A RemoteException from a dead caller is dropped, so
                    // delegate's callback never fails.
                    callback.onInitResult(b);
                } catch (RemoteException ignored) {
                }
            }
        });
    }

    @Override
    public void changeReference(String reference, int[] allowedScenes,
                       final RemoteInitCallback callback) throws RemoteException {
        delegate.changeReference(reference, allowedScenes, new BooleanCallback() {
            @Override
            public void onResult(@NonNull Boolean b) {
                try {
                    callback.onInitResult(b);
                } catch (RemoteException ignored) {
                }
            }
        });
    }


    @Override
    public void bindCredential(String username, String password, int userId,
                                    RemoteAuthenticatorType authType, final RemoteAuthenticatorCallback callback) {
        // Requires a non-null authType, because it is dereferenced here; the enum it wraps is what
        // delegate receives.
        delegate.bindCredential(username, password, userId, authType.getAuthenticatorType(), new BindingCallback() {
            @Override
            public void onComplete(int resultCode, String encryptedUUID, String target) {
                try {
                    // Results are relayed in the same argument order delegate supplied them.
                    callback.onComplete(resultCode, encryptedUUID, target);
                } catch (RemoteException ignored) {
                }
            }
        });
    }

    @Override
    public void authenticate(String encryptedPayload, int userId,
                                           RemoteAuthenticatorType authType, final RemoteAuthenticatorCallback callback) {
        delegate.authenticate(encryptedPayload, userId, authType.getAuthenticatorType(), new BindingCallback() {
            @Override
            public void onComplete(int resultCode, String data, String errorDescription) {
                try {
                    callback.onComplete(resultCode, data, errorDescription);
                } catch (RemoteException ignored) {
                }
            }
        });
    }

    @Override
    public boolean isCredentialBound(RemoteAuthenticatorType authenticatorType, int targetUser) throws RemoteException {
        // Answered synchronously from delegate, and the stub sends the boolean back as 1 or 0.
        return delegate.isCredentialBound(authenticatorType.getAuthenticatorType(), targetUser);
    }



    @Override
    public void changePassword(int userId, final RemoteAuthenticatorCallback callback) throws RemoteException {
        delegate.changePassword(userId, new BindingCallback() {
            @Override
            public void onComplete(int resultCode, String data, String errorDescription) {
                try {
                    callback.onComplete(resultCode, data, errorDescription);
                } catch (RemoteException ignored) {
                }
            }
        });
    }

    @Override
    public boolean removeCredentialBinding(RemoteAuthenticatorType authType, int targetUserId) throws RemoteException {
        return delegate.removeCredentialBinding(authType.getAuthenticatorType(), targetUserId);
    }
}

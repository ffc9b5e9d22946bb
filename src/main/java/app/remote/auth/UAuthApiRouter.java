/*
 * Implements the local authentication API by splitting work between an in-process implementation
 * and the remote binder service. SEAMLESS requests to bind, authenticate, check or remove
 * credentials go to localApi. Every other type, and every password change, goes to remoteApi in
 * parcelable and callback-binder form. Setup calls go to both, but only the remote outcome is
 * reported. When remoteApi is null or a binder call throws, the caller still gets an answer: a
 * callback with -1 and an error message, or false.
 */
package app.remote.auth;

import android.os.RemoteException;

import com.fennetix.common.Core;
import com.fennetix.uauth.RemoteAuthenticatorType;
import com.fennetix.uauth.UAuthApi;
import com.fennetix.uauth.UAuthApi.AuthenticatorType;

/**
 * {@link AuthService} that handles SEAMLESS requests locally
 * and routes the others to the remote UAuth API.
 */
public class UAuthApiRouter implements AuthService {

    /**
     * May be null when no remote service is available. Every method checks it and answers with a
     * failure instead of throwing.
     */
    public final RemoteUAuthApi remoteApi;
    public final AuthService localApi;

    public UAuthApiRouter(RemoteUAuthApi remoteApi, AuthService localApi) {
        this.remoteApi = remoteApi;
        this.localApi = localApi;
    }


    @Override
    public void init(String reference, int[] allowedScenes, BooleanCallback callback) {
        Core.setUp("YOUR_APP_KEY");
        // The local result is ignored and callback reports only the remote outcome. A successful
        // local init therefore still yields false when the remote side is missing or fails.
        localApi.init(reference, allowedScenes, new BooleanCallback() {
            @Override
            public void onResult(Boolean b) {
                /* no-op */
            }
        });

        if (remoteApi != null) {
            try {
                // The stub object is passed to the service as a binder, and onInitResult is
                // invoked from a binder thread, so callback may run off the caller's thread.
                remoteApi.init(reference, allowedScenes, new RemoteInitCallback.Stub() {
                    @Override
                    public void onInitResult(boolean result) throws RemoteException {
                        callback.onResult(result);
                    }
                });
            } catch (RemoteException e) {
                callback.onResult(false);
            }
        } else {
            callback.onResult(false);
        }
    }

    @Override
    public void changeReference(String reference, int[] allowedScenes, BooleanCallback callback) {
        localApi.changeReference(reference, allowedScenes, new BooleanCallback() {
            @Override
            public void onResult(Boolean b) {
                /* no-op */
            }
        });
        if (remoteApi != null) {
            try {
                remoteApi.changeReference(reference, allowedScenes, new RemoteInitCallback.Stub() {
                    @Override
                    public void onInitResult(boolean result) throws RemoteException {
                        callback.onResult(result);
                    }
                });
            } catch (RemoteException e) {
                callback.onResult(false);
            }
        } else {
            callback.onResult(false);
        }
    }



    @Override
    public void bindCredential(final String username, final String password, final int userId,
                               AuthenticatorType authType, final BindingCallback callback) {
        // SEAMLESS stays in process, and the callback goes straight to localApi; any other type
        // needs the remote service.
        if (authType == AuthenticatorType.SEAMLESS) {
            localApi.bindCredential(username, password, userId, authType, callback);
        } else {
            if (remoteApi != null) {
                try {
                    // The enum is wrapped in RemoteAuthenticatorType so it can cross the binder,
                    // and the callback is wrapped in RemoteCallbackAdapter so it can be passed as
                    // a RemoteAuthenticatorCallback.
                    remoteApi.bindCredential(
                            username, password, userId,
                            new RemoteAuthenticatorType(authType),
                            new RemoteCallbackAdapter(callback));
                } catch (RemoteException e) {
                    // Failures use result code -1 with null data and a text reason that includes
                    // the exception message.
                    callback.onComplete(-1, null, "Remote UAuth API invoke failed: " + e.getMessage());
                }
            } else {
                callback.onComplete(-1, null, "No remote UAuth available");
            }
        }
    }

    @Override
    public void authenticate(final String encryptedPayload, final int userId,
                             final UAuthApi.AuthenticatorType authType, final BindingCallback callback) {
        if (authType == AuthenticatorType.SEAMLESS) {
            localApi.authenticate(encryptedPayload, userId, authType, callback);
        } else {
            if (remoteApi != null) {
                try {
                    remoteApi.authenticate(
                            encryptedPayload, userId,
                            new RemoteAuthenticatorType(authType),
                            new RemoteCallbackAdapter(callback));
                } catch (RemoteException e) {
                    callback.onComplete(-1, null, "Remote UAuth API invoke failed: " + e.getMessage());
                }
            } else {
                callback.onComplete(-1, null, "No remote UAuth available");
            }
        }
    }

    @Override
    public boolean isCredentialBound(UAuthApi.AuthenticatorType authType, int userId) {
        // false is returned both when the credential is not bound and when the remote check cannot
        // be made, so callers cannot tell these cases apart.
        if (authType == AuthenticatorType.SEAMLESS) {
            return localApi.isCredentialBound(authType, userId);
        } else {
            if (remoteApi != null) {
                try {
                    return remoteApi.isCredentialBound(new RemoteAuthenticatorType(authType), userId);
                } catch (RemoteException e) {
                    return false;
                }
            } else {
                return false;
            }
        }
    }


    @Override
    public void changePassword(int userId, final BindingCallback callback) {
        // There is no SEAMLESS branch: password changes always go to the remote service, and
        // localApi is never used.
        if (remoteApi != null) {
            try {
                remoteApi.changePassword(userId, new RemoteAuthenticatorCallback.Stub() {
                    @Override
                    public void onComplete(int resultCode, String data, String errorDescription) throws RemoteException {
                        callback.onComplete(resultCode, data, errorDescription);
                    }
                });
            } catch (RemoteException e) {
                callback.onComplete(-1, null, "Remote UAuth API invoke failed: " + e.getMessage());
            }
        } else {
            callback.onComplete(-1, null, "No remote UAuth available");
        }
    }

    @Override
    public boolean removeCredentialBinding(UAuthApi.AuthenticatorType authType, int userId) {
        // Same routing as isCredentialBound; false also covers a missing or failing remote
        // service.
        if (authType == AuthenticatorType.SEAMLESS) {
            return localApi.removeCredentialBinding(authType, userId);
        } else {
            if (remoteApi != null) {
                try {
                    return remoteApi.removeCredentialBinding(new RemoteAuthenticatorType(authType), userId);
                } catch (RemoteException e) {
                    return false;
                }
            } else {
                return false;
            }
        }
    }
}

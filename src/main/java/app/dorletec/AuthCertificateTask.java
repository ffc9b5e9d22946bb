package app.dorletec;

import app.remote.auth.AuthService;
import app.remote.auth.BooleanCallback;
import kpp.callback.Resolver;
import kpp.callback.ResultCallback;

/**
 * Initialises the auth service for the user with scene 2, and then adopts it as the manager's
 * client.
 */
public class AuthCertificateTask implements Resolver<Void> {

    public final AuthService authCallback;
    public final AuthManager authManager;

    public AuthCertificateTask(AuthManager authSession, AuthService callback) {
        this.authManager = authSession;
        this.authCallback = callback;
    }

    @Override
    public void start(final ResultCallback<Void> callback) throws Exception {
        authCallback.changeReference(authManager.userId, new int[]{2}, new BooleanCallback() {
            @Override
            public void onResult(Boolean result) {
                // The client is adopted and success is reported whatever boolean the callback
                // gets.
                authManager.uauthClient = authCallback;
                callback.onSuccess(null);
            }
        });
    }

}

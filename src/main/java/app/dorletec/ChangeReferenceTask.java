/*
 * Resolver that asks the given AuthService to change reference for the current userId with scene
 * 2. It completes once the service answers.
 */
package app.dorletec;

import app.remote.auth.AuthService;
import app.remote.auth.BooleanCallback;
import kpp.callback.Resolver;
import kpp.callback.ResultCallback;

public class ChangeReferenceTask implements Resolver<Void> {

    public final AuthService authService;
    public final AuthManager authManager;

    public ChangeReferenceTask(AuthManager authManager, AuthService authService) {
        this.authManager = authManager;
        this.authService = authService;
    }

    @Override
    public void start(final ResultCallback<Void> callback) throws Exception {
        authService.changeReference(authManager.userId, new int[]{2}, new BooleanCallback() {
            @Override
            public void onResult(Boolean result) {
                // authService becomes the manager's uauthClient only after the service answers,
                // and that happens for any result value. This resolver never reports failure.
                authManager.uauthClient = authService;
                callback.onSuccess(null);
            }
        });
    }

}

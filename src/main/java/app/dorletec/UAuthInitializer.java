/*
 * Initialization task that gives the auth storage the application context and then initializes the
 * auth service. When the service reports back, it logs the Boolean result and calls the task
 * callback's onSuccess. onFailure is never called from here, so the callback completes only if the
 * service answers.
 */
package app.dorletec;

import app.remote.auth.AuthService;
import app.remote.auth.BooleanCallback;
import kpp.callback.Task;
import kpp.callback.VoidCallback;

import android.app.Application;

import androidx.annotation.NonNull;

public class UAuthInitializer implements Task {

    public final Application application;
    public final AuthService authService;
    public final AuthManager owner;

    public UAuthInitializer(AuthManager owner, Application application, AuthService authService) {
        this.owner = owner;
        this.application = application;
        this.authService = authService;
    }

    @Override
    public void run(final VoidCallback callback) {
        owner.storage.setContext(application);
        authService.init(null, new int[]{2}, new BooleanCallback() {
            @Override
            public void onResult(@NonNull Boolean biometric) {
                Logger.logInfo("KPP-AuthManager", "UAuth initialized, biometric=" + biometric);
                // unboxed, result unused
                biometric.booleanValue();
                callback.onSuccess();
            }
        });
    }

}

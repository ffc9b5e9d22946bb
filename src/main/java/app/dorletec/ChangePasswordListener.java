/*
 * Adapts a binding result to ChangePassWordCallback. Status 0 reports success, and any other
 * status reports failure with the third callback argument as the message.
 */
package app.dorletec;

import app.remote.auth.BindingCallback;

import com.fennetix.kppsdkv2.digitalkey.callback.ChangePassWordCallback;

public class ChangePasswordListener implements BindingCallback {

    public final ChangePassWordCallback callback;

    public ChangePasswordListener(AuthManager authManager, ChangePassWordCallback callback) {
        this.callback = callback;
    }


    @Override
    public void onComplete(int error, String cred, String bindingResult) {
        if (error == 0) {
            callback.onChangePassWordSuccess();
        } else {
            callback.onChangePassWordFailure(bindingResult);
        }
    }
}

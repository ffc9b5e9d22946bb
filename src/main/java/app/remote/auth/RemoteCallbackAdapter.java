/*
 * Receives binder onComplete calls as a RemoteAuthenticatorCallback stub and passes the code,
 * parameters and message unchanged to a local BindingCallback.
 */
package app.remote.auth;

import android.os.RemoteException;

public class RemoteCallbackAdapter extends RemoteAuthenticatorCallback.Stub {

    public final BindingCallback callback;

    public RemoteCallbackAdapter(BindingCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onComplete(int code, String parameters, String message) throws RemoteException {
        callback.onComplete(code, parameters, message);
    }
}

/*
 * Receives login results over Binder IPC and passes them to a local LoginSdkCallback on the thread
 * that delivered the call.
 */
package app.kpp.callback.stub;

import kpp.ipc.AuthCallback;

import android.os.RemoteException;

import com.fennetix.kppsdkv2.digitalkey.callback.LoginSdkCallback;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

public class LoginCallbackStub extends AuthCallback.Stub {

    public final LoginSdkCallback loginCallback;

    public LoginCallbackStub(LoginSdkCallback loginCallback) {
        this.loginCallback = loginCallback;
    }

    @Override
    public void onSuccess() throws RemoteException {
        loginCallback.onSuccess();
    }

    @Override
    public void onFailure(int errorCode, String errorDescription) throws RemoteException {
        // The failure's code and description are rebuilt into a KPPException.
        loginCallback.onFailure(new KPPException(errorCode, errorDescription));
    }
}

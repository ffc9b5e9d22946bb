/*
 * Receives authentication results over Binder IPC and relays them to a local AuthenticateCallback.
 */
package app.kpp.callback.stub;

import kpp.ipc.AuthenticateCallback2;

import android.os.RemoteException;

import com.fennetix.kppsdkv2.digitalkey.callback.AuthenticateCallback;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

public class AuthenticateCallbackStub extends AuthenticateCallback2.Stub {

    public final AuthenticateCallback callback;

    public AuthenticateCallbackStub(AuthenticateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess() throws RemoteException {
        // No main-thread post is done here, so the callback runs on whichever thread delivered the
        // IPC call.
        callback.onSuccess();
    }

    @Override
    public void onAuthError(int errorCode, String errorDescription) throws RemoteException {
        // The remote error code and description are rebuilt into a KPPException for onFailure.
        callback.onFailure(new KPPException(errorCode, errorDescription));
    }
}

/*
 * Receives SDK initialisation outcomes over IPC and forwards them to a local KPPSdkInitCallback.
 * Success and failure pass straight through. A root CA request arrives as a remote
 * RootCACallback2, which is wrapped in RootCACallbackAdapter so the local side answers it through
 * ordinary RootCACallback methods.
 */
package app.kpp.callback.stub;

import kpp.ipc.KPPSdkInitCallback2;
import kpp.ipc.RootCACallback2;

import android.os.RemoteException;

import com.fennetix.kppsdkv2.digitalkey.callback.KPPSdkInitCallback;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

public class KppSdkInitCallbackStub extends KPPSdkInitCallback2.Stub {

    public final KPPSdkInitCallback kppSdkInitCallback;

    public KppSdkInitCallbackStub(KPPSdkInitCallback kppSdkInitCallback) {
        this.kppSdkInitCallback = kppSdkInitCallback;
    }

    @Override
    public void onSuccess() throws RemoteException {
        kppSdkInitCallback.onKppSdkInitSuccess();
    }

    @Override
    public void onError(KPPException e) throws RemoteException {
        kppSdkInitCallback.onKppSdkInitFailure(e);
    }

    @Override
    public void onResult(RootCACallback2 rootCACallback) throws RemoteException {
        // A fresh adapter per request sends each answer back to the remote callback that asked.
        kppSdkInitCallback.onGetRootCA(new RootCACallbackAdapter(rootCACallback));
    }
}

/*
 * Relays results of a root CA request from the local RootCACallback back to the remote
 * RootCACallback2 handed out through KppSdkInitCallbackStub. Each of the four results maps to one
 * remote method, with failures flattened to code and description; a RemoteException is swallowed,
 * so a caller that is gone is simply not told.
 */
package app.kpp.callback.stub;

import kpp.ipc.RootCACallback2;

import android.os.RemoteException;

import com.fennetix.kppsdkv2.digitalkey.callback.RootCACallback;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

public class RootCACallbackAdapter extends RootCACallback {

    public final RootCACallback2 remote;

    public RootCACallbackAdapter(RootCACallback2 remote) {
        this.remote = remote;
    }

    @Override
    public void onGetRootCASuccess(String[] rootCAs) {
        try {
            remote.onRootCaList(rootCAs);
        } catch (RemoteException e) {
        }
    }

    @Override
    public void onGetRootCAFailure(KPPException e) {
        try {
            remote.onStatus(e.getCode(), e.getDescription());
        } catch (RemoteException e1) {
        }
    }

    /**
     * An enrollment success message goes out through onWarning and an enrollment failure through
     * onResult; the receiver tells them apart only by which method is called.
     */
    @Override
    public void onEnrollSuccess(String message) {
        try {
            remote.onWarning(message);
        } catch (RemoteException e) {
        }
    }

    @Override
    public void onEnrollFailure(KPPException e) {
        try {
            remote.onResult(e.getCode(), e.getDescription());
        } catch (RemoteException e1) {
        }
    }
}

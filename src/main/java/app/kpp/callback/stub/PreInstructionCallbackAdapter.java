/*
 * Turns results from the local pre-instruction API into calls on a remote PreInstructionListener:
 * a fetched list, a fetch failure, an upload success and an upload failure each map to one
 * listener method. Failures are sent as the exception's code and description, and a
 * RemoteException from the listener is swallowed, so the reporting code is not interrupted when
 * delivery fails.
 */
package app.kpp.callback.stub;

import kpp.ipc.PreInstructionListener;

import android.os.RemoteException;

import com.fennetix.kppsdkv2.digitalkey.callback.PreInstructionCallback;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

import java.util.ArrayList;
import java.util.HashMap;

public class PreInstructionCallbackAdapter extends PreInstructionCallback {

    public final PreInstructionListener remote;

    public PreInstructionCallbackAdapter(PreInstructionListener remote) {
        this.remote = remote;
    }

    @Override
    public void onGetPreInstructionListSuccess(HashMap<String, ArrayList<String>> map) {
        try {
            remote.onListReceived(map);
        } catch (RemoteException ignored) {
        }

    }

    @Override
    public void onGetPreInstructionListFailure(KPPException kppException) {
        try {
            // kppException must be non-null here; a null one throws NullPointerException, which
            // the catch does not cover. The same holds for upload failures.
            remote.onError(kppException.getCode(), kppException.getDescription());
        } catch (RemoteException ignored) {
        }

    }

    @Override
    public void onUploadInstructionListSuccess(String message) {
        try {
            remote.onSyncSuccess(message);
        } catch (RemoteException ignored) {
        }
    }

    @Override
    public void onUploadInstructionFailure(KPPException kppException) {
        try {
            remote.onSyncFailure(kppException.getCode(), kppException.getDescription());
        } catch (RemoteException ignored) {
        }
    }
}

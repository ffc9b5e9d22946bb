/*
 * Binder callback stub for a DkListManager. Fetched DK ids and updated DK lists are posted to the
 * manager's main-looper handler as verify and install tasks. Both error callbacks go straight to
 * reportError, which ends the update.
 */
package app.dorletec;

import kpp.ipc.DkListCallback;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

import java.util.List;

public class DkListCallbackAdapter extends DkListCallback.DkListCallbackStub {

    public final DkListManager manager;

    public DkListCallbackAdapter(DkListManager manager) {
        this.manager = manager;
    }

    @Override
    public void onFetched(List<String> list) {
        DkListManager.getHandler(manager).post(new VerifyDkListTask(this, list));
    }

    @Override
    public void onFetchError(KPPException exception) {
        manager.reportError(exception);
    }

    @Override
    public void onUpdated(List<String> list) {
        DkListManager.getHandler(manager).post(new InstallDkListTask(this, list));
    }

    @Override
    public void onUpdateError(KPPException exception) {
        manager.reportError(exception);
    }

}

/*
 * Runnable posted to the DkListManager handler that installs the received DK list on the
 * main-looper thread through installDkListOn.
 */
package app.dorletec;

import java.util.List;

public class InstallDkListTask implements Runnable {

    public final List list;
    public final DkListCallbackAdapter adapter;

    public InstallDkListTask(DkListCallbackAdapter adapter, List list) {
        this.adapter = adapter;
        this.list = list;
    }

    @Override
    public void run() {
        DkListManager.installDkListOn(adapter.manager, list);
    }

}

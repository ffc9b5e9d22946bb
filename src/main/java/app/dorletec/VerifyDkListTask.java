/*
 * Runnable posted to the DkListManager handler that passes the fetched DK id list to verifyDkIds
 * on the main-looper thread.
 */
package app.dorletec;

import java.util.List;

public class VerifyDkListTask implements Runnable {
    public final List list;
    public final DkListCallbackAdapter adapter;

    public VerifyDkListTask(DkListCallbackAdapter adapter, List list) {
        this.adapter = adapter;
        this.list = list;
    }

    @Override
    public void run() {
        DkListManager.processDkIds(adapter.manager, list);
    }
}

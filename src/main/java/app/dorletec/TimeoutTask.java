/*
 * Fires when a session command times out: it cancels pending request 12 and rejects the timer's
 * promise with 7014001 "No response".
 */
package app.dorletec;

import promise.timeout.TimeoutTimer;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

public class TimeoutTask implements Runnable {

    public final TimeoutTimer timer;
    public final SendSessionTask sendTask;

    public TimeoutTask(SendSessionTask task, TimeoutTimer timer) {
        this.sendTask = task;
        this.timer = timer;
    }

    @Override
    public void run() {
        DeviceLink link = KeyManager.getDeviceLink(sendTask.connector);
        link.session.cancelRequest(12);
        // timer.promise is read at firing time, so this rejects whatever promise SendSessionTask
        // last stored there.
        timer.promise.reject(new KPPException(7014001, "No response"));
    }
}

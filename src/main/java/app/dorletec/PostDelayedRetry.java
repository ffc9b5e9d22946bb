/*
 * Write callback for a disconnect frame. Whether the write succeeds or fails, it reposts the retry
 * runnable on KeyManager's handler after 3000 ms, so DisconnectRetryTask runs again and counts
 * another attempt.
 */
package app.dorletec;

import app.transport.error.TransportException;
import app.transport.link.GattWriter;

public class PostDelayedRetry implements GattWriter.WriteCallback {

    public final Runnable retry;
    public final DisconnectRetryTask task;

    public PostDelayedRetry(DisconnectRetryTask task, Runnable retry) {
        this.task = task;
        this.retry = retry;
    }

    @Override
    public void onSuccess() {
        KeyManager.getHandler(task.connector).postDelayed(retry, 3 * 1000);
    }

    @Override
    public void onError(TransportException error) {
        KeyManager.getHandler(task.connector).postDelayed(retry, 3 * 1000);
    }

}

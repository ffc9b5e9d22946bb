/*
 * Recoverer for a failed vehicle version request: it stores the error in the task's blocking
 * result, rejects the task's promise, logs the failure with its message and reports a KPPException
 * with code 7014001 to the OTA status callback, then returns null.
 */
package app.dorletec;

import kpp.callback.Recoverer;
import app.task.BlockingResult;
import app.util.ErrorCallbacks;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

public class CheckVersionError implements Recoverer<byte[]> {

    public final BlockingResult result;
    public final CheckVersionTask task;

    public CheckVersionError(CheckVersionTask task, BlockingResult result) {
        this.task = task;
        this.result = result;
    }

    @Override
    public byte[] onFailure(Exception e) throws Exception {
        // Setting the error lets the wait in CheckVersionTask.execute end.
        result.setError(e);
        task.promise.reject(e);
        KeyManager.getKppService(task.connector).logger.logErrorMessage(KeyManager.TAG, ErrorCallbacks.newStringBuilder("Check vehicle version failed").append(e.getMessage()).toString());
        task.statusCallback.onError(new KPPException(7014001, "Send failed"));
        return null;
    }
}

/*
 * Last recoverer of a version check, attached with catchError: it stores the error and rejects the
 * task's promise. A KPPException goes to the status callback as is, and any other exception is
 * wrapped with code 255 and its message.
 */
package app.dorletec;

import kpp.callback.Recoverer;
import app.task.BlockingResult;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

public class CheckVersionFailure implements Recoverer<byte[]> {

    public final BlockingResult result;
    public final CheckVersionTask task;

    public CheckVersionFailure(CheckVersionTask task, BlockingResult result) {
        this.task = task;
        this.result = result;
    }

    @Override
    public byte[] onFailure(Exception e) throws Exception {
        result.setError(e);
        task.promise.reject(e);
        if (e instanceof KPPException) {
            task.statusCallback.onError((KPPException) e);
        } else {
            task.statusCallback.onError(new KPPException(255, e.getMessage()));
        }
        return null;
    }
}

/*
 * Forwards a failed vehicle operation to the promise that sendRequest returned, so its caller sees
 * the error.
 */
package app.dorletec;

import kpp.callback.Recoverer;

public class OperateFailureCallback implements  Recoverer<byte[]> {
    public final OperateTask task;
    public OperateFailureCallback(OperateTask task) {
        this.task  = task;
    }
    @Override
    public byte[] onFailure(Exception x) throws Exception {
        task.promise.reject(x);
        return null;
    }
}

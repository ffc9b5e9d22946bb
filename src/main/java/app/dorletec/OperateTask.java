/*
 * Queued unit of work created by sendRequest. When kppService runs it, operateCar sends the data,
 * and the two callbacks settle the caller's promise with the parsed reply or the error.
 */
package app.dorletec;

import kpp.callback.Promise;
import app.task.Task;

public class OperateTask extends Task {
    public final byte[] data;
    public final Promise promise;
    public final DorleTecManager owner;

    public OperateTask(DorleTecManager dorleTecManager, byte[] data, Promise promise) {
        owner = dorleTecManager;
        this.data = data;
        this.promise = promise;
    }

    @Override
    public void execute() throws Exception {
        owner.operateCar(data).chain(new OperateSuccessCallback(this),new OperateFailureCallback(this));
    }
}

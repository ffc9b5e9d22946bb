package app.dorletec;

import kpp.callback.Mapper;
import app.task.BlockingResult;

/**
 * Mapper that passes the bytes a session command succeeded with on to the promise of the
 * SendSessionTask that sent it, and to the result the task waits on.
 */
public class ResponseStore implements Mapper<byte[], Void> {

    public final SendSessionTask sendTask;
    public final BlockingResult<byte[]> result;

    public ResponseStore(SendSessionTask task, BlockingResult<byte[]> result) {
        this.sendTask = task;
        this.result = result;
    }

    @Override
    public Void onSuccess(byte[] value) throws Exception {
        result.setValue(value);
        sendTask.promise.resolve(value);
        return null;
    }

}

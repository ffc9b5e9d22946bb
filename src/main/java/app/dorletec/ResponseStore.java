package app.dorletec;

import kpp.callback.Mapper;

/**
 * Mapper that passes the bytes a session command succeeded with on to the promise of the
 * SendSessionTask that sent it.
 */
public class ResponseStore implements Mapper<byte[], Void> {

    public final SendSessionTask sendTask;

    public ResponseStore(SendSessionTask task) {
        this.sendTask = task;
    }

    @Override
    public Void onSuccess(byte[] value) throws Exception {
        sendTask.promise.resolve(value);
        return null;
    }

}

/*
 * Queued task that sends a version request to the vehicle through KeyManager and blocks its thread
 * until a reply or an error is recorded. One BlockingResult is shared by the success mapper, the
 * chained error recoverer and the catchError recoverer. Each of them can set it and so end the
 * wait.
 */
package app.dorletec;

import kpp.callback.Promise;
import kpp.ipc.BleOtaStatusCallback;
import app.task.BlockingResult;
import app.task.Task;

public class CheckVersionTask extends Task {

    public final byte[] request;
    public final Promise promise;
    public final BleOtaStatusCallback statusCallback;
    public final KeyManager connector;

    public CheckVersionTask(KeyManager connector, byte[] request, Promise promise, BleOtaStatusCallback statusCallback) {
        this.connector = connector;
        this.request = request;
        this.promise = promise;
        this.statusCallback = statusCallback;
    }

    @Override
    public void execute() throws Exception {
        final BlockingResult result = new BlockingResult<byte[]>();
        KeyManager.sendVersionRequest(connector, request).chain(
                new CheckVersionSuccess(this, result),
                new CheckVersionError(this, result)
        ).catchError(
                new CheckVersionFailure(this, result)
        );
        // Waits for the reply, so that the next message on the link is sent after it.
        result.get();
    }

}

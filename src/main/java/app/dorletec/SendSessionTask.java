package app.dorletec;

import kpp.callback.Promise;
import kpp.callback.Recoverer;
import promise.timeout.TimeoutTimer;
import app.task.BlockingResult;
import app.task.Task;
import app.transport.link.BleSession;

/**
 * Sends the one-byte session command 0xB2 as command 12 over the device link, with a 100 ms timer,
 * and hands the reply to this task's promise.
 */
public class SendSessionTask extends Task {

    public final Promise promise;
    public final KeyManager connector;

    public SendSessionTask(KeyManager connector, Promise promise) {
        this.connector = connector;
        this.promise = promise;
    }

    @Override
    public void execute() throws Exception {
        final BlockingResult result = new BlockingResult<byte[]>();

        // The timer posts on the connector's handler, so the timeout runs on the same thread as
        // other link work.
        TimeoutTimer timer = new TimeoutTimer(KeyManager.getHandler(connector));
        timer.onTimeout = new TimeoutTask(this, timer);

        BleSession session = KeyManager.getDeviceLink(connector).session;
        byte[] token = new byte[1];
        token[0] = (byte) 0xB2;
        Promise reply = session.send(12, token, 100L, timer);

        // Both recoverers swallow errors, so a failed send never reaches this task's promise from
        // here; only TimeoutTask rejects it. They end the wait below with the error.
        reply.chain(new ResponseStore(this, result),
                new Recoverer<Void>() {
                    @Override
                    public Void onFailure(Exception e) throws Exception {
                        result.setError(e);
                        return null;
                    }
                }
        ).catchError(
                new Recoverer<Void>() {
                    @Override
                    public Void onFailure(Exception e) throws Exception {
                        result.setError(e);
                        return null;
                    }
                }
        );

        // Set after send returns, so a timeout that fires before this line would see the
        // old promise.
        timer.promise = reply;
        // Blocks until the shared result is set: by ResponseStore with the reply, or by a
        // recoverer with the error.
        result.get();
    }

}

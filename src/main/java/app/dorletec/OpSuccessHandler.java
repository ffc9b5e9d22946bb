/*
 * Sends a stored operation payload once a preceding step in a kpp.callback chain succeeds, so the
 * operation is dispatched only after that step resolves.
 */
package app.dorletec;

import kpp.ipc.CarOperationCallback;
import kpp.callback.Mapper;

public class OpSuccessHandler implements Mapper {
    public final byte[] payload;
    public final DorleTecManager session;
    public final CarOperationCallback listener;

    public OpSuccessHandler(final DorleTecManager session, final byte[] payload, final CarOperationCallback listener) {
        this.session = session;
        this.payload = payload;
        this.listener = listener;
    }

    /**
     * Ignores the incoming value and sends the payload captured at construction through
     * DorleTecManager.sendOperation. Its outcome goes to an OperationSuccessCallback or an
     * OperationFailureCallback built around this handler.
     */
    public Object onSuccess(final Object o) throws Exception {
        DorleTecManager.sendOperation(this.session, this.payload).chain(new OperationSuccessCallback(this), new OperationFailureCallback(this));
        return null;
    }
}

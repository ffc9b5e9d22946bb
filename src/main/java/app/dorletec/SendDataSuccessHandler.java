/*
 * Completes a successful data send by clearing the operation flag and the stored operation data,
 * then passing the reply bytes to the session's listener.
 */
package app.dorletec;

import kpp.callback.Mapper;

public class SendDataSuccessHandler implements Mapper {
    public final DorleTecManager owner;

    public SendDataSuccessHandler(final DorleTecManager owner) {
        this.owner = owner;
    }

    public Object onSuccess(final Object o) throws Exception {
        // Expects a byte array result; the cast throws for any other type.
        final byte[] data = (byte[]) o;
        this.owner.secureSession.setHasOperation(false);
        this.owner.secureSession.clearOperationData();
        this.owner.listener.onDataReceived(data);
        return null;
    }
}

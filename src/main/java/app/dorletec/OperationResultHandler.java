/*
 * Handles a successful car operation reply. It clears the in-progress operation flag, logs the
 * reply bytes as hex at debug level, and then hands the raw bytes to the caller's
 * CarOperationCallback.
 */
package app.dorletec;

import app.transport.util.HexUtil;
import kpp.ipc.CarOperationCallback;
import kpp.callback.Mapper;

public class OperationResultHandler implements Mapper
{
    public final DorleTecManager session;
    public final CarOperationCallback listener;
    
    public OperationResultHandler(final DorleTecManager session, final CarOperationCallback listener) {
        this.session = session;
        this.listener = listener;
    }
    
    public Object onSuccess(final Object o) throws Exception {
        // The chained value must be a byte array; any other type throws ClassCastException before
        // the flag is cleared.
        final byte[] data = (byte[])o;
        // Cleared before the listener runs, so a listener that starts the next operation finds no
        // operation marked in progress.
        this.session.secureSession.setHasOperation(false);
        final SwitchableLogger logger = this.session.kppService.logger;
        final String hex = HexUtil.toHex(data) + "";
        if (logger.enabled) {
            logger.delegate.logDebugMessage("DorleTecManager", hex);
        }
        this.listener.onDataReceived(data);
        return null;
    }
}

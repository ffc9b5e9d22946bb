/*
 * Recovers from a failed car operation by reporting it to the caller's CarOperationCallback,
 * unless the device link is gone. On a live link it first clears the session's in-progress
 * operation flag. It then forwards a KPPException as is, or wraps any other exception in a generic
 * operate-failed KPPException and logs that exception's message.
 */
package app.dorletec;

import app.telteno.ByteUtils;
import kpp.callback.Recoverer;
import kpp.ipc.CarOperationCallback;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

public class OperationErrorHandler implements Recoverer {
    public final DorleTecManager session;
    public final CarOperationCallback listener;

    public OperationErrorHandler(final DorleTecManager session, final CarOperationCallback listener) {
        this.session = session;
        this.listener = listener;
    }

    public Object onFailure(final Exception ex) throws Exception {
        // A null first device name is treated as a disconnect. Only an error is logged, the
        // listener is not called and the operation flag stays as it was.
        if (ByteUtils.getFirstDeviceName() == null) {
            final SwitchableLogger logger = this.session.kppService.logger;
            if (logger.enabled) {
                logger.delegate.logErrorMessage("DorleTecManager", "Active or accidental disconnect,return");
            }
        } else {
            this.session.secureSession.setHasOperation(false);
            if (ex instanceof KPPException) {
                this.listener.onError((KPPException) ex);
            } else {
                // Every non-KPP failure maps to code 9002003, so the listener always receives a
                // KPPException; the original message survives only in the log.
                this.listener.onError(new KPPException(9002003, "Operate failed"));
                final SwitchableLogger logger = this.session.kppService.logger;
                final String message = ex.getMessage();
                if (logger.enabled) {
                    logger.delegate.logErrorMessage("DorleTecManager", message);
                }
            }
        }
        return null;
    }
}

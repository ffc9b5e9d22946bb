/*
 * Recovers from a failed data send using the same disconnect check and error mapping as the
 * operation error path. It also clears the stored operation data and reports to the
 * DorleTecManager's own listener rather than to one passed in.
 */
package app.dorletec;

import app.telteno.ByteUtils;
import kpp.callback.Recoverer;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

public class SendDataErrorHandler implements Recoverer
{
    public final DorleTecManager owner;
    
    public SendDataErrorHandler(final DorleTecManager owner) {
        this.owner = owner;
    }
    
    public Object onFailure(final Exception ex) throws Exception {
        // When no first device name is found, only an error is logged; neither the flag nor the
        // stored data is cleared, and the listener is not called.
        if (ByteUtils.getFirstDeviceName() == null) {
            final SwitchableLogger logger = this.owner.kppService.logger;
            if (logger.enabled) {
                logger.delegate.logErrorMessage("DorleTecManager", "Active or accidental disconnect,return");
            }
        }
        else {
            this.owner.secureSession.setHasOperation(false);
            this.owner.secureSession.clearOperationData();
            if (ex instanceof KPPException) {
                this.owner.listener.onError((KPPException)ex);
            }
            else {
                // Any non-KPP exception becomes code 9002003, and its message is only logged.
                this.owner.listener.onError(new KPPException(9002003, "Operate failed"));
                final SwitchableLogger logger = this.owner.kppService.logger;
                final String message = ex.getMessage();
                if (logger.enabled) {
                    logger.delegate.logErrorMessage("DorleTecManager", message);
                }
            }
        }
        return null;
    }
}

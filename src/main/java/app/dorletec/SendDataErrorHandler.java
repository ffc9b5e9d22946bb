package app.dorletec;

import app.telteno.ByteUtils;
import kpp.callback.Recoverer;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

/**
 * Same as OperationErrorHandler, but on a connected failure it also clears the stored operation
 * data.
 */
public class SendDataErrorHandler implements Recoverer
{
    public final SendDataContext owner;
    
    public SendDataErrorHandler(final SendDataContext owner) {
        this.owner = owner;
    }
    
    public Object onFailure(final Exception ex) throws Exception {
        // With no connected device the failure is only logged, so the operation flag and data are
        // kept.
        if (ByteUtils.getFirstDeviceName() == null) {
            final SwitchableLogger logger = this.owner.session.kppService.logger;
            if (logger.enabled) {
                logger.delegate.logErrorMessage("DorleTecManager", "Active or accidental disconnect,return");
            }
        }
        else {
            this.owner.session.secureSession.setHasOperation(false);
            this.owner.session.secureSession.clearOperationData();
            if (ex instanceof KPPException) {
                this.owner.session.listener.onError((KPPException)ex);
            }
            else {
                this.owner.session.listener.onError(new KPPException(9002003, "Operate failed"));
                final SwitchableLogger logger = this.owner.session.kppService.logger;
                final String message = ex.getMessage();
                if (logger.enabled) {
                    logger.delegate.logErrorMessage("DorleTecManager", message);
                }
            }
        }
        return null;
    }
}

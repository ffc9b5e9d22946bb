/*
 * Recoverer for a failed sk begin probe. A KPPException is logged while the service logger is
 * enabled. Codes 10006001 and 7009001 lead to a rebuild of the secure session and then a new sk
 * exchange. Any other error, including non-KPP exceptions, is passed on as a failed promise.
 */
package app.dorletec;

import kpp.callback.Promise;
import kpp.callback.Recoverer;
import app.util.ErrorCallbacks;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

public class SkBeginFailureHandler implements Recoverer<Promise<Void>> {

    public final DorleTecManager owner;

    public SkBeginFailureHandler(DorleTecManager owner) {
        this.owner = owner;
    }

    @Override
    public Promise<Void> onFailure(Exception e) throws Exception {
        if (e instanceof KPPException) {
            SwitchableLogger logger = owner.kppService.logger;
            String message = ErrorCallbacks.newStringBuilder("Sk begin probe failure :").append(((KPPException) e).getCode()).append(((KPPException) e).getDescription()).toString();
            if (logger.enabled) {
                logger.delegate.logErrorMessage("DorleTecManager", message);
            }
            switch (((KPPException) e).getCode()) {
                case 10006001:
                case 7009001:
                    // rebuild the secure session, then retry the sk begin
                    return owner.buildSecureSession().thenCompose(new ProbeRetryHandler(this));
                default:
                    break;
            }
        }
        // Returning a failed promise, rather than a value, keeps the error in the chain for later
        // recoverers.
        return Promise.ofError(e);
    }

}

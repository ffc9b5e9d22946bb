/*
 * Decides how a failed secure-session build is recovered, branching on the KPPException code. Some
 * codes trigger bounded reconnects or a delayed retry, using counters kept on the DorleTecManager.
 * Other codes, and all non-KPP failures, go straight to the SecureSessionCallback's failure
 * method.
 */
package app.dorletec;

import kpp.callback.Recoverer;

import com.fennetix.kppsdkv2.digitalkey.callback.BleEventInterface;
import com.fennetix.kppsdkv2.digitalkey.callback.SecureSessionCallback;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

public class SecureSessionFailureHandler implements Recoverer {
    public final SecureSessionCallback callback;
    public final DorleTecManager session;

    public SecureSessionFailureHandler(final DorleTecManager session, final SecureSessionCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public Object onFailure(final Exception ex) throws Exception {
        if (ex instanceof KPPException) {
            final KPPException failedReason = (KPPException) ex;
            // Code 7009001 reconnects up to three times: retryCount values 0, 1 and 2 each
            // increment and reconnect. On the next failure, at 3, the counter resets to 0 and a
            // BUILD_SECURE_SESSION_FAILURE event carrying an access-list message is raised instead
            // of calling the callback.
            if (failedReason.getCode() == 7009001) {
                this.session.secureSession.setBuildingSecureSession(false);
                if (this.session.retryCount < 3) {
                    this.session.retryCount++;
                    this.session.kppService.reconnect(this.session.deviceAddress);
                } else {
                    this.session.retryCount = 0;
                    this.session.kppService.onBleEvent(this.session.deviceAddress, BleEventInterface.State.BUILD_SECURE_SESSION_FAILURE, new KPPException(7009001, "Do not in access list"));
                }
            } else if (failedReason.getCode() == 10006001) {
                // Code 10006001 schedules a retry at most twice: errorCount values 0 and 1 pass.
                // The third occurrence reports the failure to the callback and resets the count to
                // 0.
                if (this.session.errorCount <= 1) {
                    ++this.session.errorCount;
                    final SwitchableLogger logger = this.session.kppService.logger;
                    if (logger.enabled) {
                        logger.delegate.logErrorMessage("DorleTecManager", "vehicle is not init");
                    }
                    this.session.secureSession.setBuildingSecureSession(false);
                    // VehicleInitResetTask sets this flag back to false before it reconnects the
                    // session.
                    this.session.secureSession.setVehicleInit(true);
                    // retry building the secure session after 30 seconds
                    this.session.vehicleInitRetryTask = new VehicleInitResetTask(session);
                    // The 30000 ms delay runs on the session's handler; errorCount is not reset on
                    // this path, so it keeps counting across these retries.
                    this.session.handler.postDelayed(session.vehicleInitRetryTask, 30000L);
                } else {
                    this.callback.buildSecureSessionFailure(failedReason);
                    this.session.errorCount = 0;
                }
            } else if (failedReason.getCode() == 513) {
                // Code 513 reconnects without touching either counter.
                this.session.kppService.reconnect(this.session.deviceAddress);
            } else {
                this.callback.buildSecureSessionFailure(failedReason);
            }
        } else {
            // Non-KPP exceptions are wrapped with code 255, keeping the original as the cause.
            this.callback.buildSecureSessionFailure(new KPPException(255, "Unknown error", ex));
        }
        return null;
    }
}

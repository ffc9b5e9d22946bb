/*
 * Bridges secure-session build callbacks to the DorleTecManager's state, the service's BLE event
 * stream and a Promise. Success or failure of the full build updates the session flags, raises a
 * matching BLE event and then resolves or rejects the promise. The SK-begin callbacks update the
 * SK-end flag and raise the same events, but only their failure path settles the promise.
 */
package app.dorletec;

import kpp.callback.Promise;

import com.fennetix.kppsdkv2.digitalkey.callback.BleEventInterface;
import com.fennetix.kppsdkv2.digitalkey.callback.SecureSessionCallback;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

public class SecureSessionListener extends SecureSessionCallback {
    public final Promise promise;
    public final DorleTecManager session;

    public SecureSessionListener(final DorleTecManager session, final Promise promise) {
        this.session = session;
        this.promise = promise;
    }

    @Override
    public void buildSecureSessionSuccess() {
        // Set before the service event and promise resolution, so code reacting to either sees the
        // session as ready.
        this.session.secureSessionReady = true;
        this.session.secureSession.setBuildingSecureSession(false);
        this.session.secureSession.setHasSecureSession(true);
        // Success clears the service's vehicle-init state before announcing the event.
        this.session.kppService.resetVehicleInit();
        this.session.kppService.onBleEvent(this.session.deviceAddress, BleEventInterface.State.BUILD_SECURE_SESSION_SUCCESS, null);
        this.promise.resolve(null);
    }

    /**
     * Rejects the promise with the same exception that was sent in the failure event.
     */
    @Override
    public void buildSecureSessionFailure(final KPPException ex) {
        this.session.secureSession.setBuildingSecureSession(false);
        this.session.secureSession.setHasSecureSession(false);
        this.session.kppService.onBleEvent(this.session.deviceAddress, BleEventInterface.State.BUILD_SECURE_SESSION_FAILURE, ex);
        this.promise.reject(ex);
    }

    /**
     * Does not touch the promise, so anything waiting on it stays pending after this callback.
     */
    @Override
    public void buildToSkBeginSuccess() {
        this.session.secureSession.setBuildingSecureSession(false);
        this.session.secureSession.setSkEndReady(true);
        this.session.kppService.onBleEvent(this.session.deviceAddress, BleEventInterface.State.BUILD_SECURE_SESSION_SUCCESS, null);
    }

    /**
     * Clears the SK-end and secure-session flags, then reports the failure both as a BLE event and
     * as the promise rejection.
     */
    @Override
    public void buildToSkBeginFailure(final KPPException failedReason) {
        this.session.secureSession.setBuildingSecureSession(false);
        this.session.secureSession.setSkEndReady(false);
        this.session.secureSession.setBuildingSecureSession(false);
        this.session.secureSession.setHasSecureSession(false);
        this.session.kppService.onBleEvent(this.session.deviceAddress, BleEventInterface.State.BUILD_SECURE_SESSION_FAILURE, failedReason);
        this.promise.reject(failedReason);
    }
}

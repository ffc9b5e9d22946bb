/*
 * Reacts to the KPP SDK finishing initialization after a wake-up, then brings up BLE and connects
 * to the target device. onSuccess starts BLE init. Only BLE init's success callback calls
 * connectDevice, passing the target together with the Bluetooth address and advertised name from
 * the stored scan result. Root CA requests are answered with status -1.
 */
package app.kpp.ble;

import kpp.ipc.KPPBleInitCallback;
import kpp.ipc.KPPSdkInitCallback2;
import kpp.ipc.KppManager;
import kpp.ipc.RootCACallback2;
import app.dorletec.Logger;

import android.bluetooth.le.ScanResult;
import android.os.RemoteException;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

public class WakeUpCallback extends KPPSdkInitCallback2.Stub {

    public final KppManager manager;
    /**
     * The wake-up target whose scan result revived the service, and that result.
     */
    public final String target;
    public final ScanResult scanResult;

    public WakeUpCallback(String target, ScanResult scanResult, KppManager manager) {
        this.target = target;
        this.scanResult = scanResult;
        this.manager = manager;
    }

    @Override
    public void onSuccess() throws RemoteException {
        Logger.logDebug("BLE wakeup", "KPP service reinitialized");
        // The connect waits inside this nested callback instead of running right after initBle
        // returns.
        manager.initBle(new KPPBleInitCallback.Stub() {
            @Override
            public void onSuccess() throws RemoteException {
                Logger.logDebug("BLE wakeup", "KPP service BLE ready");
                Logger.logDebug("BLE scan","Start connect " + WakeUpCallback.this.target);
                WakeUpCallback.this.manager.connectDevice(WakeUpCallback.this.target, WakeUpCallback.this.scanResult.getDevice().getAddress(), WakeUpCallback.this.scanResult.getScanRecord().getDeviceName());
            }

            @Override
            public void onError(int errorCode, String errorMsg) throws RemoteException {
                // Only logs; the error code and message are dropped and no connect is attempted.
                Logger.logError("BLE wakeup", "KPP service BLE failed");
            }
        });
    }

    /**
     * SDK init errors are ignored, so no BLE init or connect follows.
     */
    @Override
    public void onError(KPPException e) throws RemoteException {

    }

    @Override
    public void onResult(RootCACallback2 rootCaCallback) throws RemoteException {
        rootCaCallback.onStatus(-1, "Init from background, can't get root CA");
    }
}

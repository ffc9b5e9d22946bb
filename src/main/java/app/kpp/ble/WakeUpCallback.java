package app.kpp.ble;

import kpp.ipc.KPPBleInitCallback;
import kpp.ipc.KPPSdkInitCallback2;
import kpp.ipc.KppManager;
import kpp.ipc.RootCACallback2;
import app.dorletec.Logger;

import android.os.RemoteException;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;
import com.fennetix.kppsdkv2.service.BleWakeUpService$3;

public class WakeUpCallback extends KPPSdkInitCallback2.Stub {

    /**
     * Manager used to register the BLE state callback and save the credential.
     */
    public final KppManager callback;
    public final BleWakeUpService$3 service;

    public WakeUpCallback(BleWakeUpService$3 service, KppManager callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void onSuccess() throws RemoteException {
        Logger.logDebug("BLE wakeup", "KPP service reinitialized");
        callback.registerStateCallback(new KPPBleInitCallback.Stub() {
            @Override
            public void onSuccess() throws RemoteException {
                Logger.logDebug("BLE wakeup", "KPP service BLE ready");
                Logger.logDebug("BLE scan","Start connect " + WakeUpCallback.this.service.val$a);
                // Saves the credential using the device address and name from the scan result held
                // by service.
                WakeUpCallback.this.callback.saveCredential(WakeUpCallback.this.service.val$a, WakeUpCallback.this.service.val$b.getDevice().getAddress(), WakeUpCallback.this.service.val$b.getScanRecord().getDeviceName());
            }

            @Override
            public void onError(int errorCode, String errorMsg) throws RemoteException {
                Logger.logError("BLE wakeup", "KPP service BLE failed");
            }
        });
    }

    @Override
    public void onError(KPPException e) throws RemoteException {

    }

    @Override
    public void onResult(RootCACallback2 dkd_callback) throws RemoteException {
        dkd_callback.onStatus(-1, "Init from background, can't get root CA");
    }
}

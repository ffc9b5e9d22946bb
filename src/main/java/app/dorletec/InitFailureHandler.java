/*
 * Callback for a failed BLE protocol init. It logs the error and marks the device link
 * disconnected, but only when the link exists and BleManager still resolves the link's device to
 * the same BleDevice object this handler was created with.
 */
package app.dorletec;

import app.transport.BleManager;
import com.fennetix.ble_sdk.ble.data.BleDevice;
import app.transport.error.TransportException;
import app.transport.link.BleSession;

public class InitFailureHandler implements BleSession.InitCallback {

    public final boolean retry;
    public final DeviceLink deviceLink;
    public final BleDevice device;
    public final KeyManager connector;

    public InitFailureHandler(KeyManager connector, boolean retry, DeviceLink deviceLink, BleDevice device) {
        this.connector = connector;
        this.retry = retry;
        this.deviceLink = deviceLink;
        this.device = device;
    }

    @Override
    public void onError(TransportException error) {
        KeyManager.getKppService(connector).logger.logErrorMessage(KeyManager.TAG, "Init BLE protocol failed" + error);
        if (deviceLink == null) {
            return;
        }
        BleDevice bleDevice = BleManager.Holder.INSTANCE.devices.find(deviceLink.bleDevice);
        // This is a reference comparison. If the device is now a different object, this failure
        // belongs to an earlier connection and leaves the link's state alone.
        if (bleDevice != device) {
            //bleDevice changed
            return;
        }
        deviceLink.setConnectState(false);
    }
}

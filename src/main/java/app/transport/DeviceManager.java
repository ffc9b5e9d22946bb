package app.transport;

import com.fennetix.ble_sdk.ble.data.BleDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * The devices with a live link, one entry per address, in the order they connected.
 */
public class DeviceManager {
    public final List<BleDevice> devices = new ArrayList<>();

    public synchronized List<BleDevice> getDevices() {
        // Returns a copy, so callers can iterate while links come and go.
        return new ArrayList<>(devices);
    }

    /**
     * Returns the registered object for the device's address, or null when none is registered.
     */
    public synchronized BleDevice find(BleDevice device) {
        for (BleDevice d : devices) {
            // Entries with a null address never match. A null device throws.
            if (d.getAddress() != null && d.getAddress().equals(device.getAddress())) {
                return d;
            }
        }
        return null;
    }
}

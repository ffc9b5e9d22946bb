package app.transport;

/**
 * Process-wide BLE manager: owns the registry of connected vehicles.
 */
public class BleManager {
    public final DeviceManager devices = new DeviceManager();

    public static class Holder {
        public static final BleManager INSTANCE = new BleManager();
    }
}

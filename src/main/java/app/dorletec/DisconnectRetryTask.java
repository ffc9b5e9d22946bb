package app.dorletec;

import app.transport.link.BleSession;

/**
 * Asks the vehicle to drop the BLE link by writing a disconnect frame, retrying every 3 seconds up
 * to 10 times, then falls back to the Android disconnect.
 */
public class DisconnectRetryTask implements Runnable {
    public int retryCount = 0;
    public final DeviceLink deviceLink;
    public final KeyManager connector;

    public DisconnectRetryTask(KeyManager connector, DeviceLink deviceLink) {
        this.connector = connector;
        this.deviceLink = deviceLink;
    }

    @Override
    public void run() {
        // No link means nothing to disconnect; any queued reruns of this task are dropped.
        if (deviceLink == null) {
            KeyManager.getHandler(connector).removeCallbacks(this);
            return;
        }
        try {
            // Once the link reports disconnected, no retry is scheduled and the loop ends.
            if (deviceLink.isConnected()) {
                //send command by ble to disconnect
                retryCount++;
                // Counts attempts across reruns: attempts 1 to 10 write the frame, the 11th uses
                // deviceLink.disconnect().
                if (retryCount <= 10) {
                    KeyManager.getKppService(connector).logger.logInfoMessage(KeyManager.TAG, "Disconnect slave by send 0x0a to vehicle");
                    byte[] data = new byte[]{0x0a, (byte) 0xf1, 0x00, 0x00, 0x00, 0x00};
                    BleSession authData = (AuthDataSession) deviceLink.linkState;
                    // This task is its own retry, so each write schedules the next check.
                    authData.writer.write(data, new PostDelayedRetry(this, this)); //resend
                } else {
                    KeyManager.getKppService(connector).logger.logErrorMessage(KeyManager.TAG, "Vehicle disconnect failed, use Android API");
                    deviceLink.disconnect(); //still use Android
                }
            }
        } catch (Exception e) {
            KeyManager.getKppService(connector).logger.logErrorMessage(KeyManager.TAG, "Vehicle disconnect exception" + e);
            // Any failure during a write falls straight back to the Android path, ending the
            // retries.
            if (deviceLink.isConnected()) {
                deviceLink.disconnect(); //still use Android
            }
        }
    }
}

package app.dorletec;

import app.auth.session.MessageType;
import app.packet.Packet;
import app.packet.PacketBundle;
import app.packet.PacketType;
import app.transport.link.BleSession;
import app.transport.util.HexUtil;

import java.util.ArrayList;

/**
 * Asks the vehicle to drop the BLE link by writing the disconnect of the link protocol the session
 * runs (the 0x0A frame in mode 0, the CONTROL packet DISCONNECT in mode 1), retrying every 3
 * seconds up to 10 times, then falls back to the Android disconnect.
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
                    BleSession session = deviceLink.session;
                    byte[] data;
                    if (session.mode == 1) {
                        KeyManager.getKppService(connector).logger.logInfoMessage(KeyManager.TAG, "Disconnect by send DISCONNECT to vehicle");
                        data = buildDisconnectPacket();
                    } else {
                        KeyManager.getKppService(connector).logger.logInfoMessage(KeyManager.TAG, "Disconnect slave by send 0x0a to vehicle");
                        data = new byte[]{0x0a, (byte) 0xf1, 0x00, 0x00, 0x00, 0x00};
                    }
                    // This task is its own retry, so each write schedules the next check.
                    session.writer.write(data, new PostDelayedRetry(this, this)); //resend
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

    /**
     * The DISCONNECT message of mode 1, sent as its one CONTROL packet.
     */
    public byte[] buildDisconnectPacket() {
        PacketType packetType = PacketType.CONTROL;
        MessageType messageType = MessageType.DISCONNECT;
        byte[] payload = new byte[0];
        // The frame is one byte of message ordinal followed by an empty payload.
        byte[] rawFrame = new byte[payload.length + 1];
        rawFrame[0] = (byte) messageType.ordinal();
        System.arraycopy(payload, 0, rawFrame, 1, payload.length);

        // types with ordinal 2 or 3 use sequence 0 and flag 0; others take the next sequence (1..255)
        int ordinal = packetType.ordinal();
        int sequence;
        if (ordinal != 2 && ordinal != 3) {
            // PacketType.sequenceCounter is shared and static, so this wrap to 1 affects every
            // sender. For example, 255 becomes 1, never 0.
            PacketType.sequenceCounter++;
            if (PacketType.sequenceCounter > 255) {
                PacketType.sequenceCounter = 1;
            }
            sequence = PacketType.sequenceCounter;
        } else {
            sequence = 0;
        }
        int flag;
        if (ordinal != 2 && ordinal != 3) {
            flag = 1;
        } else {
            flag = 0;
        }
        ArrayList<Packet> fragments = PacketBundle.split(packetType, sequence, flag, rawFrame);

        KeyManager.getKppService(connector).logger.logInfoMessage(KeyManager.TAG, HexUtil.toHex(fragments.get(0).toBytes()));
        return fragments.get(0).toBytes();
    }
}

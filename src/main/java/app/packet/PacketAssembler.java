/*
 * Rebuilds a split payload by starting from one packet and appending each successor in order. Each
 * appended packet's checksum must equal the running CRC over all payloads so far, which is the
 * chain PacketBundle.split produces.
 */
package app.packet;

import androidx.annotation.NonNull;

import app.codec.PacketException;
import app.codec.PacketUtils;

public class PacketAssembler {
    public PacketType type;
    public int session;
    public int channel;
    public int number;
    public int totalLength;
    public int checksum;
    public byte[] payload;

    public PacketAssembler(@NonNull Packet packet) {
        this.type = packet.type;
        this.session = packet.session;
        this.channel = packet.channel;
        this.totalLength = packet.totalLength;
        this.number = packet.number;
        this.checksum = packet.checksum;
        this.payload = packet.payload;
    }

    public void append(@NonNull Packet packet) throws PacketException {
        // Numbers must be consecutive; the exception reports the last accepted number, not the
        // arriving one.
        if (packet.number != this.number + 1) {
            throw new PacketException(PacketException.MISSING_PACKAGE, this.number);
        }
        // Seeds the CRC with the stored checksum, so the check covers every earlier payload as
        // well.
        int newChecksum = PacketUtils.crc16(this.checksum, packet.payload);
        if (packet.checksum != newChecksum) {
            throw new PacketException(PacketException.FORGED_DATA, this.number);
        }
        this.number = packet.number;
        this.channel = packet.channel;
        this.checksum = newChecksum;
        this.payload = PacketUtils.concat(this.payload, packet.payload);
    }

    @NonNull
    @Override
    public String toString() {
        return type + "." + session + "." + channel + "." + number;
    }
}

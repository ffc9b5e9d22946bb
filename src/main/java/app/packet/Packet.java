/*
 * Represents one wire packet as an 8-byte header followed by its payload, and converts between
 * that byte layout and fields. The header holds the type ordinal, session, channel and number as
 * single bytes, then totalLength and checksum as little-endian 16-bit values at offsets 4 and 6.
 */
package app.packet;

import androidx.annotation.NonNull;

import app.codec.PacketException;
import app.codec.PacketUtils;

import java.util.Arrays;

public class Packet {
    public PacketType type;
    public int session;
    /**
     * PacketBundle fills this from its reliable flag.
     */
    public int channel;
    public int number;
    public int totalLength;
    public int checksum;
    public byte[] payload;

    public Packet(PacketType type, int session, int channel, int number, int totalLength, int checksum, byte[] payload) {
        this.type = type;
        this.session = session;
        this.channel = channel;
        this.number = number;
        this.totalLength = totalLength;
        this.checksum = checksum;
        this.payload = payload;
    }

    /**
     * An array shorter than 8 bytes, or one whose first byte matches no PacketType ordinal, raises
     * INVALID_DATA; a first byte of 128 or more reads as negative and so never matches.
     */
    public Packet(byte[] data) throws PacketException {
        if (data.length >= 8) {
            int typeNr = data[0];
            PacketType[] values = PacketType.values();
            for (PacketType t : values) {
                if (t.ordinal() == typeNr) {
                    this.type = t;
                    this.session = data[1] & 0xFF;
                    this.channel = data[2] & 0xFF;
                    this.number = data[3] & 0xFF;
                    this.totalLength = PacketUtils.readUnsignedShort(data, 4);
                    this.checksum = PacketUtils.readUnsignedShort(data, 6);
                    // Exactly 8 bytes yields an empty payload.
                    this.payload = Arrays.copyOfRange(data, 8, data.length);
                    return;
                }
            }
            throw new PacketException(PacketException.INVALID_DATA);
        } else {
            throw new PacketException(PacketException.INVALID_DATA);
        }
    }

    public byte[] toBytes() {
        // Fields wider than their slot are truncated: session 300 is written as 44.
        byte[] bytes = new byte[8 + payload.length];
        bytes[0] = (byte) type.ordinal();
        bytes[1] = (byte) session;
        bytes[2] = (byte) channel;
        bytes[3] = (byte) number;
        byte[] totalLengthBytes = PacketUtils.toShortBytes(totalLength);
        System.arraycopy(totalLengthBytes, 0, bytes, 4, totalLengthBytes.length);
        byte[] checksumBytes = PacketUtils.toShortBytes(checksum);
        System.arraycopy(checksumBytes, 0, bytes, 6, checksumBytes.length);
        System.arraycopy(payload, 0, bytes, 8, payload.length);
        return bytes;
    }

    @NonNull
    @Override
    public String toString() {
        return type + "." + session + "." + channel + "." + number;
    }
}

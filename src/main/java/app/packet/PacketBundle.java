/*
 * Cuts outgoing data into numbered packets and builds empty RESPONSE bundles that acknowledge a
 * position. Data is split into 172-byte chunks whose checksums form one running CRC, the chain
 * PacketAssembler verifies, and number selects the packet currentPacket returns. Bundles other
 * than FAST and CONTROL draw their session from the shared PacketType.sequenceCounter.
 */
package app.packet;

import androidx.annotation.NonNull;

import app.codec.PacketList;
import app.codec.PacketUtils;

import java.util.Arrays;

public class PacketBundle {
    public PacketType type;
    public int session;
    /**
     * Holds 0 or 1 and is carried in each packet's channel field.
     */
    public int reliable;
    public int number;
    public byte[] data;
    public PacketList<Packet> packets;
    public boolean finished = false;

    // FAST and CONTROL bundles get session 0 and are not reliable
    public PacketBundle(@NonNull PacketType type, @NonNull byte[] data) {
        int session;
        switch (type) {
            case FAST:
            case CONTROL:
                session = 0;
                break;
            default:
                // The counter runs from 1 to 255 and wraps to 1, leaving 0 for FAST and CONTROL.
                PacketType.sequenceCounter++;
                if (PacketType.sequenceCounter > 255) {
                    PacketType.sequenceCounter = 1;
                }
                session = PacketType.sequenceCounter;
                break;
        }

        int reliable;
        switch (type) {
            case FAST:
            case CONTROL:
                reliable = 0;
                break;
            default:
                reliable = 1;
                break;
        }

        this.type = type;
        this.session = session;
        this.reliable = reliable;
        this.number = 1;
        this.data = data;
        this.packets = split(type, session, reliable, data);
    }

    /**
     * Re-splits the same data array with the same session and number, so no new session is drawn
     * and the packets are new objects.
     */
    public PacketBundle(@NonNull PacketBundle bundle) {
        this.type = bundle.type;
        this.session = bundle.session;
        this.reliable = bundle.reliable;
        this.number = bundle.number;
        this.data = bundle.data;
        this.packets = split(type, session, reliable, data);
    }

    // empty response for the assembler's current position
    public PacketBundle(@NonNull PacketAssembler assembler) {
        this.type = PacketType.RESPONSE;
        this.session = assembler.session;
        this.reliable = assembler.channel;
        // The channel carries the reliable flag back into the response.
        this.number = assembler.number;
        this.data = new byte[0];
        this.packets = new PacketList<>();
        this.packets.add(new Packet(
                PacketType.RESPONSE,
                assembler.session,
                assembler.channel,
                assembler.number,
                0, 0, new byte[0]));
    }

    // empty response for the given position
    public PacketBundle(int session, int reliable, int number) {
        this.type = PacketType.RESPONSE;
        this.session = session;
        this.reliable = reliable;
        this.number = number;
        this.data = new byte[0];
        this.packets = new PacketList<>();
        this.packets.add(new Packet(
                PacketType.RESPONSE,
                session,
                reliable,
                number,
                0, 0, new byte[0]));
    }

    public static PacketList<Packet> split(@NonNull PacketType type, int session, int reliable, @NonNull byte[] data) {
        int dataLength = data.length;
        // Ceiling division that still gives one packet for empty data: length 0 gives (-1)/172 + 1
        // = 1 because integer division truncates toward zero, 344 gives 2, and 400 gives 3 with a
        // final chunk of 56 bytes.
        int count = (dataLength - 1) / 172 + 1;
        PacketList<Packet> packets = new PacketList<>();
        int crc = 0xFFFF;

        for (int i = 0; i < count; i++) {
            int start = i * 172;
            int end = (i + 1) * 172;
            if (end >= dataLength) {
                end = dataLength;
            }
            byte[] bytes = Arrays.copyOfRange(data, start, end);
            crc = PacketUtils.crc16(crc, bytes);
            // Each packet carries the whole data length and the CRC of all chunks up to and
            // including its own; numbers start at 1.
            packets.add(new Packet(type, session, reliable, i + 1, dataLength, crc, bytes));
        }
        return packets;
    }

    /**
     * Returns 0 only for an empty list, which none of these constructors produce.
     */
    public int lastNumber() {
        if (packets.size() == 0) {
            return 0;
        }
        return packets.get(packets.size() - 1).number;
    }

    public Packet currentPacket() {
        // Null when no packet has the current number.
        return packets.findFirst(it -> it.number == number);
    }

    @NonNull
    @Override
    public String toString() {
        return type + "." + session + "." + reliable + "." + number;
    }
}

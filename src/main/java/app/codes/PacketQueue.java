/*
 * Collects opcode-tagged payloads in one static list and flattens them into a single byte array.
 * Callers enqueue entries one at a time and then call buildPacket. buildPacket writes each entry
 * in little-endian order after a header byte and empties the list, so the next build starts fresh.
 */
package app.codes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class PacketQueue {

    /**
     * Shared by all callers; enqueue appends to it and buildPacket drains it.
     */
    public static List<Packet> packets = new ArrayList<>();

    private static class Packet {
        public short opcode;
        public short length;
        public byte[] payload;
    }

    public static void enqueue(short opcode, short length, byte[] payload) {
        Packet p = new Packet();
        p.opcode = opcode;
        p.length = length;
        p.payload = payload;
        packets.add(p);
    }

    // Serializes all queued entries (opcode, length, payload) behind a one-byte header and clears the queue.
    public static byte[] buildPacket(byte header) {
        int listSize = 0;

        for (int i = 0; i < packets.size(); i++) {
            // The size uses the declared length, not payload.length, plus 4 bytes for the two
            // shorts; lengths 3 and 5 give 7 + 9 = 16.
            listSize += 4 + packets.get(i).length;
        }

        ByteBuffer bb = ByteBuffer.wrap(new byte[listSize]).order(ByteOrder.LITTLE_ENDIAN);

        for (int i = 0; i < packets.size(); i++) {
            bb.putShort(packets.get(i).opcode);
            bb.putShort(packets.get(i).length);
            bb.put(packets.get(i).payload);
        }
        packets.clear();

        // One extra byte for the header, so the example above gives 17 bytes.
        ByteBuffer buf = ByteBuffer.wrap(new byte[1 + bb.array().length]).order(ByteOrder.LITTLE_ENDIAN);
        buf.put(header);
        buf.put(bb.array());

        return buf.array();
    }


}

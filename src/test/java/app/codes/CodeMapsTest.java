/*
 * Checks two parts of the code and packet plumbing. ByteUtils.convertValue maps a raw code to an
 * SDK code through a table chosen by the stage index. PacketQueue serializes its queued
 * type-length-value entries into a packet that TlvContainer.parse must read back and that leaves
 * the queue empty.
 */
package app.codes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.kpp.errors.tlv.TlvContainer;
import app.telteno.ByteUtils;

import org.junit.Test;

public class CodeMapsTest {

    @Test
    public void convertValuePicksTheTableOfEachStage() {
        int code = 0x8C000002;
        int[] expected = {7001001, 7001001, 7003001, 7003001, 7004001, 7005001, 7006001, 7007001,
                8001001, 8001001, 9001001, 9002003};
        for (int stage = 0; stage < expected.length; stage++) {
            assertEquals("stage " + stage, expected[stage], ByteUtils.convertValue(code, stage));
        }
        assertEquals(3004001, ByteUtils.convertValue(0x8E000004, 12));
        assertEquals(7009001, ByteUtils.convertValue(0x8C00000E, 5));
        assertEquals(10006001, ByteUtils.convertValue(0x8C000009, 5));
        assertEquals(7005001, ByteUtils.convertValue(0x12345, 5));
        // Stage 13 has no table, so the raw code comes back unchanged.
        assertEquals(code, ByteUtils.convertValue(code, 13));
    }

    @Test
    public void packetQueueLayoutReadsBackThroughTlvContainer() {
        PacketQueue.enqueue((short) 0x0102, (short) 3, new byte[]{1, 2, 3});
        PacketQueue.enqueue((short) 0x00A1, (short) 0, new byte[0]);
        byte[] packet = PacketQueue.buildPacket((byte) 2);

        assertEquals(2, packet[0]);
        // After the header byte from buildPacket's argument, type 0x0102 appears as 02 01 and
        // length 3 as 03 00, both low byte first, then the three value bytes.
        assertArrayEquals(new byte[]{0x02, 0x01, 3, 0, 1, 2, 3}, java.util.Arrays.copyOfRange(packet, 1, 8));
        TlvContainer tlv = TlvContainer.parse(packet, 1, packet.length - 1);
        assertArrayEquals(new byte[]{1, 2, 3}, tlv.entries.get((short) 0x0102));
        assertEquals(0, tlv.entries.get((short) 0x00A1).length);
        // buildPacket drains the queue.
        assertEquals(0, PacketQueue.packets.size());
    }
}

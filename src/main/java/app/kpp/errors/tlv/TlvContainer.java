package app.kpp.errors.tlv;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads TLV entries in the layout PacketQueue writes: a little-endian u16 tag, a little-endian
 * u16 length, then the value.
 */
public class TlvContainer {
    public final Map<Short, byte[]> entries = new LinkedHashMap<>();

    /**
     * Throws IllegalArgumentException when an entry runs past offset + length.
     */
    public static TlvContainer parse(byte[] data, int offset, int length) {
        TlvContainer container = new TlvContainer();
        int pos = offset;
        int end = offset + length;
        // A zero length gives an empty container. A zero-length value is stored as an empty array.
        while (pos < end) {
            if (pos + 4 > end) {
                throw new IllegalArgumentException("Truncated TLV header at " + pos);
            }
            // Bytes 0x01, 0x80 read as 0x8001, which becomes negative as a short.
            short tag = (short) ((data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8));
            // Unsigned, so a value can be 0 to 65535 bytes.
            int len = (data[pos + 2] & 0xFF) | ((data[pos + 3] & 0xFF) << 8);
            pos += 4;
            if (pos + len > end) {
                throw new IllegalArgumentException("Truncated TLV value for tag " + tag);
            }
            byte[] value = new byte[len];
            System.arraycopy(data, pos, value, 0, len);
            // A repeated tag overwrites the earlier value but keeps its first position in the map.
            container.entries.put(tag, value);
            pos += len;
        }
        return container;
    }
}

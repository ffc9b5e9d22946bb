/*
 * Holds the byte-level helpers for the packet format: a CRC-16 used for packet checksums and the
 * auth key, little-endian 16-bit reading and writing, and array concatenation. buildAuthKey chains
 * these: it hashes salted strings into a 4-byte key, then hashes key and data together.
 */
package app.codec;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;

public class PacketUtils {
    public PacketUtils() {
    }

    public static final int[] crcTable = new int[]{0, 52225, 55297, 5120, 61441, 15360, 10240, 58369, 40961, 27648, 30720, 46081, 20480, 39937, 34817, 17408};

    // table-driven CRC-16, processing each byte one nibble at a time
    public static int crc16(int crc, @NonNull byte[] data) {
        for (byte dataByte : data) {
            // The low nibble is handled first, then the high nibble; masking with 0xf drops the
            // sign bits that dataByte >> 4 keeps for negative bytes. A crc starting in 0..0xFFFF
            // stays in that range, since crc >> 4 is at most 0x0FFF and every table entry is below
            // 0x10000.
            int partial = crc >> 4 ^ crcTable[(crc ^ dataByte) & 0xf];
            crc = partial >> 4 ^ crcTable[(partial ^ dataByte >> 4) & 0xf];
        }

        return crc;
    }

    /**
     * Reads little-endian, so bytes {0x34, 0x12} at offset give 0x1234; offset + 1 must be inside
     * the array.
     */
    public static int readUnsignedShort(@NonNull byte[] data, int offset) {
        int high = (data[offset + 1] & 255) << 8;
        int low = data[offset] & 255;
        return high | low;
    }

    /**
     * Inverse of readUnsignedShort, low byte first; bits above 16 are dropped, so 0x12345 becomes
     * {0x45, 0x23}.
     */
    public static byte[] toShortBytes(int value) {
        return new byte[]{(byte) (value & 255), (byte) (value >> 8 & 255)};
    }

    public static byte[] concat(@NonNull byte[] a, @NonNull byte[] b) {
        byte[] concat = new byte[a.length + b.length];
        System.arraycopy(a, 0, concat, 0, a.length);
        System.arraycopy(b, 0, concat, a.length, b.length);
        return concat;
    }

    // derives a 4-byte key from the salt, then builds a 4-byte checksum pair over key and data
    public static byte[] buildAuthKey(@NonNull String salt, @NonNull byte[] data) {
        byte[] key;
        try {
            byte[] saltData = "default_model_key".getBytes(StandardCharsets.US_ASCII);
            byte[] saltBytes = salt.getBytes(StandardCharsets.US_ASCII);
            byte[] step1 = concat(saltData, saltBytes);
            // The salt enters step1 once and step2 twice, so the two CRC halves differ.
            byte[] step2 = concat(step1, saltBytes);
            int v1 = crc16(65535, step1);
            int v2 = crc16(65535, step2);
            key = concat(toShortBytes(v1), toShortBytes(v2));
        } catch (Exception e) {
            System.out.println("calculate auth key fail: " + e.getMessage());
            key = new byte[0];
        }

        byte[] step1 = concat(key, data);
        byte[] step2 = concat(key, step1);
        int v1 = crc16(65535, step1);
        int v2 = crc16(65535, step2);
        return concat(toShortBytes(v1), toShortBytes(v2));
    }
}

package app.transport.util;

/**
 * Hex text for logs, key ids and stored hashes; decoding accepts both cases.
 */
public class HexUtil {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static String toHex(byte[] data) {
        return toHexString(data, false);
    }

    public static String toHexString(byte[] data, boolean upperCase) {
        // Null in gives null out, not an exception; an empty array gives an empty string.
        if (data == null) {
            return null;
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The mask undoes sign extension: (byte) 0xAB >> 4 is 0xFFFFFFFA, and masking gives
            // 0xA.
            out[2 * i] = DIGITS[(data[i] >> 4) & 0xF];
            out[2 * i + 1] = DIGITS[data[i] & 0xF];
        }
        String hex = new String(out);
        return upperCase ? hex.toUpperCase() : hex;
    }

    /**
     * Throws IllegalArgumentException for an odd length or a character that is not a hex digit.
     */
    public static byte[] fromHex(char[] hex) {
        // An empty array passes and gives an empty result.
        if (hex.length % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex characters");
        }
        byte[] out = new byte[hex.length / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex[2 * i], 16);
            int lo = Character.digit(hex[2 * i + 1], 16);
            if (hi < 0 || lo < 0) {
                // The index given is the pair's first character, even when the second one is the
                // bad one.
                throw new IllegalArgumentException("Illegal hex character at " + 2 * i);
            }
            // Example: 'a' and 'B' give 0xAB, which is -85 as a byte.
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}

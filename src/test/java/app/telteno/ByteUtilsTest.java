/*
 * Checks ByteUtils conversions and file reading: ints go to and from little-endian bytes,
 * including a negative value, sha256Base64 gives a Base64 digest ending in a newline, and readFile
 * returns a multi-byte character whole.
 */
package app.telteno;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ByteUtilsTest {

    @Test
    public void intsAreLittleEndianBothWays() {
        byte[] bytes = ByteUtils.intToBytes(0x12345678);
        assertArrayEquals(new byte[]{0x78, 0x56, 0x34, 0x12}, bytes);
        assertEquals(0x12345678, ByteUtils.bytesToInt(bytes));
        assertEquals(-2, ByteUtils.bytesToInt(ByteUtils.intToBytes(-2)));
        byte[] buffer = new byte[6];
        // 513 is 0x0201, so offsets 2 and 3 hold 0x01 then 0x02, and the two-byte read gives 513
        // back.
        ByteUtils.writeIntLittleEndian(513, buffer, 2);
        assertEquals(513, ByteUtils.readIntLittleEndian(new byte[]{buffer[2], buffer[3]}));
    }

    @Test
    public void keyIdsAreTheBase64OfTheSha256OfTheName() {
        assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=\n", ByteUtils.sha256Base64("abc".getBytes()));
    }

    @Test
    public void aCharacterAcrossTwoReadChunksIsReadWhole() {
        ByteUtils.appContext = RuntimeEnvironment.getApplication();
        // In UTF-8 the last character takes two bytes, so the text is 1025 bytes and that
        // character straddles byte 1024.
        String text = "a".repeat(1023) + "\u00e9";
        ByteUtils.writeFile("chunks.txt", text);
        assertEquals(text, ByteUtils.readFile("chunks.txt"));
    }
}

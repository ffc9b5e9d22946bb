package kpp.sdk.bluetooth.le.scan;

import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads the service UUIDs out of a BLE advertisement: the AD structures of types 0x02 to 0x07
 * (16-, 32- and 128-bit UUIDs), the short ones expanded on the Bluetooth base UUID.
 */
public class ScanRecordParser {
    public final List<ParcelUuid> serviceUuids = new ArrayList<>();

    /**
     * Stops at the first empty or truncated structure.
     */
    public static ScanRecordParser parse(byte[] advBytes) {
        ScanRecordParser record = new ScanRecordParser();
        int pos = 0;
        while (advBytes != null && pos < advBytes.length) {
            // The mask reads the byte as 0..255. Without it, lengths of 128 and above would be
            // negative.
            int length = advBytes[pos] & 0xFF;
            // A structure takes 1 + length bytes, and its length covers the type byte. A zero
            // length ends the data, and so does a structure running past the array.
            if (length == 0 || pos + 1 + length > advBytes.length) {
                break;
            }
            int type = advBytes[pos + 1] & 0xFF;
            // Types 0x02–0x03 give 2 bytes, 0x04–0x05 give 4, and 0x06–0x07 give 16. Other types
            // are filtered out just below.
            int size = type <= 0x03 ? 2 : type <= 0x05 ? 4 : 16;
            if (type >= 0x02 && type <= 0x07) {
                // Leftover bytes shorter than one UUID are skipped. For example, length 6 with
                // type 0x03 gives two 16-bit UUIDs, and the fifth data byte is ignored.
                for (int i = pos + 2; i + size <= pos + 1 + length; i += size) {
                    record.serviceUuids.add(uuid(advBytes, i, size));
                }
            }
            pos += 1 + length;
        }
        return record;
    }

    /**
     * The bytes are little-endian; a 16- or 32-bit UUID fills the first eight hex digits of the
     * base UUID 0000xxxx-0000-1000-8000-00805f9b34fb.
     */
    private static ParcelUuid uuid(byte[] bytes, int offset, int size) {
        StringBuilder hex = new StringBuilder();
        // The bytes are read from last to first because they are little-endian. Bytes 0x0d 0x18
        // give "180d".
        for (int i = offset + size - 1; i >= offset; i--) {
            hex.append(String.format(Locale.US, "%02x", bytes[i] & 0xFF));
        }
        if (size < 16) {
            while (hex.length() < 8) {
                hex.insert(0, '0');
            }
            return ParcelUuid.fromString(hex + "-0000-1000-8000-00805f9b34fb");
        }
        // The dashes are inserted from the highest position down, so each insert leaves the
        // earlier positions intact. This gives the 8-4-4-4-12 layout.
        hex.insert(20, '-').insert(16, '-').insert(12, '-').insert(8, '-');
        return ParcelUuid.fromString(hex.toString());
    }
}

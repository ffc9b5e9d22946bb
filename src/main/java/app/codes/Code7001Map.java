/*
 * Maps a raw integer error value to a code through a four-entry static table, returning 7001001
 * for unknown values; one key maps to 10006001 instead.
 */
package app.codes;

import java.util.HashMap;
import java.util.Map;

public final class Code7001Map {

    public static Map<Integer, Integer> codeMap = new HashMap<>();

    static {
        codeMap.put(-1946157054, 7001001);
        codeMap.put(-1946157049, 7001002);
        codeMap.put(-1929379831, 7001003);
        codeMap.put(-1946157047, 10006001);
    }

    public static int toCode(int bytes_error) {
        try {
            // An unknown key yields null, which throws when unboxed and so lands in the default.
            return codeMap.get(bytes_error);
        } catch (Exception ignored) {
            return 7001001;
        }
    }
}

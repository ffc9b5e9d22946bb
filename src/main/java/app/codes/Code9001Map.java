/*
 * Maps a raw integer error value to 9001001, 9001002 or 9001003 from a static table; an unmapped
 * value yields 9001001.
 */
package app.codes;

import java.util.HashMap;
import java.util.Map;

public final class Code9001Map {

    public static Map<Integer, Integer> codeMap = new HashMap<>();

    static {
        codeMap.put(-1946157054, 9001001);
        codeMap.put(-1946157051, 9001002);
        codeMap.put(-1946157043, 9001003);
    }

    public static int toCode(int bytes_error) {
        try {
            // The null from a missing key throws on unboxing and reaches the default.
            return codeMap.get(bytes_error);
        } catch (Exception ignored) {
            return 9001001;
        }
    }
}

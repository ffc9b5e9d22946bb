/*
 * Converts a raw integer error value to a code through a three-entry static table and defaults to
 * 7004001; one entry maps to 7002003.
 */
package app.codes;

import java.util.HashMap;
import java.util.Map;

public final class Code7004Map {

    public static Map<Integer, Integer> codeMap = new HashMap<>();

    static {
        codeMap.put(-1946157054, 7004001);
        codeMap.put(-1946157051, 7004002);
        codeMap.put(-1946157044, 7002003);
    }

    public static int toCode(int bytes_error) {
        try {
            // An absent key unboxes null and throws, and the catch turns that into the default.
            return codeMap.get(bytes_error);
        } catch (Exception ignored) {
            return 7004001;
        }
    }
}

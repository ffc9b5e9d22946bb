/*
 * Converts a raw integer error value to a 7007-family code through a six-entry static table built
 * at class load, returning 7007001 for unmapped values.
 */
package app.codes;

import java.util.HashMap;
import java.util.Map;

public final class Code7007Map {

    public static Map<Integer, Integer> codeMap = new HashMap<>();

    static {
        codeMap.put(-1946157054, 7007001);
        codeMap.put(-1946157051, 7007004);
        codeMap.put(-1946157049, 7007003);
        codeMap.put(-1946157055, 7007002);
        codeMap.put(-1946157048, 7007005);
        codeMap.put(-1946157046, 7007006);
    }

    public static int toCode(int bytes_error) {
        try {
            // A missing key gives null, which throws when unboxed; -1946157050, for example,
            // returns 7007001.
            return codeMap.get(bytes_error);
        } catch (Exception ignored) {
            return 7007001;
        }
    }
}

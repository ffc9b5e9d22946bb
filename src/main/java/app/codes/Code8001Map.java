/*
 * Maps a raw integer error value to a code via a static table and defaults to 8001001. Some keys
 * map to codes of other families, and two map to the small values 21 and 20.
 */
package app.codes;

import java.util.HashMap;
import java.util.Map;

public final class Code8001Map {

    public static Map<Integer, Integer> codeMap = new HashMap<>();

    static {
        codeMap.put(-1946157054, 8001001);
        codeMap.put(-1946157051, 8001002);
        codeMap.put(-1946157043, 8001003);
        codeMap.put(-1946157040, 7010001);
        codeMap.put(-1946157030, 7012001);
        codeMap.put(-1946157031, 7011001);
        codeMap.put(-1946157039, 21);
        codeMap.put(-1946157032, 20);
        codeMap.put(-1946157047, 10006001);
    }

    public static int toCode(int bytes_error) {
        try {
            // An unmapped key unboxes null and throws, so -1946157053 yields 8001001.
            return codeMap.get(bytes_error);
        } catch (Exception ignored) {
            return 8001001;
        }
    }
}

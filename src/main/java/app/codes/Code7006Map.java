/*
 * Maps a raw integer error value to 7006001 or 7006002 from a two-entry static table; any other
 * value yields 7006001.
 */
package app.codes;

import java.util.HashMap;
import java.util.Map;

public final class Code7006Map {

    public static Map<Integer, Integer> codeMap = new HashMap<>();

    static {
        codeMap.put(-1946157054, 7006001);
        codeMap.put(-1946157051, 7006002);
    }

    public static int toCode(int bytes_error) {
        try {
            // A missing key throws on null unboxing and falls to the default.
            return codeMap.get(bytes_error);
        } catch (Exception ignored) {
            return 7006001;
        }
    }
}

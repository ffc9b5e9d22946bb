/*
 * Turns a raw integer error value into a code using a static table filled at class load,
 * defaulting to 7005001. Besides 7005-family codes, some keys return 7008001 through 7012001 or
 * 10006001.
 */
package app.codes;

import java.util.HashMap;
import java.util.Map;

public final class Code7005Map {

    public static Map<Integer, Integer> codeMap = new HashMap<>();

    static {
        codeMap.put(-1946157054, 7005001);
        codeMap.put(-1946157051, 7005002);
        codeMap.put(-1946157049, 7005004);
        codeMap.put(-1946157055, 7005003);
        codeMap.put(-1946157040, 7010001);
        codeMap.put(-1946157042, 7009001);
        codeMap.put(-1946157035, 7008001);
        codeMap.put(-1946157031, 7011001);
        codeMap.put(-1946157030, 7012001);
        codeMap.put(-1946157047, 10006001);
    }

    public static int toCode(int bytes_error) {
        try {
            // A missing key gives null, whose unboxing throws, so -1946157053 returns 7005001.
            return codeMap.get(bytes_error);
        } catch (Exception ignored) {
            return 7005001;
        }
    }
}

/*
 * Looks up a raw integer error value in a static table filled at class load and returns the mapped
 * code, or 7003001 when nothing is mapped. Along with 7003-family codes, the table also returns
 * 7002-family codes, 3004005 and 10006001, so callers can get codes from several families.
 */
package app.codes;

import java.util.HashMap;
import java.util.Map;

public final class Code7003Map {

    public static Map<Integer, Integer> codeMap = new HashMap<>();

    static {
        codeMap.put(-1929379825, 7002001);
        codeMap.put(-1912602624, 7002002);
        codeMap.put(-1912602623, 7002003);
        codeMap.put(-1912602622, 3004005);
        codeMap.put(-1946157054, 7003001);
        codeMap.put(-1946157055, 7003004);
        codeMap.put(-1946157051, 7003006);
        codeMap.put(-1946157049, 7003005);
        codeMap.put(-1946157048, 7003002);
        codeMap.put(-1946157043, 7003003);
        codeMap.put(-1946157037, 7003007);
        codeMap.put(-1946157036, 7003008);
        codeMap.put(-1946157047, 10006001);
    }

    // Unknown codes fall back to the default.
    public static int toCode(int bytes_error) {
        try {
            // get returns null for an absent key, and unboxing that null throws
            // NullPointerException, which the catch handles; -1946157053, for example, returns
            // 7003001.
            return codeMap.get(bytes_error);
        } catch (Exception ignored) {
            return 7003001;
        }
    }
}

/*
 * Translates a raw integer error value into a 3004-family code through a fixed table filled once
 * when the class loads, and returns 3004001 for any value not in the table.
 */
package app.codes;

import java.util.HashMap;
import java.util.Map;

public final class Code3004Map {

    /**
     * Shared table that the static block fills with thirteen consecutive keys, mapped in order to
     * 3004001 through 3004013.
     */
    public static Map<Integer, Integer> codeMap = new HashMap<>();

    static {
        codeMap.put(-1912602620, 3004001);
        codeMap.put(-1912602619, 3004002);
        codeMap.put(-1912602618, 3004003);
        codeMap.put(-1912602617, 3004004);
        codeMap.put(-1912602616, 3004005);
        codeMap.put(-1912602615, 3004006);
        codeMap.put(-1912602614, 3004007);
        codeMap.put(-1912602613, 3004008);
        codeMap.put(-1912602612, 3004009);
        codeMap.put(-1912602611, 3004010);
        codeMap.put(-1912602610, 3004011);
        codeMap.put(-1912602609, 3004012);
        codeMap.put(-1912602608, 3004013);
    }

    public static int toCode(int bytes_error) {
        try {
            // A missing key makes get return null, and unboxing it to int throws
            // NullPointerException, which the catch turns into 3004001; -1912602607, for example,
            // falls back this way.
            return codeMap.get(bytes_error);
        } catch (Exception ignored) {
            return 3004001;
        }
    }
}

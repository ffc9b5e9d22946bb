/*
 * Translates a raw integer error value into a code from a nine-entry static table and defaults to
 * 9002003. Besides 9002-family codes, some keys yield 7013001 or 9003002 through 9003004.
 */
package app.codes;

import java.util.HashMap;
import java.util.Map;

public final class Code9002Map {

    public static Map<Integer, Integer> codeMap = new HashMap<>();

    static {
        codeMap.put(-1946157033, 9002002);
        codeMap.put(-1946157051, 9002001);
        codeMap.put(-1946157054, 9002003);
        codeMap.put(-1946157055, 9002005);
        codeMap.put(-1946157049, 9002004);
        codeMap.put(-1946157041, 7013001);
        codeMap.put(-1946157028, 9003002);
        codeMap.put(-1946157027, 9003003);
        codeMap.put(-1946157026, 9003004);
    }

    public static int toCode(int bytes_error) {
        try {
            // A key not in the table, such as -1946157053, unboxes null, throws, and returns
            // 9002003.
            return codeMap.get(bytes_error);
        } catch (Exception ignored) {
            return 9002003;
        }
    }
}

/*
 * Reads the device manufacturer and model when the class loads, and offers a prepare entry point
 * that takes a Context.
 */
package app.keymaster.legacy;

import android.content.Context;
import android.os.Build;

public class DeviceCompat {
    static {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
    }

    public static void prepare(Context context) {

    }
}

package app.transport.util;

import app.dorletec.Logger;

/**
 * Log lines of the link layer, routed to the process logger under one tag.
 */
public class Log {
    public static final String TAG = "BleLink";

    public static void logInfo(String msg) {
        Logger.logInfo(TAG, msg);
    }

    public static void logError(String msg) {
        Logger.logError(TAG, msg);
    }

    public static void logWarning(String msg) {
        // Warnings go to Logger.logWarn; all three levels share the tag BleLink.
        Logger.logWarn(TAG, msg);
    }
}

/*
 * Stores a service provider id once per process: the first setUp call wins and later calls are
 * ignored, so setUp("a") then setUp("b") leaves "a".
 */
package com.fennetix.common;

public final class Core {
    public static boolean isInited = false;
    public static String serviceProviderId = null;

    public static void setUp(String spid) {
        if (!isInited) {
            synchronized (Core.class) {
                // The flag is checked again inside the lock so two concurrent first calls cannot
                // both write the id.
                if (!isInited) {
                    serviceProviderId = spid;
                    isInited = true;
                }
            }
        }
    }

    public static String getServiceProviderId() {
        return serviceProviderId;
    }
}

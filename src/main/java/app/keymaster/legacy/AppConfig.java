package app.keymaster.legacy;

import android.os.Process;

/**
 * Settings of the fingerprint key backend: the name of the crypto app key that attests the
 * fingerprint auth keys, one per uid like the PIN and seamless app keys.
 */
public class AppConfig {

    private static AppConfig instance;

    /**
     * Built from the process uid, so every process running under one uid derives the same key
     * name.
     */
    public String appKeyName = "UAUTH_" + Process.myUid() + "_FINGERPRINT_ASK";

    /**
     * synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }
}

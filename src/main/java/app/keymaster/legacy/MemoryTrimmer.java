package app.keymaster.legacy;

/**
 * Frees memory after a keystore operation ran out of it.
 */
public class MemoryTrimmer {

    /**
     * System.gc only asks for a collection; the VM may ignore it, so memory is not sure to be
     * freed on return.
     */
    public static void trim() {
        System.gc();
    }
}

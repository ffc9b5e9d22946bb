/*
 * Base class for native crypto objects. Loading the class loads the crypto_sdk library and runs
 * the native class setup once. Each constructor opens a native context, and dispose or
 * finalization releases it.
 */
package com.fennetix.crypto;

public class CryptoCore {
    public static boolean inited = false;
    public static final String TAG = "CryptoCore";

    static {
        System.loadLibrary("crypto_sdk");
        nativeClassInit();
    }

    public static native void nativeClassInit();
    public long nativeHandle;
    public boolean handleInited;
    public String spid;

    private native int nativeInit();
    private native void nativeDestroy();

    public CryptoCore(String spid) {
        this.spid = spid;
        // nativeHandle holds -1 before nativeInit runs, unless the native call changes it.
        this.nativeHandle = -1;

        int errorCode = nativeInit();
        // On a non-zero code the constructor throws and handleInited stays false, so dispose never
        // calls nativeDestroy for this object.
        if(errorCode != 0) {
            throw new CryptoException(errorCode);
        }
        this.handleInited = true;
    }

    /**
     * Synchronized and guarded by handleInited, so repeated or concurrent calls destroy the native
     * side at most once.
     */
    public synchronized void dispose() {
        if(this.handleInited) {
            nativeDestroy();
            this.handleInited = false;
        }
    }

    @Override
    public void finalize() {
        dispose();
    }
}

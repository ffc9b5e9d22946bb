/*
 * Wraps a native library behind static methods that share one process-wide handle and an
 * initialized flag. The static block loads the library when the class is first initialized, before
 * any native method can run. initialize() stores the handle returned by init(config) only once,
 * and release() calls destroy() and clears the flag so that initialize() can run again. Both
 * methods are synchronized, so each flag check and its update happen together. The remaining
 * native methods take and return byte arrays and report errors as KppException.
 */
package com.fennetix.dkfjava.api;

import android.util.Log;

import com.fennetix.dkfjava.utils.EnumClass;
import com.fennetix.dkfjava.utils.KppException;

/**
 * @Description: Basic data and methods will be used among Restful, Vehicle and App request and response
 */

public class DkfBase {
    static {
        // Loads the native dkf_java library when this class is first used
        System.loadLibrary("dkf_java");
    }

    /**
     * Zero until initialize() succeeds; release() leaves the old value in place.
     */
    public static long handle;
    /**
     * Guards initialize() and release() so that init and destroy each run once per cycle.
     */
    public static boolean initialized = false;

    /*
     ** Get handle
     */
    public static long getHandle() {
        Log.e("Call Method", "have called get handle " + handle);
        return handle;
    }

    /*
     ** Init
     */
    public static synchronized void initialize(byte[] config) throws KppException {
        // Calls made while already initialized are ignored, so a different config has no effect
        // until release() runs.
        if (!initialized) {
            // If init throws, neither field changes and a later call tries again.
            long handleTem = init(config);
            Log.e("init Method", "handle addr" + handleTem);
            handle = handleTem;
            initialized = true;
        }
    }

    /*
    ** Destroy
     */
    public static synchronized void release() {
        if (initialized) {
            Log.e("Destroy handle: ", "do Finalize");
            destroy();
            initialized = false;
        }
    }

    /**
     * Passes its arguments unchanged to the native skGenBeginPack.
     */
    public static byte[] genSkBeginPack(EnumClass.DHAlgType algType, EnumClass.EcCurve ecCurve, byte[] kssId) throws KppException {
        return skGenBeginPack(algType, ecCurve, kssId);
    }

    // Prototype
    public static native long init(byte[] config) throws KppException;
    public static native void destroy();

    public static native void dkInstall(byte[] resp) throws KppException;
    public static native void deviceDataRemove(byte[] resp) throws KppException;
    public static native byte[] dkdCertGet(byte[] req) throws KppException;
    public static native byte[] dkIdCheck(byte[] dkId, byte[] nonce) throws KppException;
    public static native void dkdInstall(byte[] resp) throws KppException;

    // get skBegin pack
    public static native byte[] skGenBeginPack(EnumClass.DHAlgType algType, EnumClass.EcCurve ecCurve, byte[] kssId) throws KppException;
    public static native byte[] dkIdGet(byte[] picc_id, byte[] nonce) throws KppException;

    public static native byte[] skGenBeginParse(byte[] picc_id, byte[] skGenBeginResponse) throws KppException;
    public static native byte[] skGenEndPack(byte[] data1, byte[] data2, byte[] data3, byte[] data4) throws KppException;
    public static native void skGenEndParse(byte[] skGenEndResponse) throws KppException;
    public static native byte[] skDestroy() throws KppException;

    public static native byte[] deviceIdGet() throws KppException;
    /**
     * Unlike the methods around it, it declares no KppException and returns an int instead.
     */
    public static native int bleAuthDataGen(int type, byte[] data);

    public static native void kssInstall(byte[] resp) throws KppException;

    public static native byte[] reqVehicleOp(byte[] kppVehicleByteArray) throws KppException;
    public static native byte[] rspVehicleOp(byte[] kppRestfulByteArray) throws KppException;
    public static native byte[] reqCertifyVehicle(byte[] vehicleCertReq,byte[] nonce) throws KppException;
    public static native void rspCertifyVehicle(byte[] vehicleCertRsp) throws KppException;
    public static native byte[] reqKeepHeart() throws KppException;
    public static native long rspHeart(byte[] heartByteArray) throws KppException;
}

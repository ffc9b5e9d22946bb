package com.fennetix.kppsdkv2.digitalkey.callback;

/**
 * The callback lets the implementer supply the root CA during enroll.
 */
public interface DKDInterface {
    /**
     * called when the DKD enrolls a DK
     * @param encodedCert
     * @param callback
     */
    void onDKDEnroll(String encodedCert, RootCACallback callback);
}

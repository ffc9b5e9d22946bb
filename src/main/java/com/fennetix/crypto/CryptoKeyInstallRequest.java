/*
 * Output of a prepare step. getDeviceId decodes deviceId with the platform default charset, so
 * deviceId must be non-null.
 */
package com.fennetix.crypto;

public class CryptoKeyInstallRequest {
    public String nonce;
    public byte[] deviceId;

    public String getNonce() {
        return nonce;
    }

    public String getDeviceId() {
        return new String(deviceId);
    }
}

/*
 * Output holder that the native export fills in. getAuthKeyId turns a null id into an empty
 * string.
 */
package com.fennetix.crypto;

public class CryptoKeyExportationParam {
    public String auth_key_id;
    public byte[] key_data;

    public String getAuthKeyId() {
        return auth_key_id == null ? "" : auth_key_id;
    }

    public byte[] getKeyData() {
        return key_data;
    };
}

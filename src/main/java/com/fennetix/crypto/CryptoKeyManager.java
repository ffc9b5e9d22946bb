package com.fennetix.crypto;

import com.fennetix.crypto.params.KeyType;
import com.fennetix.crypto.params.OperationPurpose;

/**
 * Key lifecycle calls into the native layer. Most methods return the native status, where 0 means
 * success.
 */
public class CryptoKeyManager extends CryptoCore {
    public static final String TAG = "CryptoKeyManager";

    private native int nativePrepareDownloadApplicationKey(CryptoKeyInstallRequest request);
    private native int nativeDownloadApplicationKey(String key_id);
    private native int nativePrepareDownloadBusinessKey(CryptoKeyInstallRequest request);
    private native int nativeDownloadBusinessKey(String key_id);
    private native int nativeGenerateKey(int cryptoType, int keysize, int purpose,
                                         String key_id, String key_alias, String auth_key_id, String secret, String secret_type);
    private native int nativeExportKey(int cryptoType, String key_id, String secret,
                                       String secret_type, CryptoKeyExportationParam param);
    private native int nativeDeleteKey(String key_id);
    private native int nativeHasKey(String key_id);
    private native byte[] nativeExportWrapperKey(String secret, String secret_type);
    private native int nativeImportWrapperKey(String key_id, String key_alias, String auth_key_id, byte[] wrapperKey);

    public CryptoKeyManager(String spid) {
        super(spid);
    }

    /**
     * The native call fills request. A nonzero result throws CryptoException instead of returning.
     */
    public CryptoKeyInstallRequest prepareDownloadApplicationKey() {
        CryptoKeyInstallRequest request = new CryptoKeyInstallRequest();
        int errorCode = nativePrepareDownloadApplicationKey(request);
        if(errorCode == 0) {
            return request;
        } else {
            throw new CryptoException(errorCode);
        }
    }

    /**
     * Despite the parameter name, the value is passed to the native key_id argument. The native
     * status is returned unchanged.
     */
    public int downloadApplicationKey(String signature) {
        return nativeDownloadApplicationKey(signature);
    }

    public CryptoKeyInstallRequest prepareDownloadBusinessKey() {
        CryptoKeyInstallRequest request = new CryptoKeyInstallRequest();
        int errorCode = nativePrepareDownloadBusinessKey(request);
        if(errorCode == 0) {
            return request;
        } else {
            throw new CryptoException(errorCode);
        }
    }

    /**
     * Same pattern as downloadApplicationKey: the signature goes to the native key_id argument and
     * the status is returned as is.
     */
    public int downloadBusinessKey(String signature) {
        return nativeDownloadBusinessKey(signature);
    }

    public int deleteKey(String key_id) {
        return nativeDeleteKey(key_id);
    }

    /**
     * Passes the numeric values of the key type and purpose. Returns the native status, with 0
     * meaning success.
     */
    public int generateKey(KeyType keyType, int keysize, OperationPurpose purpose,
                           String key_id, String key_alias, String auth_key_id,
                           String secret, String secret_type) {
        return nativeGenerateKey(keyType.getValue(), keysize, purpose.getValue(),
                                 key_id, key_alias, auth_key_id, secret, secret_type);
    }

    /**
     * Unlike the prepare methods, failure returns null instead of throwing, so callers must check.
     */
    public CryptoKeyExportationParam exportKey(KeyType keyType, String key_id,
                                               String secret, String secret_type) {
        CryptoKeyExportationParam param = new CryptoKeyExportationParam();
        int errorCode = nativeExportKey(keyType.getValue(), key_id,
                                        secret, secret_type, param);
        if(errorCode == 0) {
            return param;
        } else {
            return null;
        }
    }

    /**
     * True only when the native call returns exactly 0.
     */
    public boolean haskey(String key_id) {
        return nativeHasKey(key_id) == 0;
    }

    /**
     * The two arguments map positionally to the native secret and secret_type.
     */
    public byte[] exportWrapperKey(String auth_key_id, String auth_key_alias) {
        return nativeExportWrapperKey(auth_key_id, auth_key_alias);
    }

    /**
     * The arguments map positionally to native key_id, key_alias, auth_key_id and wrapperKey.
     */
    public int importWrapperKey(String auth_key_id, String auth_key_alias,
                                        String wrapper_auth_key_id, byte[] wrapperKey) {
        return nativeImportWrapperKey(auth_key_id, auth_key_alias,
                               wrapper_auth_key_id, wrapperKey);
    }
};

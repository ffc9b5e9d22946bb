/*
 * Exposes native key management for the native context inherited from CryptoCore: downloading
 * application and business keys, generating, exporting, deleting and probing keys, and moving
 * wrapper keys. Each download takes two steps. A prepare call fills a CryptoKeyInstallRequest with
 * a nonce and a device id, then the matching download call takes a signature string. Failures
 * surface in three ways: the prepare methods throw CryptoException, exportKey returns null, and
 * the other methods return the native int code unchanged.
 */
package com.fennetix.crypto;

import com.fennetix.crypto.params.KeyType;
import com.fennetix.crypto.params.OperationPurpose;

public class CryptoKeyManager extends CryptoCore {
    public static final String TAG = "CryptoKeyManager";

    private native int nativePrepareDownloadApplicationKey(CryptoKeyInstallRequest request);
    private native int nativeDownloadApplicationKey(String key_id);
    private native int nativePrepareDownloadBusinessKey(CryptoKeyInstallRequest request);
    private native int nativeDownloadBusinessKey(String key_id);
    private native int nativeGenerateKey(int cryptoType, int keysize, int purpose,
                                         String key_id, String password, String keyName, String secret, String parentKeyName);
    private native int nativeExportKey(int cryptoType, String key_id, String keyName,
                                       String password, CryptoKeyExportationParam param);
    private native int nativeDeleteKey(String keyName);
    private native int nativeHasKey(String keyName);
    private native byte[] nativeExportWrapperKey(String keyName, String password);
    private native int nativeImportWrapperKey(String keyName, String oldPassword, String newPassword, byte[] wrapperKey);

    public CryptoKeyManager(String spid) {
        super(spid);
    }

    /**
     * Hands an empty request to the native side to fill. The request is returned only when the
     * native code is 0.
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
     * The signature string is passed on as the native key_id argument, and the native result code
     * is returned without being checked.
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

    public int downloadBusinessKey(String signature) {
        return nativeDownloadBusinessKey(signature);
    }

    public int deleteKey(String keyName) {
        return nativeDeleteKey(keyName);
    }

    /**
     * The enums are reduced to their getValue integers before the native call, so a null keyType
     * or purpose throws NullPointerException here.
     */
    public int generateKey(KeyType keyType, int keysize, OperationPurpose purpose,
                           String key_id, String password, String keyName,
                           String secret, String parentKeyName) {
        return nativeGenerateKey(keyType.getValue(), keysize, purpose.getValue(),
                                 key_id, password, keyName, secret, parentKeyName);
    }

    /**
     * The native side fills param. Any non-zero native code yields null and the code itself is
     * dropped.
     */
    public CryptoKeyExportationParam exportKey(KeyType keyType, String key_id,
                                               String keyName, String password) {
        CryptoKeyExportationParam param = new CryptoKeyExportationParam();
        int errorCode = nativeExportKey(keyType.getValue(), key_id,
                                        keyName, password, param);
        if(errorCode == 0) {
            return param;
        } else {
            return null;
        }
    }

    /**
     * True only when the native result is exactly 0. Every other code reads as the key being
     * absent.
     */
    public boolean haskey(String keyName) {
        return nativeHasKey(keyName) == 0;
    }

    public byte[] exportWrapperKey(String keyName, String password) {
        return nativeExportWrapperKey(keyName, password);
    }

    /**
     * Returns the native result code unchanged, so callers must check it for 0 themselves.
     */
    public int importWrapperKey(String keyName, String oldPassword,
                                        String newPassword, byte[] wrapperKey) {
        return nativeImportWrapperKey(keyName, oldPassword,
                               newPassword, wrapperKey);
    }
};

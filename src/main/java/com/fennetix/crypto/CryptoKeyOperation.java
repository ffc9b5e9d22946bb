/*
 * Runs one streaming crypto operation on a native context. begin selects the key and settings,
 * each update feeds a chunk and returns any output so far, and finish feeds the last chunk and
 * returns the rest. getOutputSize asks the native side how much output a given input size may
 * produce. attest is a separate call that does not use that sequence.
 */
package com.fennetix.crypto;

import com.fennetix.crypto.params.OperationSetting;

public class CryptoKeyOperation extends CryptoCore {
    public static final String TAG = "CryptoKeyManager";

    private native int nativeBegin(OperationSetting setting, String key_id,
                                   String key_alias, String secret_type, byte[] nonce);
    private native byte[] nativeUpdate(byte[] input, int offset, int count);
    private native byte[] nativeFinish(byte[] input, int offset, int count);
    private native int nativeGetOutputSize(int inputSize);
    private native byte[] nativeAttest(String keyName, String password, byte[] nonce);

    public CryptoKeyOperation(String spid) {
        super(spid);
    }

    public int begin(OperationSetting setting, String key_id,
                     String key_alias, String secret_type, byte[] nonce) {
        return nativeBegin(setting, key_id, key_alias, secret_type, nonce);
    }

    /**
     * Covers the whole array, from offset 0 for input.length bytes. A null input throws
     * NullPointerException before any native code runs.
     */
    public byte[] update(byte[] input) {
        return nativeUpdate(input, 0, input.length);
    }

    public byte[] update(byte[] input, int offset, int count) {
        return nativeUpdate(input, offset, count);
    }

    /**
     * Same whole-array rule as update. This is the call that ends the sequence begun by begin.
     */
    public byte[] finish(byte[] input) {
        return nativeFinish(input, 0, input.length);
    }

    public byte[] finish(byte[] input, int offset, int count) {
        return nativeFinish(input, offset, count);
    }

    public int getOutputSize(int inputSize) {
        return nativeGetOutputSize(inputSize);
    }

    public byte[] attest(String keyName, String password, byte[] nonce) {
        return nativeAttest(keyName, password, nonce);
    }
}

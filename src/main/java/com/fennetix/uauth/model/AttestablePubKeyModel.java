/*
 * Common base for the public-key models. It holds a format version, a key name, a key type and an
 * optional attestation key name, and checks the attestation-name rule when a model is built. Each
 * subclass derives getPublicKey from its own stored payload.
 */
package com.fennetix.uauth.model;

import java.security.InvalidKeyException;

import lombok.SneakyThrows;

public abstract class AttestablePubKeyModel {

    /**
     * Each model copies this value into version when it is built, so changing it affects only
     * models built afterwards.
     */
    public static int KEY_VERSION = 1;

    public int version = KEY_VERSION;
    public String keyName;
    public KeyType keyType;
    public String attKeyName;


    /**
     * Throws InvalidKeyException when an AUTH_K comes without the name of its attestation key.
     */
    @SneakyThrows
    public AttestablePubKeyModel(String keyName, KeyType keyType, String attKeyName) throws InvalidKeyException {
        this.keyName = keyName;
        this.keyType = keyType;
        this.attKeyName = attKeyName;

        // Check required parameters
        if (keyType == KeyType.TELTENO_AUTHK && attKeyName == null) {
            // Only TELTENO_AUTHK reaches this with a null name; CRYPTO_AUTHK and every other type
            // accept null.
            throw new InvalidKeyException("Attestation Key is necessary for AUTH_K");
        }
    }

    public int getVersion() {
        return version;
    }

    public String getKeyName() {
        return keyName;
    }

    public KeyType getKeyType() {
        return keyType;
    }

    public String getAttKeyName() {
        return attKeyName;
    }

    public abstract String getPublicKey();

    /**
     * The JSON adapters write value() rather than the ordinal, so CRYPTO_AUTHK is written as 7
     * although its ordinal is 5.
     */
    public enum KeyType {
        TELTENO_ASK(1),
        TELTENO_AUTHK(2),
        KM3(3),
        KM(4),
        CRYPTO_ASK(5),
        CRYPTO_AUTHK(7);

        public int value;

        KeyType(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

}

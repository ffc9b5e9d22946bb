/*
 * Describes a produced signature: its type, signed data, signature, signing key name, signing
 * parameters and attestable key model.
 */
package com.fennetix.uauth.model;

public interface ISignatureResult {
    interface ISigningParameters {
    }

    enum SignatureType {
        TELTENO, KM3, KM, CRYPTO, SEAMLESS;
    }

    ISigningParameters getSigningParameters();

    String getSigningKeyName();

    SignatureType getSignatureType();

    String getData();

    String getSignature();

    AttestablePubKeyModel getAttestablePubKeyModel();
}

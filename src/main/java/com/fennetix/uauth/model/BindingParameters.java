/*
 * Collects the outcome of a binding. It holds the signature, signed data, signature type and
 * signing parameters copied from an ISignatureResult, plus the application and business key models
 * and a raw flag. All fields are public and also have setters, and getPublicKey returns the
 * business key's PEM text.
 */
package com.fennetix.uauth.model;

import com.fennetix.uauth.UAuthApi;

public class BindingParameters {
    public boolean raw = false;

    /**
     * Holds a user credential, a nonce, a scene and an authenticator type; scene is boxed and may
     * be null.
     */
    public static class Subject {
        public String userCredential;
        public String nonce;
        public Integer scene;
        public UAuthApi.AuthenticatorType authenticatorType;

        public Subject(String userCredential, String nonce, Integer scene, UAuthApi.AuthenticatorType authenticatorType) {
            this.userCredential = userCredential;
            this.nonce = nonce;
            this.scene = scene;
            this.authenticatorType = authenticatorType;
        }

        public Subject() {}

        public void setNonce(String nonce) {
            this.nonce = nonce;
        }

        public String getNonce() {
            return nonce;
        }

        public void setUserCredential(String userCredential) {
            this.userCredential = userCredential;
        }

        public void setAuthenticatorType(UAuthApi.AuthenticatorType authenticatorType) {
            this.authenticatorType = authenticatorType;
        }

        public void setScene(Integer scene) {
            this.scene = scene;
        }
    }

    public ISignatureResult.SignatureType type;
    public String signature;
    public String data;
    public ISignatureResult.ISigningParameters signingParameters;

    public AttestablePubKeyModel applicationKey;
    public AttestablePubKeyModel businessKey;

    public void setApplicationKey(AttestablePubKeyModel applicationKey) {
        this.applicationKey = applicationKey;
    }

    public void setBusinessKey(AttestablePubKeyModel businessKey) {
        this.businessKey = businessKey;
    }

    /**
     * Copies four values from result; its signing key name and key model are not copied, and
     * result must be non-null.
     */
    public void setSignatureResult(ISignatureResult result) {
        this.signingParameters = result.getSigningParameters();
        this.signature = result.getSignature();
        this.type = result.getSignatureType();
        this.data = result.getData();
    }

    public void setRaw(boolean flag) {
        raw = flag;
    }

    /**
     * businessKey must be set first; this returns whatever that model's getPublicKey yields, which
     * may be null.
     */
    public String getPublicKey() {
        return businessKey.getPublicKey();
    }
}

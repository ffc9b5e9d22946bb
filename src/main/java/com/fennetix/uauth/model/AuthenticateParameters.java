/*
 * Mutable holder for the values of one authentication: the signing key name, the signed data, the
 * signature, the signing parameters and the key model. Its fields are filled through setters and
 * later serialized with Gson by AuthenticateResult.
 */
package com.fennetix.uauth.model;

public class AuthenticateParameters {
    /**
     * Pairs a business name with a scene number; scene is boxed, so it may be null.
     */
    public static class Subject {
        public String business;
        public Integer scene;
        public Subject(String business, Integer scene) {
            this.business = business;
            this.scene = scene;
        }

        public Subject() {}
        public void setBusiness(String business) {
            this.business = business;
        }
        public void setScene(Integer scene) {
            this.scene = scene;
        }
    }

    public String signingKeyName;
    public String data;
    public String signature;
    public ISignatureResult.ISigningParameters signingParameters;

    /**
     * Gson writes this through the adapter of whichever subclass the field holds.
     */
    public AttestablePubKeyModel attestablePubKeyModel;

    public void setSigningKeyName(String signingKeyName) {
        this.signingKeyName = signingKeyName;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setSigningParameters(ISignatureResult.ISigningParameters signingParameters) {
        this.signingParameters = signingParameters;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setAttestablePubKeyModel(AttestablePubKeyModel attestablePubKeyModel) {
        this.attestablePubKeyModel = attestablePubKeyModel;
    }

    public AttestablePubKeyModel getAttestablePubKeyModel() {
        return attestablePubKeyModel;
    }
}

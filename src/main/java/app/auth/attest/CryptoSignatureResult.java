package app.auth.attest;

import com.fennetix.uauth.model.AttestablePubKeyModel;
import com.fennetix.uauth.model.CryptoPubKeyModel;
import com.fennetix.uauth.model.ISignatureResult;

/**
 * Holds the CRYPTO-type signature result: the signing key name, the signed data, the signature,
 * the public key and the signing parameters.
 */
public class CryptoSignatureResult implements ISignatureResult {
    public String data;
    public String signature;
    public CryptoPubKeyModel attestablePubKey;
    public SigningParameters signingParameters;
    public String signingKeyName;

    public static class SigningParameters implements ISignatureResult.ISigningParameters {
    }

    public CryptoSignatureResult(String signingKeyName) {
        this.signingKeyName = signingKeyName;
        // This is never null. Only the key name is set by the constructor, so the signature, key
        // and data stay null until they are assigned.
        this.signingParameters = new SigningParameters();
    }

    @Override
    public String getSigningKeyName() {
        return this.signingKeyName;
    }

    @Override
    public String getSignature() {
        return this.signature;
    }

    @Override
    public ISignatureResult.SignatureType getSignatureType() {
        return SignatureType.CRYPTO;
    }

    @Override
    public AttestablePubKeyModel getAttestablePubKeyModel() {
        return this.attestablePubKey;
    }

    @Override
    public String getData() {
        return this.data;
    }

    @Override
    public ISignatureResult.ISigningParameters getSigningParameters() {
        return this.signingParameters;
    }
}

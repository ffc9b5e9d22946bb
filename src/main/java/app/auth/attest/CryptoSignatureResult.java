package app.auth.attest;

import com.fennetix.uauth.model.AttestablePubKeyModel;
import com.fennetix.uauth.model.CryptoPubKeyModel;
import com.fennetix.uauth.model.ISignatureResult;

/**
 * Holds the CRYPTO-type signature result. The accessors map as follows: a is the key name, b the
 * signature, d the public key, e the data and f the signing parameters.
 */
public class CryptoSignatureResult implements ISignatureResult {
    public String data;
    public String signature;
    public CryptoPubKeyModel attestablePubKey;
    public SigningParameters signingParameters;
    public String signingKeyName;

    public static class SigningParameters implements ISignatureResult.ISigningParameters {
    }

    public CryptoSignatureResult(String data) {
        this.data = data;
        // This is never null. Only data is set by the constructor, so the signature, key and key
        // name stay null until they are assigned.
        this.signingParameters = new SigningParameters();
    }

    @Override
    public String a() {
        return this.signingKeyName;
    }

    @Override
    public String b() {
        return this.signature;
    }

    @Override
    public ISignatureResult.SignatureType c() {
        return SignatureType.CRYPTO;
    }

    @Override
    public AttestablePubKeyModel d() {
        return this.attestablePubKey;
    }

    @Override
    public String e() {
        return this.data;
    }

    @Override
    public ISignatureResult.ISigningParameters f() {
        return this.signingParameters;
    }
}

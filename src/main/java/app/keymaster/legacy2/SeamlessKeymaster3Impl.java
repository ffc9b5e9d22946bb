/*
 * Manages RSA signing keys in the Android Keystore, gated by a device check. verifyJudgementKey
 * creates an attested EC key if none exists, hashes the last certificate in its chain and compares
 * the result with a fixed digest. createAuthKey, deleteAuthKey and getAuthPubKey go ahead only
 * when that check passes, while hasKey and signWithAuthKey use the keystore directly.
 * signWithAuthKey gets a SHA256withRSA signer from initSignature and returns the Base64 signature
 * together with the input message. Most failures are logged and returned as false or null instead
 * of being thrown.
 */
package app.keymaster.legacy2;

import app.keymaster.legacy.Keymaster3Provider;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.fennetix.common.utils.JsonUtils;
import com.fennetix.uauth.model.AttestablePubKeyModel;
import com.fennetix.uauth.model.BindingParameters;
import com.fennetix.uauth.model.ISignatureResult;
import com.fennetix.uauth.model.Keymaster3PubKeyModel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.RSAKeyGenParameterSpec;

import app.telteno.ByteUtils;
import app.auth.common.util.log.Logger;

public class SeamlessKeymaster3Impl implements SeamlessKeyOps {
    /**
     * These UTF-8 bytes of a fixed text are passed as the attestation challenge for every auth
     * key.
     */
    public static byte[] challengeBytes = "uauth-magic-challenge".getBytes(StandardCharsets.UTF_8);
    /**
     * The expected SHA-256 digest of the encoded last certificate in the judgement key's chain. It
     * is compared in Base64 form.
     */
    public static byte[] expectedCertDigest = {-63, -104, 74, 62, -12, 92, 30, 42, -111, -123, 81, -34, 16, 96, 60, -122, -9, 5, 27, 34, 73, -60, -119, 28, -82, 50, 48, -22, -67, 12, -105, -43};

    // Seamless keys are only supported when the attestation chain of the judgement key ends in the expected root certificate.
    public boolean verifyJudgementKey() {
        // Below API 26 the check always fails, so every gated operation reports that seamless keys
        // are unsupported.
        if (Build.VERSION.SDK_INT < 26) {
            return false;
        }
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore has to be loaded with a null parameter before any lookup.
            ks.load(null);
            // The judgement key is generated only when its alias is absent. Later calls reuse the
            // stored key and its attestation chain.
            if (ks.getCertificate("keymaster3_judgement_key") == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
                generator.initialize(new KeyGenParameterSpec.Builder("keymaster3_judgement_key", KeyProperties.PURPOSE_SIGN).setKeySize(224).setDigests(KeyProperties.DIGEST_SHA256).setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1).setAttestationChallenge(new byte[0]).build());
                generator.generateKeyPair();
            }
            Certificate[] certChain = ks.getCertificateChain("keymaster3_judgement_key");
            // A null chain cannot reach this guard. It throws a NullPointerException here, which
            // the catch turns into false.
            if (certChain.length < 1) {
                Logger.i("SeamlessKeymaster3Impl", "CertificateChain is too short : %d", certChain.length);
                return false;
            }
            // Keystore chains run from the leaf to the root, so this is the root end of the
            // attestation chain.
            byte[] end = certChain[certChain.length - 1].getEncoded();
            String verify = ByteUtils.sha256Base64(end);
            if (verify == null) {
                return false;
            }
            // This is an exact string match against Base64.DEFAULT output, which includes a
            // trailing newline, so the helper's text has to match that form.
            return verify.equals(Base64.encodeToString(expectedCertDigest, Base64.DEFAULT));
        } catch (Exception ex) {
            Logger.i("SeamlessKeymaster3Impl", "generate %s failed, %s", "keymaster3_judgement_key", ex.getMessage());
            return false;
        }
    }

    @Override
    public boolean ensureAskKey() {
        // Always reports success without touching the keystore.
        return true;
    }

    @Override
    public AttestablePubKeyModel getAskPubKey() {
        return Keymaster3PubKeyModel.Stub;
    }

    @Override
    public boolean createAuthKey(String keyName) {
        try {
            // A null or empty name is rejected before any keystore work is done.
            if (ByteUtils.isNullOrEmpty(keyName)) {
                Logger.e("SeamlessKeymaster3Impl", "auth key name is null or nil. abort.");
                return false;
            } else if (verifyJudgementKey() && Build.VERSION.SDK_INT >= 26) {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                final KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                try {
                    // Sets up a 2048-bit RSA key with exponent F4, SHA-256 digests, PKCS#1 padding
                    // and no user authentication. The attestation challenge gives the key its own
                    // certificate chain.
                    kpg.initialize(new KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_SIGN).setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4)).setDigests(KeyProperties.DIGEST_SHA256).setUserAuthenticationRequired(false).setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1).setAttestationChallenge(challengeBytes).build());
                    // The timing covers only key generation, not the keystore setup.
                    long start = System.nanoTime();
                    kpg.generateKeyPair();
                    Logger.i("SeamlessKeymaster3Impl", "generate successfully, cost: %d ms", ByteUtils.elapsedMillis(start));
                    return true;
                } catch (Exception e) {
                    Logger.e("SeamlessKeymaster3Impl", "cause exception. maybe reflection exception: " + e.toString());
                    return false;
                }
            } else {
                Logger.e("SeamlessKeymaster3Impl", "not support seamless");
                return false;
            }
        } catch (Exception e2) {
            Logger.e("SeamlessKeymaster3Impl", "generate auth key failed: " + e2.getMessage());
            return false;
        }
    }

    @Override
    public boolean deleteAuthKey(String keyName, boolean deleteAsk) {
        try {
            if (ByteUtils.isNullOrEmpty(keyName)) {
                Logger.e("SeamlessKeymaster3Impl", "auth key name is null or nil. abort.");
                return false;
            }
            Logger.i("SeamlessKeymaster3Impl", "start remove key: " + keyName);
            // Deletion is gated by the same device check, so on an unsupported device the key
            // stays in place.
            if (verifyJudgementKey()) {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                keyStore.deleteEntry(keyName);
                if (deleteAsk) {
                    Logger.i("SeamlessKeymaster3Impl", "auto delete ask");
                    return true;
                }
                return true;
            } else {
                Logger.e("SeamlessKeymaster3Impl", "not support seamless");
                return false;
            }
        } catch (Exception e) {
            Logger.e("SeamlessKeymaster3Impl", "removeAuthKey " + e.getMessage());
            return false;
        }
    }

    @Override
    public AttestablePubKeyModel getAuthPubKey(String keyName) {
        if (ByteUtils.isNullOrEmpty(keyName)) {
            Logger.e("SeamlessKeymaster3Impl", "auth key name is null or nil. abort.");
            return null;
        } else if (verifyJudgementKey()) {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                // A missing alias gives a null chain, which is passed to the model constructor
                // unchanged.
                Certificate[] certs = keyStore.getCertificateChain(keyName);
                return new Keymaster3PubKeyModel(keyName, certs, (short) 0);
            } catch (KeyStoreException | IOException | NoSuchAlgorithmException | InvalidKeyException | CertificateException ex) {
                Logger.e("SeamlessKeymaster3Impl", "get auth key failed with " + ex.getMessage());
                Logger.printErrStackTrace("SeamlessKeymaster3Impl", ex, "error in get auth key model");
                return null;
            }
        } else {
            Logger.e("SeamlessKeymaster3Impl", "not support seamless AndroidKeyStore");
            return null;
        }
    }

    @Override
    public boolean hasKey(String keyName) {
        // Unlike the gated methods, this check does not run verifyJudgementKey, so it works on any
        // API level where the keystore loads.
        if (ByteUtils.isNullOrEmpty(keyName)) {
            Logger.e("SeamlessKeymaster3Impl", "auth key name not correct");
            return false;
        }
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            Certificate cert = ks.getCertificate(keyName);
            // A key counts as present when its alias has a certificate.
            if (cert == null) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            Logger.e("SeamlessKeymaster3Impl", "hasAppGlobalSecureKey exception: " + ex.getMessage());
            return false;
        }
    }

    @Override
    public ISignatureResult signWithAuthKey(String keyName, boolean raw, byte[] data) {
        try {
            // Exceptions that initSignature rethrows are caught below and turned into null, but
            // Errors pass through.
            Signature signature = initSignature(keyName);
            if (signature == null) {
                Logger.e("SeamlessKeymaster3Impl", "init signature failed");
                return null;
            }
            byte[] signData = data;
            // In raw mode, data is Base64 text that decodes to JSON. The JSON is parsed into a
            // Subject, and the Subject's nonce is Base64-decoded again. Only those nonce bytes are
            // signed, not the whole input.
            if (raw) {
                // the data is a Base64 encoded binding subject; only its nonce gets signed
                signData = Base64.decode(JsonUtils.gson.fromJson(new String(Base64.decode(new String(data), Base64.DEFAULT)), BindingParameters.Subject.class).getNonce(), Base64.DEFAULT);
            }
            signature.update(signData);
            byte[] bytes = signature.sign();
            Keymaster3Provider.AttestationResult result = new Keymaster3Provider.AttestationResult(keyName);
            // The message always holds the input exactly as given, even when only the nonce was
            // signed.
            result.message = new String(data);
            result.signature = Base64.encodeToString(bytes, Base64.DEFAULT);
            return result;
        } catch (Exception e) {
            Logger.e("SeamlessKeymaster3Impl", e.getMessage());
            return null;
        }
    }

    public final Signature initSignature(String certName) {
        try {
            if (ByteUtils.isNullOrEmpty(certName)) {
                Logger.e("SeamlessKeymaster3Impl", "auth key name is null or nil. abort.");
                return null;
            }
            // SHA256withRSA matches the SHA-256 digest and PKCS#1 padding that createAuthKey
            // allows for the key.
            Signature signature = Signature.getInstance("SHA256withRSA");
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            // A missing alias gives a null chain, so chain[0] throws before the entry check. The
            // "entry not exists" path is reached only when a chain exists but getEntry returns
            // null.
            Certificate[] chain = ks.getCertificateChain(certName);
            Log.d("SeamlessKeymaster3Impl", Base64.encodeToString(chain[0].getEncoded(), Base64.DEFAULT));
            // Keystore entries are read with a null protection parameter. A key that is not a
            // private key entry makes the cast throw.
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) ks.getEntry(certName, null);
            if (privateKeyEntry != null) {
                signature.initSign(privateKeyEntry.getPrivateKey());
                return signature;
            }
            Logger.e("SeamlessKeymaster3Impl", "entry not exists");
            return null;
        } catch (Throwable th) {
            // Any throwable, checked or not, reaches the caller unchanged.
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure removes the cast at runtime, and T is inferred as RuntimeException at
        // the call site, so no throws clause is needed. Because the declared return type is
        // RuntimeException, callers can write throw and the compiler knows control ends there.
        throw (T) thrown;
    }
}

/*
 * Implements KeyProvider on top of the Android keystore for signing keys that require user
 * authentication. isSupported decides whether the device qualifies: it needs API 26 or higher, and
 * the root certificate of a probe key's attestation chain must hash to a fixed digest. Most
 * auth-key operations call isSupported first. To sign, a caller gets a SignatureWrapper session
 * from getSignatureSession, authenticates it, and feeds data through update. It then passes the
 * session to getSignatureResult, which calls finish and unpacks the length-prefixed blob into an
 * AttestationResult. App-key operations do nothing and return fixed answers.
 */
package app.keymaster.legacy;

import app.util.ErrorCallbacks;
import app.telteno.ByteUtils;
import app.keymaster.core.compat.authenticator.AuthenticatorCompat;
import app.keymaster.core.legacy.auth.SignatureExecutor;
import app.keymaster.legacy.KeyResult;
import app.keymaster.legacy.SignatureSession;
import app.keymaster.legacy.MemoryTrimmer;
import app.auth.common.util.log.Logger;

import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fennetix.uauth.model.AttestablePubKeyModel;
import com.fennetix.uauth.model.ISignatureResult;
import com.fennetix.uauth.model.Keymaster3PubKeyModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.RSAKeyGenParameterSpec;

public class Keymaster3Provider implements KeyProvider {
    private static final String TAG = "Keymaster3Impl";

    /**
     * Every auth key made by generateAuthKey is attested with this challenge. The field is public
     * and mutable, so reassigning it changes keys generated afterwards.
     */
    public static byte[] magicChallenge;
    // Expected digest of the root certificate of the attestation chain
    public static byte[] certDigest ;

    // Size of the length prefix placed before the signed data
    public static int PREFIX_LENGTH;

    static {
        magicChallenge = "uauth-magic-challenge".getBytes(StandardCharsets.UTF_8);
        certDigest = new byte[]{-63, -104, 74, 62, -12, 92, 30, 42, -111, -123, 81, -34, 16, 96, 60, -122, -9, 5, 27, 34, 73, -60, -119, 28, -82, 50, 48, -22, -67, 12, -105, -43};
        // Width of the big-endian-style int header written by ByteUtils.writeIntLittleEndian in finish() and
        // read back by bytesToInt in getSignatureResult; both sides must agree.
        PREFIX_LENGTH = 4;
    }

    @Override
    public boolean isSupported() {
        // Below API 26 the keystore is never touched. Every method that checks isSupported
        // inherits this gate.
        if (Build.VERSION.SDK_INT < 26) {
            return false;
        }

        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            String alias = "keymaster3_judgement_key";
            // The probe key is generated only when its alias has no certificate yet, so later
            // calls reuse the stored entry and skip key generation.
            if (keyStore.getCertificate(alias) == null) {
                KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
                // A non-null challenge, even an empty one, requests attestation. That gives the
                // probe key a certificate chain whose root can be checked below.
                keyPairGenerator.initialize(new KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_SIGN)
                        .setKeySize(224)
                        .setDigests(new String[] {KeyProperties.DIGEST_SHA256})
                        .setSignaturePaddings(new String[] {KeyProperties.SIGNATURE_PADDING_RSA_PKCS1})
                        .setAttestationChallenge(new byte[] {})
                        .build());
                keyPairGenerator.generateKeyPair();
            }

            // If the keystore returns a null chain, the length check throws NullPointerException,
            // which the catch below turns into false.
            java.security.cert.Certificate[] chain = keyStore.getCertificateChain(alias);
            if (chain.length < 1) {
                Logger.i(TAG, "CertificateChain is too short : %d", chain.length);
                return false;
            }

            // The root certificate must match the expected digest
            String certHash = ByteUtils.sha256Base64(chain[chain.length - 1].getEncoded());
            if (certHash == null) {
                return false;
            }

            // The digests are compared as Base64 strings rather than as bytes. The string from
            // ByteUtils.sha256Base64 must therefore match Base64.DEFAULT output, including the
            // line terminator that flag appends.
            return certHash.equals(Base64.encodeToString(certDigest, Base64.DEFAULT));
        } catch (Exception e) {
            // Any failure, such as an unavailable keystore, rejected key generation or an
            // unreadable chain, is logged and reported as unsupported.
            Logger.i(TAG, "generate %s failed, %s", "keymaster3_judgement_key", e.getMessage());
            return false;
        }
    }

    @Override
    public KeyResult generateAppKey() {
        // This provider needs no app key, so it neither generates nor deletes one; both always
        // answer with status 2, the same code used for "not supported".
        return new KeyResult(2);
    }

    @Override
    public KeyResult deleteAppKey() {
        return new KeyResult(2);
    }

    /**
     * This is consistent with the app-key methods being no-ops: callers are told an app key always
     * exists.
     */
    @Override
    public boolean hasAppKey() {
        return true;
    }

    @Override
    public AttestablePubKeyModel exportAppPublicKey() {
        // Every call returns the same shared Stub model instead of reading the keystore.
        return Keymaster3PubKeyModel.Stub;
    }

    @Override
    public KeyResult generateAuthKey(String authKeyName) {
        // A null or empty name is rejected with status 1 before the keystore is touched.
        if (ByteUtils.isNullOrEmpty(authKeyName)) {
            Logger.e(TAG, "auth key name is null or nil. abort.");
            return new KeyResult(1, "no authKeyName");
        }

        // The first call may generate the probe key inside isSupported, so it can take noticeably
        // longer than later calls.
        if (!isSupported()) {
            Logger.e(TAG, "not support telteno");
            return new KeyResult(2);
        }

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                            KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            try {
                // This spec describes an RSA-2048 key with exponent 65537, used only for signing
                // with SHA-256 and PKCS#1 padding. These settings must stay in line with the
                // SHA256withRSA algorithm used in getSignatureInstance. Requiring user
                // authentication means every signature has to go through the session's
                // authenticate step.
                kpg.initialize(new KeyGenParameterSpec.Builder(authKeyName,
                        KeyProperties.PURPOSE_SIGN)
                        .setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4))
                        .setDigests(new String[] {KeyProperties.DIGEST_SHA256})
                        .setUserAuthenticationRequired(true)
                        .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                        .setAttestationChallenge(magicChallenge)
                        .build());
                // Only generateKeyPair is timed; the cost is logged in milliseconds.
                long startTime = System.nanoTime();

                kpg.generateKeyPair();

                long costTime = ByteUtils.elapsedMillis(startTime);
                Logger.i(TAG, "generate successfully, cost: %d ms", costTime);
                return new KeyResult(0);
            } catch (Exception e) {
                String errorMsg = "cause exception. maybe reflection exception: " + e.toString();
                Logger.e(TAG, errorMsg);
                return new KeyResult(5, e.toString());
            }
        } catch (Exception e) {
            Logger.e(TAG, ErrorCallbacks.appendException(e, ErrorCallbacks.newStringBuilder("generate auth key failed: ")));
            return new KeyResult(5, e.toString());
        }
    }

    @Override
    public KeyResult removeAuthKey(String authKeyName, boolean autoAsk) {
        if (ByteUtils.isNullOrEmpty(authKeyName)) {
            Logger.e(TAG, "auth key name is null or nil. abort.");
            return new KeyResult(1, "no authKeyName");
        }

        Logger.i(TAG, "start remove key: " + authKeyName);
        // On an unsupported device nothing is deleted and status 2 is returned.
        if (!isSupported()) {
            Logger.e(TAG, "not support telteno");
            return new KeyResult(2);
        }
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            ks.deleteEntry(authKeyName);
            // autoAsk only adds a log line; it does not change what is deleted or returned.
            if (autoAsk) {
                Logger.i(TAG, "auto delete ask");
            }
        } catch (Exception e) {
            Logger.e(TAG, ErrorCallbacks.appendException(e, ErrorCallbacks.newStringBuilder("removeAuthKey ")));
            // Deletion failures use status 6, separate from generation failures (5).
            return new KeyResult(6, e.toString());
        }
        return new KeyResult(0);
    }

    @Override
    public boolean hasAuthKey(String authKeyName) {
        // Unlike most auth-key methods, this one does not call isSupported.
        if (ByteUtils.isNullOrEmpty(authKeyName)) {
            Logger.e(TAG, "authkey name not correct");
            return false;
        }

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // Only a certificate's presence under the alias is checked, not whether the private
            // key can still sign. isAuthKeyValid is the stronger check.
            Certificate certificate = keyStore.getCertificate(authKeyName);

            return certificate != null;
        } catch (Exception e) {
            Logger.e(TAG, ErrorCallbacks.appendException(e, ErrorCallbacks.newStringBuilder("hasAppGlobalSecureKey exception: ")));
        }
        return false;
    }

    @Override
    public boolean isAuthKeyValid(String authKeyName, boolean autoDelIfNotValid) {
        Logger.i(TAG, String.format("checking key valid: auth key name: %s, autoDelIfNotValid: %b ", authKeyName, autoDelIfNotValid));
        if (ByteUtils.isNullOrEmpty(authKeyName)) {
            Logger.e(TAG, "checking key valid: authkey name not correct");
            return false;
        }

        try {
            // Only initSign proves the key is usable. A missing entry returns null without
            // throwing, and is reported not valid.
            if (getSignatureInstance(authKeyName) == null) {
                return false;
            }

            Logger.i(TAG, "key valid");
            return true;
        } catch (UnrecoverableEntryException | InvalidKeyException e) {
            Logger.e(TAG, "key invalid.");
            if (autoDelIfNotValid) {
                // The key is removed with autoAsk false, and the removal result is ignored.
                removeAuthKey(authKeyName, false);
            }
        } catch (Exception e) {
            Logger.e(TAG, "occurs other exceptions: %s", e.toString());
            Logger.printErrStackTrace(TAG, e, "occurs other exceptions");
        } catch (OutOfMemoryError e) {
            Logger.printErrStackTrace(TAG, e, "out of memory when isAuthKeyValid!! maybe no attk inside");
            MemoryTrimmer.trim();
        }

        return false;
    }

    @Nullable
    @Override
    public AttestablePubKeyModel getAuthKeyModel(String authKeyName) {
        if (ByteUtils.isNullOrEmpty(authKeyName)) {
            Logger.e(TAG, "auth key name is null or nil. abort.");
            return null;
        }


        if (!isSupported()) {
            Logger.e(TAG, "not support telteno AndroidKeyStore");
            return null;
        }

        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // KeyStore.getCertificateChain returns null for an unknown alias. That value is passed
            // to the model unchanged.
            java.security.cert.Certificate[] certificates = keyStore.getCertificateChain(authKeyName);

            return new Keymaster3PubKeyModel(authKeyName, certificates, (short) 0);

        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | InvalidKeyException | CertificateException e) {
            String errMsg = ErrorCallbacks.newStringBuilder("get auth key failed with ").append(e.getMessage()).toString();
            Logger.e(TAG, errMsg);
            Logger.printErrStackTrace(TAG, e, "error in get auth key model");
        }

        return null;
    }

    @Nullable
    @Override
    public SignatureSession getSignatureSession(String authKeyName) {
        if (ByteUtils.isNullOrEmpty(authKeyName)) {
            Logger.e(TAG, "auth key name is null or nil. abort.");
            return null;
        }

        if (!isSupported()) {
            Logger.e(TAG, "not support telteno" + "AndroidKeyStore");
            return null;
        }

        try {
            // For keys made by generateAuthKey, the returned Signature is already initialized for
            // signing. Because these keys require user authentication, authenticate has to run
            // before finish can sign.
            Signature signature = getSignatureInstance(authKeyName);

            if (signature == null) {
                String errMsg = "failed to get authkey";
                Logger.e(TAG, errMsg);
                return null;
            }

            return new SignatureWrapper(authKeyName, signature);
        } catch (UnrecoverableEntryException | InvalidKeyException e) {
            Logger.e(TAG, "key invalid. Advice remove the key");
        } catch (Exception e) {
            Logger.e(TAG, ErrorCallbacks.appendException(e, ErrorCallbacks.newStringBuilder("exception when getSignatureResult: ")));
            Logger.printErrStackTrace(TAG, e, "exception when getSignatureResult");
        } catch (OutOfMemoryError e) {
            Logger.printErrStackTrace(TAG, e, "out of memory when getAuthInitAndSign!! maybe no attk inside");
            MemoryTrimmer.trim();
        }

        return null;
    }

    @Override
    public ISignatureResult getSignatureResult(SignatureSession session) {
        byte[] signature;

        try {
            // finish performs the actual signing. A SignatureException, for example when
            // authentication has not happened, yields null.
            signature = session.finish();
        } catch (SignatureException e) {
            String errMsg = ErrorCallbacks.newStringBuilder("finalSignature failed with ").append(e.getMessage()).toString();
            Logger.e(TAG, errMsg);
            return null;
        }

        if (ByteUtils.isEmpty(signature)) {
            Logger.e(TAG, "origin is null or nil. abort");
            return null;
        }
        if (signature.length < PREFIX_LENGTH) {
            Logger.e(TAG, "length too short for prefix");
            return null;
        }

        // Layout: length prefix, signed data, signature bytes
        byte[] prefBytes = new byte[4];
        // The literal 4 here equals PREFIX_LENGTH. The two must change together.
        System.arraycopy(signature, 0, prefBytes, 0, 4);
        int dataLen = ByteUtils.bytesToInt(prefBytes);
        // Example: data "hi" plus a 256-byte RSA-2048 signature gives a 262-byte blob. The prefix
        // decodes to 2, 262 >= 4 + 2 passes, the data is read from bytes 4–5, and the signature
        // from bytes 6–261.
        if (signature.length < PREFIX_LENGTH + dataLen) {
            Logger.e(TAG, "length too short for data");
            return null;
        }

        byte[] dataBytes = new byte[dataLen];
        System.arraycopy(signature, PREFIX_LENGTH, dataBytes, 0, dataLen);
        AttestationResult result = new AttestationResult(session.getKeyName());
        // Decodes the data with the platform default charset, which is UTF-8 on Android.
        result.message = new String(dataBytes);
        // getAuthKeyModel returns only a Keymaster3PubKeyModel or null, so the cast holds. If
        // getAuthKeyModel fails, pubKeyModel stays null. This call repeats the isSupported check
        // and reloads the keystore.
        result.pubKeyModel = (Keymaster3PubKeyModel)getAuthKeyModel(session.getKeyName());
        // When no bytes follow the data, result.signature stays null.
        if (signature.length > PREFIX_LENGTH + dataLen) {
            byte[] signBytes = new byte[signature.length - (PREFIX_LENGTH + dataLen)];
            System.arraycopy(signature, PREFIX_LENGTH + dataLen, signBytes, 0, signature.length - (PREFIX_LENGTH + dataLen));
            // NO_WRAP produces a single-line string, unlike the DEFAULT flag used when comparing
            // digests in isSupported.
            result.signature = Base64.encodeToString(signBytes, Base64.NO_WRAP);
        }

        return result;
    }

    @Nullable
    public final Signature getSignatureInstance(String authKeyName) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
        if (ByteUtils.isNullOrEmpty(authKeyName)) {
            Logger.e(TAG, "auth key name is null or nil. abort.");
            return null;
        }

        // This algorithm must match the RSA key type, SHA-256 digest and PKCS#1 padding that
        // generateAuthKey sets.
        Signature signature = Signature.getInstance("SHA256withRSA");
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // If the alias holds an entry of another type, the cast throws ClassCastException. Callers
        // receive it as a general Exception.
        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) ks.getEntry(authKeyName, null);
        if (null != entry) {
            // An InvalidKeyException thrown by initSign propagates. isAuthKeyValid uses it as the
            // sign that a key is no longer usable.
            signature.initSign(entry.getPrivateKey());
        } else {
            Logger.e(TAG, "entry not exists");
            return null;
        }

        return signature;
    }


    /**
     * Every byte passed to update goes both into the Signature and into buffer, so finish can
     * return the signed data together with its signature.
     */
    private static class SignatureWrapper implements SignatureSession {
        public Signature signature;
        public ByteArrayOutputStream buffer;
        public String keyName;

        public SignatureWrapper(String name, @NonNull Signature signature) {
            this.signature = signature;
            keyName = name;

            buffer = new ByteArrayOutputStream();
        }

        @Override
        public void update(byte[] buf) throws SignatureException {
            try {
                signature.update(buf);
                // The signature is updated first. A SignatureException therefore propagates before
                // anything is buffered, and the buffer holds only bytes the signature accepted.
                buffer.write(buf);
            } catch (IOException e) {
                throw new SignatureException("Api28SignatureWrapper failed to update signature");
            }
        }

        @Override
        public byte[] finish() throws SignatureException {
            byte[] data = buffer.toByteArray();
            byte[] signs = signature.sign();

            // Length prefix, then the data, then the signature
            byte[] ret = new byte[data.length + signs.length + PREFIX_LENGTH];
            // The header stores the data length only. The signature's length is whatever remains
            // after the prefix and the data.
            ByteUtils.writeIntLittleEndian(data.length, ret, 0);
            System.arraycopy(data, 0, ret, PREFIX_LENGTH, data.length);
            System.arraycopy(signs, 0, ret, PREFIX_LENGTH + data.length, signs.length);

            return ret;
        }

        @Override
        public void authenticate(SignatureExecutor executor, CancellationSignal cancellationSignal, AuthenticatorCompat.AuthCallback cb) {
            // The adapter hands the initialized Signature to the executor, which runs user
            // authentication against it and reports back through cb.
            SignatureExecutor.SignatureAdapter adapter = new SignatureExecutor.SignatureAdapter(signature);
            executor.authenticate(adapter, 0, cancellationSignal, cb, null);
        }

        @Override
        public String getKeyName() {
            return keyName;
        }
    }


    /**
     * A plain holder whose public fields getSignatureResult fills directly after construction.
     */
    public static class AttestationResult implements ISignatureResult {
        public String signature;
        public String message;
        public String keyName;
        public SigningParameters signingParams;
        public Keymaster3PubKeyModel pubKeyModel;

        public AttestationResult(String keyName) {
            this.keyName = keyName;
            // signingParams is always a fresh SigningParameters, which carries no values.
            signingParams = new SigningParameters();
        }

        @Override
        public String getData() {
            return message;
        }

        @Override
        public String getSignature() {
            return signature;
        }

        @Override
        public SignatureType getSignatureType() {
            // Always KM3, whatever key produced the result.
            return SignatureType.KM3;
        }

        @Override
        public AttestablePubKeyModel getAttestablePubKeyModel() {
            return pubKeyModel;
        }

        @Override
        public String getSigningKeyName() {
            return keyName;
        }

        @Override
        public ISigningParameters getSigningParameters() {
            return signingParams;
        }

        public static class SigningParameters implements ISignatureResult.ISigningParameters {
        }
    }
}

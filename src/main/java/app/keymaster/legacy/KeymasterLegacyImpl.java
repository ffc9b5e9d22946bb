/*
 * Implements a key provider that pairs one RSA app key, held by the fennetix CryptoKeyManager
 * under the configured appKeyName, with RSA auth keys stored by name in the Android keystore.
 * generateAuthKey creates an auth key only when the app key exists, and getAuthKeyModel has the
 * app key attest the auth key's public key. Signing goes through getSignatureSession, which wraps
 * an initialised SHA256withRSA Signature; the caller authenticates the user, feeds data with
 * update, then passes the session to getSignatureResult, which splits the bytes built by finish
 * into payload and signature. Failures become KeyResult status codes, null or false, and are
 * logged rather than thrown.
 */
package app.keymaster.legacy;

import app.keymaster.core.legacy.auth.SignatureExecutor;
import app.keymaster.legacy.AppConfig;
import app.keymaster.legacy.KeyResult;
import app.keymaster.legacy.SignatureSession;
import app.keymaster.legacy.MemoryTrimmer;
import app.keymaster.core.compat.authenticator.AuthenticatorCompat;
import app.telteno.ByteUtils;
import app.auth.common.util.log.Logger;
import app.util.ErrorCallbacks;

import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.fennetix.common.Core;
import com.fennetix.crypto.CryptoException;
import com.fennetix.crypto.CryptoKeyExportationParam;
import com.fennetix.crypto.CryptoKeyManager;
import com.fennetix.crypto.CryptoKeyOperation;
import com.fennetix.crypto.params.KeyType;
import com.fennetix.crypto.params.OperationPurpose;
import com.fennetix.uauth.model.AttestablePubKeyModel;
import com.fennetix.uauth.model.CryptoPubKeyModel;
import com.fennetix.uauth.model.ISignatureResult;
import com.fennetix.uauth.model.KeymasterLegacyPubKeyModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

/**
 * Status codes returned in KeyResult here are 0 for success, 1 for an empty key name, 2 for an
 * unsupported platform, 3 for a missing app key, 5 for a failed auth key generation and 6 for a
 * failed removal; app key calls pass the crypto library's own status or error code through.
 */
public class KeymasterLegacyImpl implements KeyProvider {

    @Override
    public boolean isSupported() {
        // API level 23 is where android.security.keystore and KeyGenParameterSpec, used by
        // generateAuthKey, first appear, so every auth key path checks this first.
        return Build.VERSION.SDK_INT >= 23;
    }

    @SuppressWarnings("all")
    @Override
    public KeyResult generateAppKey() {
        CryptoKeyManager keyManager = null;
        try {
            keyManager = new CryptoKeyManager(Core.serviceProviderId);
            // The derived name from ByteUtils.sha256Base64 is passed along with the plain
            // appKeyName; when it is null the method returns null rather than a KeyResult, so
            // callers must handle both.
            String encodedKeyName = ByteUtils.sha256Base64(AppConfig.getInstance().appKeyName.getBytes());
            if (encodedKeyName == null) {
                return null;
            }
            // A 2048-bit RSA signing key is created under the plain appKeyName together with the
            // derived name; exportAppPublicKey passes the same pair, so both calls must derive the
            // name the same way.
            int status = keyManager.generateKey(KeyType.RSA_PRIVATE, 2048,
                    OperationPurpose.KEY_PURPOSE_SIGN, encodedKeyName, null,
                    AppConfig.getInstance().appKeyName, null, null);
            return new KeyResult(status);
        } catch (CryptoException e) {
            // The library's error code and message are carried into the KeyResult instead of being
            // rethrown.
            return new KeyResult(e.getErrorCode().code,
                    e.getMessage());
        } finally {
            if (keyManager != null) {
                // The manager is disposed on every exit path, including the early null return and
                // the exception path.
                keyManager.dispose();
            }
        }
    }

    @Override
    public KeyResult deleteAppKey() {
        CryptoKeyManager keyManager = null;
        try {
            keyManager = new CryptoKeyManager(Core.serviceProviderId);
            // Deletion uses only the plain appKeyName, unlike generation and export.
            int status = keyManager.deleteKey(AppConfig.getInstance().appKeyName);
            return new KeyResult(status);
        } catch (CryptoException e) {
            return new KeyResult(e.getErrorCode().code,
                    e.getMessage());
        } finally {
            if (keyManager != null) {
                keyManager.dispose();
            }
        }
    }

    @Override
    public boolean hasAppKey() {
        CryptoKeyManager keyManager = null;
        try {
            keyManager = new CryptoKeyManager(Core.serviceProviderId);
            return keyManager.haskey(AppConfig.getInstance().appKeyName);
        } catch (CryptoException e) {
            // Any CryptoException is treated as "no app key", so a library failure looks the same
            // as an absent key.
            return false;
        } finally {
            if (keyManager != null) {
                keyManager.dispose();
            }
        }
    }

    @Override
    public AttestablePubKeyModel exportAppPublicKey() {
        CryptoKeyManager keyManager = null;
        try {
            keyManager = new CryptoKeyManager(Core.serviceProviderId);
            String encodedKeyName = ByteUtils.sha256Base64(AppConfig.getInstance().appKeyName.getBytes());
            if (encodedKeyName == null) {
                return null;
            }
            // Exports the RSA public half of the app key; a null result ends the method with null.
            CryptoKeyExportationParam param = keyManager.exportKey(KeyType.RSA_PUBLIC,
                    encodedKeyName, AppConfig.getInstance().appKeyName, null);
            if (param == null) {
                return null;
            }
            // The model carries the auth key id and key data from the export result and is tagged
            // CRYPTO_ASK, unlike the KM-tagged auth key models built in getAuthKeyModel.
            CryptoPubKeyModel model = new CryptoPubKeyModel(AppConfig.getInstance().appKeyName,
                    AttestablePubKeyModel.KeyType.CRYPTO_ASK,
                    param.getAuthKeyId(), param.getKeyData()
            );
            return model;
        } catch (CryptoException e) {
            // Both failure kinds collapse to null, so callers cannot tell a crypto error from a
            // bad key.
            return null;
        } catch (InvalidKeyException e) {
            return null;
        } finally {
            if (keyManager != null) {
                keyManager.dispose();
            }
        }
    }

    @Override
    public KeyResult generateAuthKey(String authKeyName) {
        if (ByteUtils.isEmpty(authKeyName)) {
            Logger.e("KeymasterLegacyImpl", "auth key name is null or nil. abort.");
            return new KeyResult(1, "no authKeyName");
        }

        if (isSupported()) {
            // An auth key is only made once the app key exists, because getAuthKeyModel later
            // needs the app key to attest it.
            if (!hasAppKey()) {
                return new KeyResult(3, "app secure key not exist");
            }
            try {
                if (!hasAppKey()) {
                    return new KeyResult(3, "app secure key not exist");
                }

                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);

                KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");

                try {
                    // The spec binds the key to the alias authKeyName for signing only, with a
                    // 2048-bit modulus and public exponent F4 (65537), SHA-256 digest and PKCS#1
                    // padding, matching the SHA256withRSA algorithm used in getSignature;
                    // requiring user authentication means the private key cannot sign until the
                    // user has authenticated, which is why sessions go through authenticate.
                    AlgorithmParameterSpec spec = new KeyGenParameterSpec.Builder(
                            authKeyName, KeyProperties.PURPOSE_SIGN)
                            .setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4))
                            .setDigests(new String[]{KeyProperties.DIGEST_SHA256})
                            .setUserAuthenticationRequired(true)
                            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                            .build();
                    kpg.initialize(spec);
                    long t = System.nanoTime();
                    kpg.generateKeyPair();

                    // The elapsed time is measured from t, taken just before generateKeyPair, so
                    // it covers key generation alone.
                    Logger.i("KeymasterLegacyImpl", "generate successfully, cost: %d ms", ByteUtils.elapsedMillis(t));
                    return new KeyResult(0);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.e("KeymasterLegacyImpl", "cause exception. maybe reflection exception: " + e.toString());
                    return new KeyResult(5, e.toString());
                }
            } catch (Exception e) {
                Logger.e("KeymasterLegacyImpl", ErrorCallbacks.appendException(e, ErrorCallbacks.newStringBuilder("generate auth key failed: ")));
                return new KeyResult(5, e.toString());
            }

        } else {
            Logger.e("KeymasterLegacyImpl", "not support telteno");
            return new KeyResult(2);
        }
    }

    @Override
    public KeyResult removeAuthKey(String authKeyName, boolean autoAsk) {
        if (ByteUtils.isEmpty(authKeyName)) {
            Logger.e("KeymasterLegacyImpl", "auth key name is null or nil. abort.");
            return new KeyResult(1, "no authKeyName");
        }

        Logger.i("KeymasterLegacyImpl", "start remove key: " + authKeyName);

        if (isSupported()) {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                // The auth key entry is removed first, so a failure in the app key step that
                // follows still leaves it deleted.
                keyStore.deleteEntry(authKeyName);
                // When autoAsk is true, the app key is deleted too, and only if it exists.
                if (autoAsk) {
                    Logger.i("KeymasterLegacyImpl", "auto delete ask");
                    if (hasAppKey()) {
                        deleteAppKey();
                    }
                }
                // Success is reported whether or not the app key step ran.
                return new KeyResult(0);
            } catch (Exception e) {
                Logger.e("KeymasterLegacyImpl", ErrorCallbacks.appendException(e, ErrorCallbacks.newStringBuilder("removeAuthKey ")));
                return new KeyResult(6, e.toString());
            }
        } else {
            Logger.e("KeymasterLegacyImpl", "not support telteno");
            return new KeyResult(2);
        }
    }

    @Override
    public boolean hasAuthKey(String authKeyName) {
        if (ByteUtils.isEmpty(authKeyName)) {
            Logger.e("KeymasterLegacyImpl", "authkey name not correct");
            return false;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Presence is judged by a certificate under the alias; any keystore error counts as
            // absent.
            return keyStore.getCertificate(authKeyName) != null;
        } catch (Exception e) {
            Logger.e("KeymasterLegacyImpl", ErrorCallbacks.appendException(e, ErrorCallbacks.newStringBuilder("hasAppGlobalSecureKey exception: ")));
            return false;
        }
    }

    @Override
    public boolean isAuthKeyValid(String authKeyName, boolean autoDelIfNotValid) {
        Logger.i("KeymasterLegacyImpl", String.format("checking key valid: auth key name: %s, autoDelIfNotValid: %b ", authKeyName, autoDelIfNotValid));

        if (ByteUtils.isEmpty(authKeyName)) {
            Logger.e("KeymasterLegacyImpl", "checking key valid: authkey name not correct");
            return false;
        }
        try {
            // getSignature loads the private key and initialises signing with it, so this both
            // checks that the entry exists and that the keystore still accepts the key; a missing
            // entry returns false without any deletion.
            if (getSignature(authKeyName) == null) {  // check key remove or not
                return false;
            }
            Logger.i("KeymasterLegacyImpl", "key valid");
        } catch (UnrecoverableEntryException | InvalidKeyException e) {
            Logger.e("KeymasterLegacyImpl", "key invalid.");
            if (autoDelIfNotValid) {
                removeAuthKey(authKeyName, false);
            }
            return false;
        } catch (Exception e) {
            Logger.e("KeymasterLegacyImpl", "occurs other exceptions: %s", e.toString());
            Logger.printErrStackTrace("KeymasterLegacyImpl", e, "occurs other exceptions");
            return false;
        } catch (java.lang.OutOfMemoryError e) {
            Logger.printErrStackTrace("KeymasterLegacyImpl", e, "out of memory when isAuthKeyValid!! maybe no attk inside");
            MemoryTrimmer.trim();
            return false;
        }
        return true;
    }

    @Override
    public AttestablePubKeyModel getAuthKeyModel(String authKeyName) {
        if (ByteUtils.isEmpty(authKeyName)) {
            Logger.e("KeymasterLegacyImpl", "auth key name is null or nil. abort.");
            return null;
        }
        if (isSupported()) {
            CryptoKeyOperation operation = null;
            try {

                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);

                // The first certificate in the chain holds the auth key's public key; an empty or
                // missing chain means no usable key.
                Certificate[] certs = ks.getCertificateChain(authKeyName);
                if (null == certs || certs.length == 0) {
                    Logger.e("KeymasterLegacyImpl", "certs is null or nil. abort");
                    return null;
                }

                PublicKey key = certs[0].getPublicKey();
                // The encoded public key is what the app key attests, so the attestation ties this
                // auth key to the app key.
                byte[] pubKey = key.getEncoded();

                operation = new CryptoKeyOperation(Core.serviceProviderId);
                byte[] authKeyData = operation.attest(AppConfig.getInstance().appKeyName, null, pubKey);
                if (ByteUtils.isEmpty(authKeyData)) {
                    Logger.e("KeymasterLegacyImpl", "auth key data is null or nil. abort");
                    return null;
                }
                // The attestation is Base64-encoded with DEFAULT flags, which insert line breaks,
                // unlike the NO_WRAP encoding used for the signature in getSignatureResult.
                AttestablePubKeyModel model = new KeymasterLegacyPubKeyModel(authKeyName, AttestablePubKeyModel.KeyType.KM,
                        AppConfig.getInstance().appKeyName, Base64.encodeToString(authKeyData, Base64.DEFAULT), (short) 0);
                return model;
            } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException |
                    InvalidKeyException | CryptoException e) {
                Logger.e("KeymasterLegacyImpl", "get auth key failed with " + e.getMessage());
                Logger.printErrStackTrace("KeymasterLegacyImpl", e, "error in get auth key model");
                // Listed checked exceptions end in null; the operation is still disposed in the
                // finally block.
                return null;
            } finally {
                if (operation != null) {
                    operation.dispose();
                }
            }

        } else {
            Logger.e("KeymasterLegacyImpl", "not support telteno AndroidKeyStore");
            return null;
        }
    }

    @Override
    @SuppressWarnings("all")
    public SignatureSession getSignatureSession(String authKeyName) {
        if (ByteUtils.isEmpty(authKeyName)) {
            Logger.e("KeymasterLegacyImpl", "auth key name is null or nil. abort.");
            return null;
        }
        if (isSupported()) {
            try {
                // The returned Signature is already initialised for signing but, since the key
                // needs user authentication, update and finish can only succeed after the
                // session's authenticate has run.
                Signature signature = getSignature(authKeyName);
                if (null == signature) {
                    Logger.e("KeymasterLegacyImpl", "failed to get authkey");
                    return null;
                } else {
                    SignatureWrapper signatureWrapper = new SignatureWrapper(signature, authKeyName);
                    return signatureWrapper;
                }
            } catch (UnrecoverableEntryException | InvalidKeyException e) {
                Logger.e("KeymasterLegacyImpl", "key invalid. Advice remove the key");
                return null;
            } catch (Exception e) {
                Logger.e("KeymasterLegacyImpl", ErrorCallbacks.appendException(e, ErrorCallbacks.newStringBuilder("exception when getSignatureResult: ")));
                Logger.printErrStackTrace("KeymasterLegacyImpl", e, "exception when getSignatureResult");
                return null;
            } catch (java.lang.OutOfMemoryError e) {
                Logger.printErrStackTrace("KeymasterLegacyImpl", e, "out of memory when getAuthInitAndSign!! maybe no attk inside");
                MemoryTrimmer.trim();
                return null;
            }
        } else {
            Logger.e("KeymasterLegacyImpl", "not support teltenoAndroidKeyStore");
            return null;
        }
    }

    @Override
    public ISignatureResult getSignatureResult(SignatureSession s) {
        byte[] result = null;
        try {
            // finish signs everything passed to update and returns the length prefix, payload and
            // signature in one array.
            result = s.finish();
        } catch (SignatureException e) {
            Logger.e("KeymasterLegacyImpl", ErrorCallbacks.newStringBuilder("finalSignature failed with ").append(e.getMessage()).toString());
            return null;
        }
        if (ByteUtils.isEmpty(result)) {
            Logger.e("KeymasterLegacyImpl", "origin is null or nil. abort");
            return null;
        }

        // first get length of real data
        if (result.length < PREFIX_LENGTH) {
            Logger.e("KeymasterLegacyImpl", "length too short for prefix");
            return null;
        }

        // This parses the layout built by SignatureWrapper.finish: the length prefix
        // first, then the payload, and anything after the payload is the signature.
        int dataLen = 0;
        byte[] lenBuffer = new byte[4];
        System.arraycopy(result, 0, lenBuffer, 0, 4);
        dataLen = ByteUtils.readIntLittleEndian(lenBuffer);

        // For example, a 3-byte payload "abc" signed with a 2048-bit key gives 4 + 3 + 256 = 263
        // bytes; the prefix reads 3, so at least 7 bytes are needed here.
        if (result.length < PREFIX_LENGTH + dataLen) {
            Logger.e("KeymasterLegacyImpl", "length too short for data");
            return null;
        }

        byte[] data = new byte[dataLen];
        // In that example the payload is copied from bytes 4 to 6.
        System.arraycopy(result, PREFIX_LENGTH, data, 0, dataLen);

        // When nothing follows the payload, signature stays null and the result carries only the
        // payload.
        boolean hasSignature = (result.length > PREFIX_LENGTH + dataLen);
        String sign = null;
        if (hasSignature) {
            // In the same example the signature runs from byte 7 to the end, 263 - 4 - 3 = 256
            // bytes, which NO_WRAP encodes to 344 Base64 characters.
            int realSignLen = result.length - PREFIX_LENGTH - dataLen;
            byte[] signBytes = new byte[realSignLen];
            System.arraycopy(result, PREFIX_LENGTH + dataLen, signBytes, 0, realSignLen);
            sign = Base64.encodeToString(signBytes, Base64.NO_WRAP);
        }
        // The key name comes from the session, so the public key model below belongs to the key
        // that signed.
        SignatureResultImpl sr = new SignatureResultImpl(s.getKeyName());
        // The payload bytes are decoded with the platform default charset, which is UTF-8 on
        // Android.
        sr.payload = new String(data);
        // getAuthKeyModel builds only KeymasterLegacyPubKeyModel instances or returns null, so the
        // cast holds; it runs a fresh attestation on each call, and if that fails the result is
        // still returned with a null model.
        sr.pubKeyModel = (KeymasterLegacyPubKeyModel) getAuthKeyModel(s.getKeyName());
        sr.signature = sign;
        return sr;
    }

    /**
     * Returns a SHA256withRSA Signature initialised with the auth key's private key, null for an
     * empty name or missing entry, and throws on keystore or key errors so callers can treat an
     * unusable key apart from other failures.
     */
    public final Signature getSignature(String authKeyName) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableEntryException, InvalidKeyException {
        if (ByteUtils.isEmpty(authKeyName)) {
            Logger.e("KeymasterLegacyImpl", "auth key name is null or nil. abort.");
            return null;
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // A missing alias yields a null entry, handled below; the entry is read without a
        // protection parameter.
        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(authKeyName, null);
        if (entry != null) {
            PrivateKey privateKey = entry.getPrivateKey();
            // initSign is where the keystore rejects a key that can no longer be used, raising
            // InvalidKeyException.
            signature.initSign(privateKey);
            return signature;
        } else {
            Logger.e("KeymasterLegacyImpl", "entry not exists");
            return null;
        }
    }

    // size of the length prefix in front of the signed payload
    public static int PREFIX_LENGTH = 4;

    /**
     * Wraps an initialised Signature and keeps a copy of every byte passed to update, so finish
     * can return the signed payload together with its signature.
     */
    public static class SignatureWrapper implements SignatureSession {

        public Signature signature;
        public ByteArrayOutputStream buffer;
        public String keyName;

        public SignatureWrapper(Signature signature, String keyName) {
            this.signature = signature;
            this.keyName = keyName;
            this.buffer = new ByteArrayOutputStream();
        }

        @Override
        public void update(byte[] data) throws SignatureException {
            try {
                signature.update(data);
                // Signature offers no way to read back what it was fed, so the same bytes go into
                // the buffer; update order therefore fixes both the signed data and the payload.
                buffer.write(data);
            } catch (IOException e) {
                // OutputStream.write declares IOException, so this branch exists to turn it into
                // the SignatureException that update declares.
                throw new SignatureException("Api28SignatureWrapper failed to update signature");
            }
        }

        @Override
        public byte[] finish() throws SignatureException {
            byte[] payload = buffer.toByteArray();
            // sign produces the signature over all updated bytes and resets the Signature, so
            // finish is meant to be called once per session.
            byte[] sign = signature.sign();

            // The array holds, in order, the four-byte length prefix, the payload and the
            // signature; getSignatureResult depends on this order.
            byte[] result = new byte[PREFIX_LENGTH + sign.length + payload.length];
            // The length is written with ByteUtils.writeIntLittleEndian and read back in getSignatureResult with
            // ByteUtils.readIntLittleEndian. Both sides must agree on byte order.
            ByteUtils.writeIntLittleEndian(payload.length, result, 0);
            System.arraycopy(payload, 0, result, PREFIX_LENGTH, payload.length);
            // The signature goes after the payload, so its length is whatever remains past the
            // prefix and payload.
            System.arraycopy(sign, 0, result, PREFIX_LENGTH + payload.length, sign.length);
            return result;
        }

        @Override
        public void authenticate(SignatureExecutor executor, CancellationSignal signal, AuthenticatorCompat.AuthCallback callback) {
            // The initialised Signature is handed to the executor so that user authentication can
            // unlock it before update and finish are called.
            executor.authenticate(
                    new SignatureExecutor.SignatureAdapter(signature),
                    0,
                    signal,
                    callback,
                    null
            );
        }

        @Override
        public String getKeyName() {
            return keyName;
        }
    }


    /**
     * Plain holder filled field by field in getSignatureResult; signature may be null when no
     * bytes follow the payload, and pubKeyModel may be null when attestation fails.
     */
    public static class SignatureResultImpl implements ISignatureResult {
        public String keyName;
        public String payload;
        public KeymasterLegacyPubKeyModel pubKeyModel;
        public String signature;
        public Keymaster3Provider.AttestationResult.SigningParameters signingParameters;

        public SignatureResultImpl(String keyName) {
            this.keyName = keyName;
            // Signing parameters start as a default instance and are not changed anywhere in this
            // class.
            signingParameters = new Keymaster3Provider.AttestationResult.SigningParameters();
        }

        @Override
        public String getSigningKeyName() {
            return keyName;
        }

        @Override
        public ISigningParameters getSigningParameters() {
            return signingParameters;
        }

        @Override
        public String getData() {
            return payload;
        }

        @Override
        public String getSignature() {
            return signature;
        }

        @Override
        public SignatureType getSignatureType() {
            // Every result from this class reports the KM signature type, matching the KM key type
            // of its public key model.
            return SignatureType.KM;
        }

        @Override
        public AttestablePubKeyModel getAttestablePubKeyModel() {
            return pubKeyModel;
        }
    }
}

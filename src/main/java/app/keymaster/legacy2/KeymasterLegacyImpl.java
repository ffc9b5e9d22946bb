/*
 * Manages two kinds of signing keys: an app secure key ("ask") held through CryptoKeyManager, and
 * named 2048-bit RSA auth keys in AndroidKeyStore. The ask must exist before an auth key can be
 * created. An auth key's public key is then attested with the ask through CryptoKeyOperation and
 * wrapped in a model for the caller. Signing uses the auth key's private key with SHA256withRSA.
 * The class keeps no instance state. Each manager or operation is created and disposed inside the
 * call that uses it, and failures are logged and returned as false or null.
 */
package app.keymaster.legacy2;

import app.keymaster.legacy.KeymasterLegacyImpl.SignatureResultImpl;

import app.util.ErrorCallbacks;
import app.telteno.ByteUtils;
import app.auth.common.util.log.Logger;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.fennetix.common.Core;
import com.fennetix.common.utils.JsonUtils;
import com.fennetix.crypto.CryptoException;
import com.fennetix.crypto.CryptoKeyExportationParam;
import com.fennetix.crypto.CryptoKeyManager;
import com.fennetix.crypto.CryptoKeyOperation;
import com.fennetix.crypto.params.KeyType;
import com.fennetix.crypto.params.OperationPurpose;
import com.fennetix.uauth.model.AttestablePubKeyModel;
import com.fennetix.uauth.model.BindingParameters;
import com.fennetix.uauth.model.CryptoPubKeyModel;
import com.fennetix.uauth.model.ISignatureResult;
import com.fennetix.uauth.model.KeymasterLegacyPubKeyModel;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.RSAKeyGenParameterSpec;

/**
 * Calls on one instance share nothing but the two key stores, so the order that matters is
 * ensureAskKey, then createAuthKey, then getAuthPubKey or signWithAuthKey.
 */
public class KeymasterLegacyImpl implements SeamlessKeyOps {

    /**
     * Tag used for every log line written by this class.
     */
    private static final String TAG = "SeamlessKeymasterLegacyImpl";

    /**
     * Below API 23 the KeyGenParameterSpec builder used by createAuthKey does not exist, so the
     * auth-key methods that check this stop early.
     */
    public boolean isApiLevelSupported() {
        if (Build.VERSION.SDK_INT < 23) {
            return false;
        }
        return true;
    }

    @Override
    public boolean ensureAskKey() {
        CryptoKeyManager keyManager = null;
        try {
            keyManager = new CryptoKeyManager(Core.serviceProviderId);
            String alias = ByteUtils.sha256Base64(SeamlessKeyOps.askKeyName.getBytes());
            if (alias == null) {
                return false;
            }
            int err = keyManager.generateKey(KeyType.RSA_PRIVATE, 2048, OperationPurpose.KEY_PURPOSE_SIGN,
                    alias, null, SeamlessKeyOps.askKeyName, null, null);
            // 0 means the key was generated
            return err == 0;
        } catch (CryptoException e) {
            Logger.e(TAG, e.getMessage());
        } finally {
            if (keyManager != null) {
                // The finally block releases the manager on success, on the early return and on
                // exception alike.
                keyManager.dispose();
            }
        }
        return false;
    }

    /**
     * A CryptoException is logged and reported as false, so callers cannot tell a missing ask from
     * a lookup failure.
     */
    public boolean hasAskKey() {
        CryptoKeyManager keyManager = null;
        try {
            keyManager = new CryptoKeyManager(Core.serviceProviderId);
            return keyManager.haskey(SeamlessKeyOps.askKeyName);
        } catch (CryptoException e) {
            Logger.e(TAG, e.getMessage());
        } finally {
            if (keyManager != null) {
                keyManager.dispose();
            }
        }
        return false;
    }

    @Override
    public AttestablePubKeyModel getAskPubKey() {
        CryptoKeyManager keyManager = null;
        try {
            keyManager = new CryptoKeyManager(Core.serviceProviderId);
            String alias = ByteUtils.sha256Base64(SeamlessKeyOps.askKeyName.getBytes());
            if (alias == null) {
                return null;
            }
            CryptoKeyExportationParam exportationParam = keyManager.exportKey(KeyType.RSA_PUBLIC, alias, SeamlessKeyOps.askKeyName, null);
            if (exportationParam == null) {
                return null;
            }

            AttestablePubKeyModel model = new CryptoPubKeyModel(SeamlessKeyOps.askKeyName,
                    AttestablePubKeyModel.KeyType.CRYPTO_ASK, exportationParam.getAuthKeyId(), exportationParam.getKeyData());

            return model;
        } catch (CryptoException|InvalidKeyException e) {
            // export failed, no public key to return
            Logger.e(TAG, ErrorCallbacks.appendException(e, ErrorCallbacks.newStringBuilder("export ask public key failed: ")));
        } finally {
            if (keyManager != null) {
                keyManager.dispose();
            }
        }
        return null;
    }

    @Override
    public boolean createAuthKey(String name) {
        if (ByteUtils.isNullOrEmpty(name)) {
            Logger.e(TAG, "auth key name is null or nil. abort.");
            return false;
        }

        if (!isApiLevelSupported()) {
            Logger.e(TAG, "not support telteno");
            return false;
        }

        if (!hasAskKey()) {
            Logger.e(TAG, "app secure key not exist");
            return false;
        }

        try {
            if (!hasAskKey()) {
                Logger.e(TAG, "app secure key not exist");
                return false;
            }

            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // An AndroidKeyStore instance must be loaded, with a null parameter, before it can be
            // used.
            keyStore.load(null);
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");

            try {
                // The spec fixes the key to signing only, 2048 bits with public exponent F4
                // (65537), SHA-256 digest, PKCS#1 v1.5 padding and no user authentication,
                // matching the SHA256withRSA signer below.
                keyPairGenerator.initialize(new KeyGenParameterSpec.Builder(name,
                        KeyProperties.PURPOSE_SIGN).setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4)).setDigests(new String[]{KeyProperties.DIGEST_SHA256}).setUserAuthenticationRequired(false).setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1).build());

                long startTime = System.nanoTime();
                keyPairGenerator.generateKeyPair();
                long duration = ByteUtils.elapsedMillis(startTime);
                Logger.i(TAG, "generate successfully, cost: %d ms", duration);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e(TAG, "cause exception. maybe reflection exception: " + e.toString());
                return false;
            }
        } catch (Exception e) {
            Logger.e(TAG, ErrorCallbacks.appendException(e, ErrorCallbacks.newStringBuilder("generate auth key failed: ")));
        }

        return false;
    }

    @Override
    public boolean deleteAuthKey(String name, boolean deleteAsk) {
        if (ByteUtils.isNullOrEmpty(name)) {
            Logger.e(TAG, "auth key name is null or nil. abort.");
            return false;
        }

        Logger.i(TAG, "start remove key: " + name);

        if (!isApiLevelSupported()) {
            Logger.e(TAG, "not support telteno");
            return false;
        }

        try {
            final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry(name);
            if (deleteAsk) {
                Logger.i(TAG, "auto delete ask");
                if (hasAskKey()) {
                    CryptoKeyManager keyManager = null;
                    try {
                        keyManager = new CryptoKeyManager(Core.serviceProviderId);
                        // A failure to delete the ask is only logged. The method still returns
                        // true because the auth key entry was already removed.
                        keyManager.deleteKey(SeamlessKeyOps.askKeyName);
                    } catch (CryptoException e) {
                        Logger.e(TAG, e.getMessage());
                    } finally {
                        if (keyManager != null) {
                            keyManager.dispose();
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            Logger.e(TAG, ErrorCallbacks.appendException(e, ErrorCallbacks.newStringBuilder("removeAuthKey ")));
        }
        return false;
    }

    @Override
    public boolean hasKey(String name) {
        if (ByteUtils.isNullOrEmpty(name)) {
            Logger.e(TAG, "authkey name not correct");
            return false;
        }

        try {
            final KeyStore instance = KeyStore.getInstance("AndroidKeyStore");

            instance.load(null);

            return instance.getCertificate(name) != null;
        } catch (Exception e) {
            Logger.e(TAG, ErrorCallbacks.appendException(e, ErrorCallbacks.newStringBuilder("hasAppGlobalSecureKey exception: ")));
            return false;
        }
    }

    @Override
    public AttestablePubKeyModel getAuthPubKey(String name) {

        if (ByteUtils.isNullOrEmpty(name)) {
            Logger.e(TAG, "auth key name is null or nil. abort.");
            return null;
        }

        if (!isApiLevelSupported()) {
            Logger.e(TAG, "not support telteno AndroidKeyStore");
            return null;
        }

        CryptoKeyOperation operation = null;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Certificate[] certs = keyStore.getCertificateChain(name);

            if (certs != null && certs.length != 0) {
                Certificate cert = certs[0];
                // getEncoded gives the public key in its standard encoded form, and the ask
                // attests those exact bytes.
                byte[] data = cert.getPublicKey().getEncoded();

                operation = new CryptoKeyOperation(Core.serviceProviderId);

                AttestablePubKeyModel model= null;
                // The ask is referenced here by askKeyName, the same name passed as the label when
                // the ask was generated.
                byte[] authKeyData = operation.attest(SeamlessKeyOps.askKeyName, null, data);
                if (ByteUtils.isEmpty(authKeyData)) {
                    Logger.e(TAG, "auth key data is null or nil. abort");
                } else {
                    // The attestation is Base64-encoded with DEFAULT flags, which include line
                    // breaks. The model records the auth key name, KM type, the ask name and a
                    // short value of 0.
                    model = new KeymasterLegacyPubKeyModel(name, AttestablePubKeyModel.KeyType.KM, SeamlessKeyOps.askKeyName, Base64.encodeToString(authKeyData, Base64.DEFAULT), (short) 0);
                }
                // The model is null when attestation returned no bytes, so the caller receives
                // null in that case too.
                return model;
            }

            // Reached when the alias has no certificate chain, for example when no auth key was
            // created under that name.
            Logger.e(TAG, "certs is null or nil. abort");

        } catch (KeyStoreException|IOException|NoSuchAlgorithmException
                |CertificateException|InvalidKeyException|CryptoException e) {

            Logger.e(TAG, "get auth key failed with " + e.getMessage());
            Logger.printErrStackTrace(TAG, e, "error in get auth key model");
        } finally {
            if (operation != null) {
                operation.dispose();

            }
        }

        return null;
    }

    @Override
    public ISignatureResult signWithAuthKey(String alias, boolean raw, byte[] payload) {
        try {
            Signature signature = null;
            if (ByteUtils.isNullOrEmpty(alias)) {
                Logger.e(TAG, "auth key name is null or nil. abort.");
            }else{
                // SHA256withRSA matches the SHA-256 digest and PKCS#1 padding that createAuthKey
                // allows for the key.
                signature = Signature.getInstance("SHA256withRSA");
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
                if (privateKeyEntry != null) {
                    signature.initSign(privateKeyEntry.getPrivateKey());
                }else{
                    Logger.e(TAG, "entry not exists");
                    signature = null;
                }
            }
            if (signature == null) {
                Logger.e(TAG, "init signature failed");
                return null;
            }

            // With raw, payload must be Base64 of a JSON subject; only its Base64-decoded nonce
            // is signed, while the result still carries the whole original payload string.
            byte[] toSign = payload;
            if (raw) {
                // The payload bytes are read as Base64 text, decoded and parsed as a Subject, and
                // its nonce is decoded from Base64 again. So a payload of Base64 text wrapping a
                // JSON Subject whose nonce is Base64 leads to signing just the decoded nonce
                // bytes.
                String json = new String(Base64.decode(new String(payload), Base64.DEFAULT));
                BindingParameters.Subject subject = JsonUtils.gson.fromJson(json, BindingParameters.Subject.class);
                toSign = Base64.decode(subject.getNonce(), Base64.DEFAULT);
            }
            signature.update(toSign);
            // sign also resets the Signature object, though each call creates a fresh one anyway.
            byte[] sig = signature.sign();
            SignatureResultImpl sigResult = new SignatureResultImpl(alias);
            // The payload is stored exactly as received, even when raw was set and only the nonce
            // was signed, so a verifier must repeat the same decoding.
            sigResult.payload = new String(payload);
            // The signature is returned in Base64 with DEFAULT flags, the same encoding used for
            // the attestation above.
            sigResult.signature = Base64.encodeToString(sig, Base64.DEFAULT);
            return sigResult;
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
            return null;
        }
    }
}

/*
 * Manages seamless-auth keys and signatures through the crypto key service: one ask key per app
 * uid, named by askKeyName, and any number of named auth keys. Every method opens its own
 * CryptoKeyManager or CryptoKeyOperation for Core.serviceProviderId and disposes it in a finally
 * block, so no state is kept between calls. Key fingerprints are derived from the key name, and
 * auth keys are generated with the ask key's name as their last generation argument. Failures come
 * back as false or null; the one exception to that is a malformed payload in raw signing.
 */
package app.keymaster.legacy2;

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

import java.security.MessageDigest;

import app.telteno.ByteUtils;
import app.auth.common.util.log.Logger;
import app.auth.attest.CryptoSignatureResult;

public class SeamlessCryptoImpl implements SeamlessKeyOps {

    /**
     * 确保AskKey存在
     *
     * @return 创建/获取失败都会返回false
     */
    @Override
    public boolean ensureAskKey() {
        // 创建ask
        // create crypto_setup
        CryptoKeyManager cryptoKeyManager = null;
        try {
            cryptoKeyManager = new CryptoKeyManager(Core.serviceProviderId);
            // The fingerprint is the SHA-256 of the name's bytes in the platform default charset,
            // Base64-encoded; getAskPubKey, createAuthKey and getAuthPubKey repeat the same
            // derivation, so the value given at generation matches the one later given to
            // exportKey.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(askKeyName.getBytes());
            String keyFingerPrint = Base64.encodeToString(digest.digest(), Base64.DEFAULT);
            // before ask key generating, check key's existence first
            if (!cryptoKeyManager.haskey(askKeyName)) {
                // if not existed, generate it
                cryptoKeyManager.generateKey(KeyType.RSA_PRIVATE,
                        2048,
                        OperationPurpose.KEY_PURPOSE_SIGN,
                        keyFingerPrint,
                        null,
                        askKeyName,
                        null,
                        null);
            }
            // True both when the key already existed and when it was just generated, so repeated
            // calls do not regenerate it.
            return true;
        } catch (Exception e) {
            // Any exception, including a missing SHA-256 provider or a manager that cannot be
            // built, turns into false.
            return false;
        } finally {
            if (cryptoKeyManager != null) {
                cryptoKeyManager.dispose();
            }
        }
    }

    @Override
    public AttestablePubKeyModel getAskPubKey() {
        // Only exports the key; unlike getAuthPubKey it never generates one, so ensureAskKey is
        // expected to have run first.
        CryptoKeyManager manager = null;
        try {
            manager = new CryptoKeyManager(Core.serviceProviderId);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(askKeyName.getBytes());
            String keyFingerPrint = Base64.encodeToString(digest.digest(), Base64.DEFAULT);

            // get ask pub key
            CryptoKeyExportationParam askKeyParam = manager.exportKey(KeyType.RSA_PUBLIC,
                    keyFingerPrint,
                    askKeyName,
                    null);
            // The model carries the exported key id and key data under the CRYPTO_ASK type.
            return new CryptoPubKeyModel(
                    askKeyName, AttestablePubKeyModel.KeyType.CRYPTO_ASK,
                    askKeyParam.getAuthKeyId(), askKeyParam.getKeyData());
        } catch (Exception e) {
            return null;
        } finally {
            if (manager != null) {
                manager.dispose();
            }
        }
    }

    @Override
    public boolean createAuthKey(String name) {
        // 创建AuthKey
        CryptoKeyManager cryptoKeyManager = null;
        try {
            // create crypto_setup
            cryptoKeyManager = new CryptoKeyManager(Core.serviceProviderId);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(name.getBytes());
            String keyFingerPrint = Base64.encodeToString(digest.digest(), Base64.DEFAULT);
            // before auth key generating, check key's existence first
            if (!cryptoKeyManager.haskey(name)) {
                // if not existed, generate it
                cryptoKeyManager.generateKey(KeyType.RSA_PRIVATE,
                        2048,
                        OperationPurpose.KEY_PURPOSE_SIGN,
                        keyFingerPrint,
                        null,
                        name,
                        null,
                        askKeyName);
            }
            // Reaching here means the key existed or was generated with askKeyName as its final
            // argument, where ensureAskKey passes null in that position.
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (cryptoKeyManager != null) {
                cryptoKeyManager.dispose();
            }
        }
    }

    @Override
    public boolean deleteAuthKey(String name, boolean deleteAsk) {
        // 删除AuthKey和AskKey
        CryptoKeyManager cryptoKeyManager = null;
        try {
            cryptoKeyManager = new CryptoKeyManager(Core.serviceProviderId);
            // The ask key is deleted first and its result is ignored; only the auth key's
            // deleteKey returning 0 makes the method true, so a failed ask deletion can still
            // report success.
            if (deleteAsk){
                // 删除AskKey
                cryptoKeyManager.deleteKey(askKeyName);
            }
            // 删除AuthKey
            return cryptoKeyManager.deleteKey(name) == 0;
        } catch (CryptoException e) {
            // Only CryptoException is caught here, unlike the key-creating methods, which catch
            // every Exception.
            return false;
        } finally {
            if (cryptoKeyManager != null) {
                cryptoKeyManager.dispose();
            }
        }
    }

    /**************** authkey things *******************/
    @Override
    public AttestablePubKeyModel getAuthPubKey(String name) {
        // create crypto_setup
        CryptoKeyManager cryptoKeyManager = null;
        // Generates the auth key when it is absent, exactly as createAuthKey does, so fetching the
        // public key of a new name also creates that key.
        try {
            cryptoKeyManager = new CryptoKeyManager(Core.serviceProviderId);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(name.getBytes());
            String keyFingerPrint = Base64.encodeToString(digest.digest(), Base64.DEFAULT);
            // should check existence first
            if (!cryptoKeyManager.haskey(name)) {
                // if not existed, generate it
                cryptoKeyManager.generateKey(KeyType.RSA_PRIVATE,
                        2048,
                        OperationPurpose.KEY_PURPOSE_SIGN,
                        keyFingerPrint,
                        null,
                        name,
                        null,
                        askKeyName);
            }

            // get auth pub key
            CryptoKeyExportationParam authKeyParam = cryptoKeyManager.exportKey(KeyType.RSA_PUBLIC,
                    keyFingerPrint,
                    name,
                    null);
            // Same shape as the ask key's model, but typed CRYPTO_AUTHK.
            return new CryptoPubKeyModel(
                    name, AttestablePubKeyModel.KeyType.CRYPTO_AUTHK,
                    authKeyParam.getAuthKeyId(), authKeyParam.getKeyData());
        } catch (Exception e) {
            return null;
        } finally {
            if (cryptoKeyManager != null) {
                cryptoKeyManager.dispose();
            }
        }
    }

    @Override
    public boolean hasKey(String name) {
        CryptoKeyManager cryptoKeyManager = null;
        try {
            cryptoKeyManager = new CryptoKeyManager(Core.serviceProviderId);
            // A manager that fails to construct is reported as a missing key.
            return cryptoKeyManager.haskey(name);
        } catch (CryptoException e) {
            return false;
        } finally {
            if (cryptoKeyManager != null) {
                cryptoKeyManager.dispose();
            }
        }
    }

    @Override
    public ISignatureResult signWithAuthKey(String authKeyName, boolean raw, byte[] tobeSignedData) {
        // A name that ByteUtils.isEmpty reports as empty is logged and rejected before any service
        // is opened.
        if (ByteUtils.isEmpty(authKeyName)) {
            Logger.e("SeamlessCryptoImpl", "checking key valid: authkey name not correct");
            return null;
        }
        byte[] toSign = null;
        if (raw) {
            // In raw mode the data is Base64 text of a Subject JSON, and only its
            // Base64-decoded nonce is attested; parse errors here are not caught.
            String challenge = new String(tobeSignedData);
            // decode the base64 data to the subject json
            String str = new String(Base64.decode(challenge, Base64.DEFAULT));
            BindingParameters.Subject subject = JsonUtils.gson.fromJson(str, BindingParameters.Subject.class);
            // The nonce inside the Subject is itself Base64 text, so this second decode yields the
            // raw bytes that get attested.
            toSign = Base64.decode(subject.getNonce(), Base64.DEFAULT);
        } else {
            toSign = tobeSignedData;
        }
        CryptoKeyOperation op = null;
        try {
            op = new CryptoKeyOperation(Core.serviceProviderId);
            // attest takes the key name, a null second argument and the bytes chosen above, whole
            // input or nonce.
            byte[] sig = op.attest(authKeyName, null, toSign);
            CryptoSignatureResult result = new CryptoSignatureResult(authKeyName);
            // Holds the original input text, not the decoded nonce, even in raw mode.
            result.data = new String(tobeSignedData);
            // The signature bytes are returned as Base64 text alongside the original data.
            result.signature = Base64.encodeToString(sig, Base64.DEFAULT);
            return result;
        } catch (CryptoException e) {
            Logger.e("SeamlessCryptoImpl", "sign with auth key failed " + e.getMessage());
            // Only crypto failures end here with null; a raw-mode decoding or parsing failure
            // above is thrown to the caller instead.
            return null;
        } finally {
            if (op != null) {
                op.dispose();
            }
        }
    }
}

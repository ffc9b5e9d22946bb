/*
 * Implements a password-protected authenticator whose scene keys live in a key store, addressed by
 * aliases built from the process uid, the account and the scene. initBiometric or prepareBiometric
 * must run first, because they store the account and allowed scenes that every scene check and
 * alias depends on. bind, authenticate and changePassword only validate the scene and then hand a
 * password context to the state callback. When the UI reports the entered password, the context
 * starts an AsyncTask that does the key work off the main thread and reports through the result
 * callback. A password change runs in two stages: the old password exports a wrapped key, then the
 * new password imports it again.
 */
package app.auth.password;

import android.os.AsyncTask;
import android.os.Process;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.fennetix.common.Core;
import com.fennetix.common.utils.JsonUtils;
import com.fennetix.crypto.CryptoException;
import com.fennetix.crypto.CryptoKeyExportationParam;
import com.fennetix.crypto.CryptoKeyManager;
import com.fennetix.crypto.CryptoKeyOperation;
import com.fennetix.crypto.params.KeyType;
import com.fennetix.crypto.params.OperationPurpose;
import com.fennetix.uauth.UAuthApi.AuthenticatorType;
import com.fennetix.uauth.UAuthApi.IAuthenticatorStateCallback;
import com.fennetix.uauth.authenticator.IAuthenticatorCallback;
import com.fennetix.uauth.model.AttestablePubKeyModel;
import com.fennetix.uauth.model.AuthenticateParameters;
import com.fennetix.uauth.model.AuthenticateResult;
import com.fennetix.uauth.model.BindingParameters;
import com.fennetix.uauth.model.BindingResult;
import com.fennetix.uauth.model.CryptoPubKeyModel;
import com.fennetix.uauth.model.PasswordChangeResult;
import com.fennetix.uauth.model.UAuthDialogHelpCode;
import com.fennetix.uauth.model.UAuthErrCode;

import app.auth.attest.CryptoSignatureResult;

import app.util.ErrorCallbacks;
import app.telteno.ByteUtils;
import app.auth.common.util.log.Logger;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;

/**
 * Password based authenticator.
 */
public class LegacySecurePasswordAuthenticator implements Authenticator {

    private static final String TAG = "LegacySecurePasswordAuthenticator";
    /**
     * Set by initBiometric or prepareBiometric and used for every key alias; when it is null,
     * keyAlias leaves out the account segment.
     */
    public String account;
    /**
     * Null until init or prepare runs, and while it is null isSceneNotAllowed rejects every scene.
     */
    public int[] allowedScenes;

    /**
     * Gives each app uid, account and scene its own business key alias. For uid 10123, account
     * "acct1" and scene 3 the result is UAUTH_10123_acct1_PWD_AUTH_3; with a null account it is
     * UAUTH_10123_PWD_AUTH_3.
     */
    public static String keyAlias(String account, int scene) {
        StringBuilder sb = new StringBuilder();
        if (account == null) {
            sb.append("UAUTH_").append(Process.myUid()).append("_").append("PWD_AUTH").append("_").append(scene);
        } else {
            sb.append("UAUTH_").append(Process.myUid()).append("_").append(account).append("_").append("PWD_AUTH").append("_").append(scene);
        }
        return sb.toString();
    }

    /**
     * private key name for application key
     */
    public static String askKeyAlias() {
        // There is one alias per app uid, with no account or scene part, so every account and
        // scene shares one application key; for uid 10123 it is UAUTH_10123_PWD_ASK.
        StringBuilder sb = new StringBuilder();
        sb.append("UAUTH_").append(Process.myUid()).append("_").append("PWD_ASK");
        return sb.toString();
    }

    /**
     * Only stores the account and allowed scenes and reports success at once. prepareBiometric
     * does the same, and calling either again replaces the earlier values.
     */
    @Override
    public void initBiometric(String account, int[] allowedScenes, IAuthenticatorCallback<Boolean> callback) {
        this.account = account;
        this.allowedScenes = allowedScenes;
        callback.onResult(true);
    }

    @Override
    public void prepareBiometric(String account, int[] allowedScenes, @NonNull IAuthenticatorCallback<Boolean> callback) {
        this.account = account;
        this.allowedScenes = allowedScenes;
        callback.onResult(true);
    }

    /**
     * Always fails with ERR_NOT_SUPPORTED; binding works only through the string-data bind.
     */
    @Override
    public void bindRaw(String account, byte[] data, Integer scene, IAuthenticatorCallback<BindingResult> callback, IAuthenticatorStateCallback stateCallback) {
        String message = "Password based authenticate signing under raw mode is not supported";
        ErrorCallbacks.notifyResult(UAuthErrCode.ERR_NOT_SUPPORTED, message, callback);
    }

    @Override
    public void bind(String account, String data, Integer scene, IAuthenticatorCallback<BindingResult> callback, IAuthenticatorStateCallback stateCallback) {
        // isSceneNotAllowed takes an int, so a null scene is unboxed and throws
        // NullPointerException before any callback is notified.
        if (isSceneNotAllowed(scene)) {
            String message = "scene is not valid";
            Logger.e(TAG, message);
            ErrorCallbacks.notifyResult(UAuthErrCode.ERR_INVALID_SCENE, message, callback);
            stateCallback.onPasswordAuthenticationError(UAuthErrCode.ERR_INVALID_SCENE, "");
        } else {
            BindingParameters.Subject subject = new BindingParameters.Subject(account, data, scene, AuthenticatorType.PASSWORD);
            // The subject JSON is UTF-8 encoded and then Base64-encoded with Base64.DEFAULT, which
            // wraps long output with line breaks; BindingTask later signs exactly this string.
            String subjectStr = Base64.encodeToString(JsonUtils.gson.toJson(subject, BindingParameters.Subject.class).getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
            if (subjectStr == null) {
                String errMessage = "build binding Subject failed";
                Logger.e(TAG, errMessage);
                ErrorCallbacks.notifyResult(UAuthErrCode.ERR_BAD_FORMAT, "Failed to convert binding subject into json", callback);
            }

            // Uses the account stored by init or prepare, not the account argument, so the alias
            // matches what isSceneBound checks.
            stateCallback.onStartPasswordBinding(new BindingContext(scene, this.account, subjectStr, callback, stateCallback));
        }
    }

    @Override
    public void authenticate(String account, Integer scene, IAuthenticatorCallback<AuthenticateResult> callback, IAuthenticatorStateCallback stateCallback) {
        // The two checks stay separate, so a disallowed scene reports ERR_INVALID_SCENE while an
        // allowed but unbound scene reports ERR_BIZ_KEY_NOT_EXIST.
        if (isSceneNotAllowed(scene)) {
            String message = "scene is not valid";
            Logger.e(TAG, message);
            callback.onResult(new AuthenticateResult(UAuthErrCode.ERR_INVALID_SCENE, message));
            stateCallback.onPasswordAuthenticationError(UAuthErrCode.ERR_INVALID_SCENE, "");
        } else if (!isSceneBound(scene)) {
            String message = "scene is not valid";
            Logger.e(TAG, message);
            callback.onResult(new AuthenticateResult(UAuthErrCode.ERR_BIZ_KEY_NOT_EXIST, "Haven't bound yet"));
            stateCallback.onPasswordAuthenticationError(UAuthErrCode.ERR_BIZ_KEY_NOT_EXIST, "");
        } else {
            AuthenticateParameters.Subject subject = new AuthenticateParameters.Subject(account, scene);
            // The signed subject carries the account argument, while the context gets the stored
            // account, which names the key.
            String subjectStr = Base64.encodeToString(JsonUtils.gson.toJson(subject, AuthenticateParameters.Subject.class).getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
            stateCallback.onStartPasswordAuthentication(new AuthenticateContext(scene, this.account, subjectStr, callback, stateCallback));
        }
    }

    /**
     * True only for an allowed scene whose key exists under the current account's alias. Any
     * CryptoException counts as not bound.
     */
    @Override
    public boolean isSceneBound(Integer scene) {
        if (isSceneNotAllowed(scene)) {
            return false;
        }
        // dispose runs in finally on every path, including when haskey throws.
        CryptoKeyManager cryptokeyManager = null;
        try {
            cryptokeyManager = new CryptoKeyManager(Core.serviceProviderId);
            return cryptokeyManager.haskey(keyAlias(account, scene));
        } catch (CryptoException e) {
            return false;
        } finally {
            if (cryptokeyManager != null) {
                cryptokeyManager.dispose();
            }
        }
    }

    @Override
    public boolean removeSceneKey(Integer scene) {
        // A scene outside allowedScenes is never deleted, even if a key exists under its alias.
        if (isSceneNotAllowed(scene)) {
            return false;
        }

        CryptoKeyManager cryptoKeyManager = null;
        try {
            cryptoKeyManager = new CryptoKeyManager(Core.serviceProviderId);
            // Counts as success only when deleteKey returns 0; any other return value or a
            // CryptoException gives false. It uses the stored account, so it targets the same
            // alias that isSceneBound checks.
            return cryptoKeyManager.deleteKey(keyAlias(this.account, scene)) == 0;
        } catch (CryptoException e) {
            return false;
        } finally {
            if (cryptoKeyManager != null) {
                cryptoKeyManager.dispose();
            }
        }
    }

    /**
     * Does nothing: account and allowedScenes keep their current values.
     */
    @Override
    public void reset() {

    }

    @Override
    public void cancel() {
        //NOOP
    }

    @Override
    public void changePassword(Integer scene, IAuthenticatorCallback<PasswordChangeResult> callback, IAuthenticatorStateCallback stateCallback) {
        // isSceneBound already rejects scenes that are not allowed, so both cases report 102
        // here.
        if (!isSceneBound(scene)) {
            String message = "scene is not valid";
            Logger.e(TAG, message);
            callback.onResult(new PasswordChangeResult(UAuthErrCode.ERR_BIZ_KEY_NOT_EXIST, "Haven't bound yet"));
            stateCallback.onPasswordAuthenticationError(UAuthErrCode.ERR_BIZ_KEY_NOT_EXIST, "");
        } else {
            // OldPasswordContext collects the old password and ExportWrapperKeyTask exports the
            // wrapped key. On success, ConfirmPasswordContext collects the new password for
            // ImportWrapperKeyTask.
            stateCallback.onPreparePasswordChange(new OldPasswordContext(scene, this.account, callback, stateCallback));
        }
    }

    /**
     * Does a linear scan of allowedScenes; a null or empty array rejects every scene, and
     * duplicates are harmless. With allowedScenes {1, 3}, scene 3 gives false and scene 2 gives
     * true.
     */
    public final boolean isSceneNotAllowed(int targetScene) {
        if (allowedScenes == null) {
            return true;
        }

        for (int scene : allowedScenes) {
            if (scene == targetScene) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs one authentication after the password is entered: it signs the subject with the scene
     * key, then exports that key's public half into the result. Each failure reports once through
     * callback and returns early, and onPostExecute still dismisses the hint on every path.
     */
    private static class SignAuthenticateTask extends AsyncTask<Void, Void, Void> {
        public String password;
        public String subject;
        public Integer scene;
        public String account;
        public IAuthenticatorCallback<AuthenticateResult> callback;
        public IAuthenticatorStateCallback stateCallback;

        /**
         * These are kept as fields only so the finally blocks can dispose them; each is created
         * fresh in doInBackground.
         */
        public CryptoKeyOperation mCryptoKeyOperation = null;
        public CryptoKeyManager mCryptoKeyManager = null;

        public SignAuthenticateTask(Integer scene, String account, String password, String subject, IAuthenticatorCallback<AuthenticateResult> callback, IAuthenticatorStateCallback stateCallback) {
            this.scene = scene;
            this.account = account;
            this.subject = subject;
            this.password = password;
            this.callback = callback;
            this.stateCallback = stateCallback;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the worker starts; onPostExecute replaces it with
            // DISMISS_HINT.
            stateCallback.onPasswordAuthenticationHelp(UAuthDialogHelpCode.PIN_AUTHENTICATING_HINT, "Authenticating...");
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            stateCallback.onPasswordAuthenticationHelp(UAuthDialogHelpCode.DISMISS_HINT, null);
        }

        @Override
        public Void doInBackground(Void... voids) {
            AuthenticateParameters signaturePublic = new AuthenticateParameters();
            try {
                mCryptoKeyOperation = new CryptoKeyOperation(Core.serviceProviderId);
                // The entered password goes to attest with the scene alias. Any CryptoException
                // here, whatever its cause, is reported as ERR_INVALID_PASSWORD on both callbacks.
                // subject.getBytes() uses the platform default charset, the same conversion
                // BindingTask uses when signing.
                byte[] sign = mCryptoKeyOperation.attest(keyAlias(account, scene), password, subject.getBytes());
                signaturePublic.setData(subject);
                signaturePublic.setSignature(Base64.encodeToString(sign, Base64.DEFAULT));
                signaturePublic.setSigningKeyName(keyAlias(account, scene));
                signaturePublic.setSigningParameters(null);
            } catch (CryptoException e) {
                callback.onResult(new AuthenticateResult(UAuthErrCode.ERR_INVALID_PASSWORD, e.getMessage()));
                stateCallback.onPasswordAuthenticationError(UAuthErrCode.ERR_INVALID_PASSWORD, "");
                return null;
            } finally {
                // The operation handle is disposed before the export step opens a key manager, so
                // this task never holds both at once.
                if ((mCryptoKeyOperation != null)) {
                    mCryptoKeyOperation.dispose();
                }
            }

            try {
                // This is the same name that buildBusinessKey computes from the alias bytes when
                // it generates and first exports the key.
                String encodedKeyName = ByteUtils.sha256Base64(keyAlias(account, scene).getBytes());
                mCryptoKeyManager = new CryptoKeyManager(Core.serviceProviderId);
                CryptoKeyExportationParam cryptoKeyExportationParam = mCryptoKeyManager.exportKey(KeyType.RSA_PUBLIC, encodedKeyName, keyAlias(account, scene), password);
                // Export failures report ERR_BAD_FORMAT only to the result callback; unlike the
                // attest failure, they send nothing to the state callback.
                if (cryptoKeyExportationParam == null) {
                    callback.onResult(new AuthenticateResult(UAuthErrCode.ERR_BAD_FORMAT, "Failed to export the public key"));
                    return null;
                }

                signaturePublic.setAttestablePubKeyModel(new CryptoPubKeyModel(keyAlias(account, scene), AttestablePubKeyModel.KeyType.CRYPTO_AUTHK, cryptoKeyExportationParam.getAuthKeyId(), cryptoKeyExportationParam.getKeyData()));
            } catch (CryptoException e) {
                callback.onResult(new AuthenticateResult(UAuthErrCode.ERR_BAD_FORMAT, e.getMessage()));
                return null;
            } catch (InvalidKeyException e) {
                callback.onResult(new AuthenticateResult(UAuthErrCode.ERR_UNKNOWN, "Build attestPubKeyModel failed"));
                return null;
            } finally {
                if (mCryptoKeyManager != null) {
                    mCryptoKeyManager.dispose();
                }
            }

            // Reached only when both steps succeed. The result then carries the Base64 subject,
            // its signature, the key alias and the public key model.
            AuthenticateResult result = new AuthenticateResult(signaturePublic);
            callback.onResult(result);
            return null;
        }
    }

    /**
     * authenticate hands this to the state callback, which answers through onPasswordEntered or
     * onPasswordError.
     */
    public static class AuthenticateContext implements IAuthenticatorStateCallback.PasswordContext {

        public String data;
        public Integer scene;
        public String account;
        public IAuthenticatorCallback<AuthenticateResult> callback;
        public IAuthenticatorStateCallback stateCallback;

        public AuthenticateContext(Integer scene, String account, String data, IAuthenticatorCallback<AuthenticateResult> callback, IAuthenticatorStateCallback stateCallback) {
            this.scene = scene;
            this.account = account;
            this.data = data;
            this.callback = callback;
            this.stateCallback = stateCallback;
        }

        @Override
        public void onPasswordEntered(String password) {
            // attest and exportKey receive the password in the same slot BindingTask used when the
            // key was created.
            new SignAuthenticateTask(scene, account, password, this.data, callback, stateCallback).execute();
        }

        /**
         * Every error code is reported as a user cancel, and the state callback is not notified.
         */
        @Override
        public void onPasswordError(int code) {
            String message = "User canceled";
            callback.onResult(new AuthenticateResult(UAuthErrCode.ERR_USER_CANCEL, message));
        }
    }

    /**
     * Creates or reuses the keys for a scene and signs the bind subject. The helpers need the
     * handle of their own step: keyManager for the key builders and keyOperation for signData.
     * Each handle is created at the start of its step and disposed in that step's finally, so the
     * helpers work only inside it.
     */
    private static class BindingTask extends AsyncTask<Void, Void, Void> {

        public String subject;
        public String password;
        public Integer scene;
        public String account;
        public IAuthenticatorCallback<BindingResult> callback;
        public IAuthenticatorStateCallback stateCallback;

        public CryptoKeyOperation keyOperation;
        public CryptoKeyManager keyManager;

        /**
         * The password reaches generateKey, exportKey and attest in the same argument slot that
         * SignAuthenticateTask uses.
         */
        public BindingTask(Integer scene, String account, String password, String subject, IAuthenticatorCallback<BindingResult> callback, IAuthenticatorStateCallback stateCallback) {
            this.scene = scene;
            this.account = account;
            this.password = password;
            this.subject = subject;
            this.callback = callback;
            this.stateCallback = stateCallback;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            stateCallback.onPasswordAuthenticationHelp(UAuthDialogHelpCode.PIN_BINDING_HINT, "Binding...");
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            stateCallback.onPasswordAuthenticationHelp(UAuthDialogHelpCode.DISMISS_HINT, null);
        }

        @Override
        public Void doInBackground(Void... voids) {
            BindingParameters bindingPublicInfo = new BindingParameters();
            try {
                keyManager = new CryptoKeyManager(Core.serviceProviderId);
                // The application key is built first, so its alias already exists when
                // buildBusinessKey names it during generation.
                bindingPublicInfo.setApplicationKey(buildApplicationKey());
                bindingPublicInfo.setBusinessKey(buildBusinessKey());
            } catch (CryptoException e) {
                // Only this crypto error code also raises ERR_MAC_INVALID on the state callback;
                // the result callback gets ERR_UNKNOWN in every case.
                if (e.getErrorCode().code == -53135) {
                    stateCallback.onPasswordAuthenticationError(UAuthErrCode.ERR_MAC_INVALID, null);
                }
                callback.onResult(new BindingResult(UAuthErrCode.ERR_UNKNOWN, e.getMessage()));
                return null;
            } catch (InvalidKeyException e) {
                callback.onResult(new BindingResult(UAuthErrCode.ERR_UNKNOWN, e.getMessage()));
                return null;
            } finally {
                if (keyManager != null) {
                    keyManager.dispose();
                }
            }

            try {
                keyOperation = new CryptoKeyOperation(Core.serviceProviderId);
                bindingPublicInfo.setSignatureResult(signData(subject.getBytes()));
                // Callbacks invoked in doInBackground run on the AsyncTask worker thread, not the
                // main thread. The success result is delivered here, and the final return only
                // ends the task.
                callback.onResult(new BindingResult(bindingPublicInfo));
            } catch (CryptoException e) {
                callback.onResult(new BindingResult(UAuthErrCode.ERR_UNKNOWN, e.getMessage()));
                return null;
            } finally {
                if (keyOperation != null) {
                    keyOperation.dispose();
                }
            }
            return null;
        }

        /**
         * Generates the shared application key only when it is absent, as a 2048-bit RSA signing
         * key with no password, and exports its public half on every bind. A null export becomes
         * InvalidKeyException, which doInBackground reports as ERR_UNKNOWN.
         */
        public final CryptoPubKeyModel buildApplicationKey() throws CryptoException, InvalidKeyException {
            CryptoPubKeyModel cryptoPubKeyModel;
            String encodedKeyName = ByteUtils.sha256Base64(askKeyAlias().getBytes());
            if (!keyManager.haskey(askKeyAlias())) {
                keyManager.generateKey(KeyType.RSA_PRIVATE, 2048,
                        OperationPurpose.KEY_PURPOSE_SIGN, encodedKeyName,
                        null, askKeyAlias(), null, null);
            }

            CryptoKeyExportationParam param = keyManager.exportKey(KeyType.RSA_PUBLIC, encodedKeyName, askKeyAlias(), null);
            if (param == null) {
                throw new InvalidKeyException("Failed to export the public key of " + askKeyAlias());
            }
            cryptoPubKeyModel = new CryptoPubKeyModel(askKeyAlias(), AttestablePubKeyModel.KeyType.CRYPTO_ASK,
                    param.getAuthKeyId(), param.getKeyData());
            return cryptoPubKeyModel;
        }

        /**
         * Follows the same flow for the scene key, except that generation and export take the
         * entered password, and generation names the application key alias as its last argument.
         * An existing key is not regenerated, so its public half is exported with whatever
         * password was entered this time.
         */
        public final CryptoPubKeyModel buildBusinessKey() throws CryptoException, InvalidKeyException {
            CryptoPubKeyModel cryptoPubKeyModel;

            String encodedKeyName = ByteUtils.sha256Base64(keyAlias(account, scene).getBytes());
            if (!keyManager.haskey(keyAlias(account, scene))) {
                //generateKey
                keyManager.generateKey(KeyType.RSA_PRIVATE, 2048,
                        OperationPurpose.KEY_PURPOSE_SIGN, encodedKeyName,
                        password, keyAlias(account, scene), null, askKeyAlias());
            }

            CryptoKeyExportationParam param = keyManager.exportKey(KeyType.RSA_PUBLIC, encodedKeyName, keyAlias(account, scene), password);
            if (param == null) {
                throw new InvalidKeyException("Failed to export the public key of " + keyAlias(account, scene));
            }
            cryptoPubKeyModel = new CryptoPubKeyModel(keyAlias(account, scene), AttestablePubKeyModel.KeyType.CRYPTO_AUTHK,
                    param.getAuthKeyId(), param.getKeyData());
            return cryptoPubKeyModel;
        }

        public final CryptoSignatureResult signData(byte[] input) {
            // Signs with the scene key and the password. The result records the alias, the signed
            // bytes turned back into text, and the signature in Base64.
            byte[] signature = keyOperation.attest(keyAlias(account, scene), password, input);
            CryptoSignatureResult cryptoSignatureResult = new CryptoSignatureResult(keyAlias(account, scene));
            String signedData = new String(input);

            cryptoSignatureResult.data = signedData;
            cryptoSignatureResult.signature = Base64.encodeToString(signature, Base64.DEFAULT);

            return cryptoSignatureResult;
        }
    }

    /**
     * Unlike the other contexts, this one is non-static and so holds a reference to the enclosing
     * authenticator, although it reads only its own fields.
     */
    private class BindingContext implements IAuthenticatorStateCallback.PasswordContext {

        public String data;
        public Integer scene;
        public String account;
        public IAuthenticatorCallback<BindingResult> callback;
        public IAuthenticatorStateCallback stateCallback;

        public BindingContext(Integer scene, String account, String data, IAuthenticatorCallback<BindingResult> callback, IAuthenticatorStateCallback stateCallback) {
            this.scene = scene;
            this.account = account;
            this.data = data;
            this.callback = callback;
            this.stateCallback = stateCallback;
        }

        @Override
        public void onPasswordEntered(String password) {
            // Binding starts only once the state callback delivers the password; until then no key
            // is created.
            new BindingTask(scene, account, password, this.data, callback, stateCallback).execute();
        }

        @Override
        public void onPasswordError(int code) {
            // 1: the two new passwords entered do not match
            if (1 == code) {
                ErrorCallbacks.notifyResult(UAuthErrCode.ERR_DIFFERENT_PASSWORD, " different new passwords", callback);
                stateCallback.onPasswordAuthenticationError(UAuthErrCode.ERR_DIFFERENT_PASSWORD, null);
            } else {
                ErrorCallbacks.notifyResult(UAuthErrCode.ERR_USER_CANCEL, "User canceled", callback);
            }
        }
    }

    /**
     * First stage of a password change: exports the scene key wrapped under the old password.
     * success and wrapperKey are written on the worker thread and read in onPostExecute on the
     * main thread, which AsyncTask runs after doInBackground completes.
     */
    private static class ExportWrapperKeyTask extends AsyncTask<Void, Void, Void> {
        public String account;
        public Integer scene;
        public String oldPassword;
        public byte[] wrapperKey = null;
        public IAuthenticatorCallback<PasswordChangeResult> callback;
        public IAuthenticatorStateCallback stateCallback;
        public boolean success;

        public ExportWrapperKeyTask(Integer scene, String account, String oldPassword, IAuthenticatorCallback<PasswordChangeResult> callback, IAuthenticatorStateCallback stateCallback) {
            this.scene = scene;
            this.account = account;
            this.oldPassword = oldPassword;
            this.callback = callback;
            this.stateCallback = stateCallback;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The flow moves on to the new-password prompt only on success; on failure both
            // callbacks were already notified and the change ends here.
            if (success) {
                stateCallback.onFinishPasswordChange(new ConfirmPasswordContext(scene, account, oldPassword, wrapperKey, callback, stateCallback));
            }
        }

        @Override
        public Void doInBackground(Void... voids) {
            CryptoKeyManager mCryptoKeyManager = null;
            try {
                mCryptoKeyManager = new CryptoKeyManager(Core.serviceProviderId);
                // oldPassword was entered in OldPasswordContext. The wrapped key bytes are kept
                // for the next stage.
                wrapperKey = mCryptoKeyManager.exportWrapperKey(keyAlias(account, scene), oldPassword);
                success = true;
            } catch (CryptoException e) {
                // The result carries the crypto error's own code rather than a UAuthErrCode, while
                // the state callback always receives ERR_INVALID_PASSWORD.
                callback.onResult(new PasswordChangeResult(e.getErrorCode().code, e.getMessage()));
                stateCallback.onPasswordAuthenticationError(UAuthErrCode.ERR_INVALID_PASSWORD, "");
                success = false;
            } finally {
                if (mCryptoKeyManager != null) {
                    mCryptoKeyManager.dispose();
                }
            }
            return null;
        }
    }

    /**
     * Second stage: holds the old password and the wrapped key bytes until the new password
     * arrives.
     */
    public static class ConfirmPasswordContext implements IAuthenticatorStateCallback.PasswordContext {

        public String oldPassword;
        public Integer scene;
        public String account;
        public byte[] wrapperKey;
        public IAuthenticatorCallback<PasswordChangeResult> callback;
        public IAuthenticatorStateCallback stateCallback;

        public ConfirmPasswordContext(Integer scene, String account, String oldPassword, byte[] wrapperKey, IAuthenticatorCallback<PasswordChangeResult> callback, IAuthenticatorStateCallback stateCallback) {
            this.scene = scene;
            this.account = account;
            this.oldPassword = oldPassword;
            this.wrapperKey = wrapperKey;
            this.callback = callback;
            this.stateCallback = stateCallback;
        }

        @Override
        public void onPasswordEntered(String password) {
            new ImportWrapperKeyTask(scene, account, oldPassword, password, wrapperKey, callback).execute();
        }

        @Override
        public void onPasswordError(int code) {
            // 1: the two new passwords entered do not match
            if (1 == code) {
                // A mismatch reports ERR_DIFFERENT_PASSWORD on both callbacks; any other code ends
                // the change as a user cancel on the result callback only.
                callback.onResult(new PasswordChangeResult(UAuthErrCode.ERR_DIFFERENT_PASSWORD, " different new passwords"));
                stateCallback.onPasswordAuthenticationError(UAuthErrCode.ERR_DIFFERENT_PASSWORD, null);
            } else {
                callback.onResult(new PasswordChangeResult(UAuthErrCode.ERR_USER_CANCEL, "User canceled"));
            }
        }
    }

    /**
     * Final stage: passes the old password, the new password and the exported bytes back for the
     * same alias. The int returned by importWrapperKey becomes the result unchanged. There is no
     * state callback here, so no hint is shown or dismissed.
     */
    private static class ImportWrapperKeyTask extends AsyncTask<Void, Void, Void> {

        public IAuthenticatorCallback<PasswordChangeResult> callback;
        public String oldPassword;
        public String newPassword;
        public byte[] wrapperKey;
        public String account;
        public Integer scene;

        public ImportWrapperKeyTask(Integer scene, String account, String oldPassword, String newPassword, byte[] wrapperKey, IAuthenticatorCallback<PasswordChangeResult> callback) {
            this.scene = scene;
            this.account = account;
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
            this.wrapperKey = wrapperKey;
            this.callback = callback;
        }

        @Override
        public Void doInBackground(Void... voids) {
            CryptoKeyManager keyManager = null;
            try {
                keyManager = new CryptoKeyManager(Core.serviceProviderId);
                int result = keyManager.importWrapperKey(keyAlias(account, scene), oldPassword, newPassword, wrapperKey);
                callback.onResult(new PasswordChangeResult(result));
            } catch (CryptoException e) {
                callback.onResult(new PasswordChangeResult(e.getErrorCode().code, e.getMessage()));
            } finally {
                if (keyManager != null)
                    keyManager.dispose();
            }
            return null;
        }
    }

    /**
     * The password entered here is the old one and is passed to ExportWrapperKeyTask; any error
     * code ends the change as a user cancel.
     */
    public static class OldPasswordContext implements IAuthenticatorStateCallback.PasswordContext {

        public Integer scene;
        public String account;
        public IAuthenticatorCallback<PasswordChangeResult> callback;
        public IAuthenticatorStateCallback stateCallback;

        public OldPasswordContext(Integer scene, String account, IAuthenticatorCallback<PasswordChangeResult> callback, IAuthenticatorStateCallback stateCallback) {
            this.scene = scene;
            this.account = account;
            this.callback = callback;
            this.stateCallback = stateCallback;
        }

        @Override
        public void onPasswordEntered(String password) {
            new ExportWrapperKeyTask(scene, account, password, callback, stateCallback).execute();
        }

        @Override
        public void onPasswordError(int code) {
            callback.onResult(new PasswordChangeResult(UAuthErrCode.ERR_USER_CANCEL, "User canceled"));
        }
    }
}

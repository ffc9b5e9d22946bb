/*
 * Implements the fingerprint kind of Authenticator with one auth key per scene, named by keyAlias,
 * created on bind and used to sign only after a successful fingerprint prompt. initBiometric must
 * run first because it picks keyProvider; until then isSceneBound and removeSceneKey return false.
 * bind and authenticate both run checkScene, get a SignatureSession for the scene key and hand it
 * to startPrompt with a Prompt subclass. The Prompt signs when the touch succeeds and routes
 * either the result or an error code to the caller's callback. The account and allowed scenes
 * stored by init or prepare apply to all later calls, and cancellationSignal tracks the latest
 * prompt for cancel.
 */
package app.auth.password;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.os.Process;
import android.util.Base64;

import com.fennetix.common.utils.JsonUtils;
import com.fennetix.uauth.UAuthApi.AuthenticatorType;
import com.fennetix.uauth.UAuthApi.IAuthenticatorStateCallback;
import com.fennetix.uauth.authenticator.IAuthenticatorCallback;
import com.fennetix.uauth.model.AuthenticateParameters;
import com.fennetix.uauth.model.AuthenticateResult;
import com.fennetix.uauth.model.BindingParameters;
import com.fennetix.uauth.model.BindingResult;
import com.fennetix.uauth.model.ISignatureResult;
import com.fennetix.uauth.model.PasswordChangeResult;
import com.fennetix.uauth.model.UAuthDialogHelpCode;
import com.fennetix.uauth.model.UAuthErrCode;
import com.fennetix.uauth.model.UAuthException;

import app.auth.common.util.log.Logger;
import app.keymaster.core.compat.authenticator.AuthenticatorCompat;
import app.keymaster.core.legacy.auth.SignatureExecutor;
import app.keymaster.legacy.KeyProvider;
import app.keymaster.legacy.KeyResult;
import app.keymaster.legacy.Keymaster3Provider;
import app.keymaster.legacy.KeymasterLegacyImpl;
import app.keymaster.legacy.SignatureSession;
import app.util.ErrorCallbacks;

import java.nio.charset.StandardCharsets;
import java.security.SignatureException;

/**
 * Fingerprint authenticator: one AndroidKeyStore auth key per scene that signs only after the
 * user touched the sensor. The keys come from the keymaster 3 provider when the device supports
 * it, otherwise from the legacy keymaster, whose crypto app key attests them.
 */
@SuppressWarnings("deprecation")
public class FingerprintAuthenticator implements Authenticator {

    private static final String TAG = "FingerprintAuthenticator";

    public Context context;
    public FingerprintManager fingerprintManager;
    /**
     * Null until initBiometric picks the keymaster 3 or legacy provider.
     */
    public KeyProvider keyProvider;
    /**
     * Key names are built from this stored account, not from the account passed to bind.
     */
    public String account;
    /**
     * Null until init or prepare, and while null every scene counts as not allowed.
     */
    public int[] allowedScenes;
    /**
     * Replaced by each startPrompt, so cancel reaches only the most recent prompt.
     */
    public CancellationSignal cancellationSignal;

    /**
     * Throws -65526 when the device has no fingerprint service or the app lacks USE_FINGERPRINT.
     */
    public FingerprintAuthenticator(Context context) throws UAuthException {
        FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        // Either a missing fingerprint service or a permission that is not granted ends
        // construction with ERR_NOT_SUPPORTED.
        if (manager == null || context.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            throw new UAuthException(UAuthErrCode.ERR_NOT_SUPPORTED, "fingerprint authentication is not available");
        }
        this.context = context;
        this.fingerprintManager = manager;
    }

    /**
     * Same scheme as the PIN and seamless keys, e.g. "UAUTH_10123_alice_FINGERPRINT_AUTH_2", or
     * "UAUTH_10123_FINGERPRINT_AUTH_2" without an account.
     */
    public static String keyAlias(String account, int scene) {
        StringBuilder sb = new StringBuilder().append("UAUTH_").append(Process.myUid()).append("_");
        if (account != null) {
            sb.append(account).append("_");
        }
        return sb.append("FINGERPRINT_AUTH_").append(scene).toString();
    }

    /**
     * Picks the key provider and makes sure its app key exists; calls back once, true when it does.
     */
    @Override
    public void initBiometric(String account, int[] allowedScenes, IAuthenticatorCallback<Boolean> callback) {
        this.account = account;
        this.allowedScenes = allowedScenes;
        Keymaster3Provider keymaster3 = new Keymaster3Provider();
        // Support is checked on a fresh keymaster 3 provider each time; the legacy implementation
        // is used otherwise.
        keyProvider = keymaster3.isSupported() ? keymaster3 : new KeymasterLegacyImpl();
        // generateAppKey runs only when no app key exists; a failed generation calls back false.
        callback.onResult(keyProvider.hasAppKey() || keyProvider.generateAppKey().isSuccess());
    }

    @Override
    public void prepareBiometric(String account, int[] allowedScenes, IAuthenticatorCallback<Boolean> callback) {
        // keyProvider is left as it is, so prepare cannot stand in for initBiometric.
        this.account = account;
        this.allowedScenes = allowedScenes;
        callback.onResult(true);
    }

    /**
     * Binds as bind does, but only the raw bytes (the subject's nonce) are signed.
     */
    @Override
    public void bindRaw(String account, byte[] data, Integer scene, IAuthenticatorCallback<BindingResult> callback, IAuthenticatorStateCallback stateCallback) {
        // The subject carries the data as Base64, but the raw bytes themselves are what gets
        // signed, with raw set to true.
        String subject = subjectOf(new BindingParameters.Subject(account, Base64.encodeToString(data, Base64.DEFAULT), scene, AuthenticatorType.FINGERPRINT));
        bindScene(subject, data, scene, true, callback, stateCallback);
    }

    @Override
    public void bind(String account, String data, Integer scene, IAuthenticatorCallback<BindingResult> callback, IAuthenticatorStateCallback stateCallback) {
        String subject = subjectOf(new BindingParameters.Subject(account, data, scene, AuthenticatorType.FINGERPRINT));
        // In normal mode the UTF-8 bytes of the Base64 subject string are signed.
        bindScene(subject, subject.getBytes(StandardCharsets.UTF_8), scene, false, callback, stateCallback);
    }

    /**
     * Makes the scene's auth key (help 1024, and 1025 for the second try), then signs through the
     * fingerprint prompt. The key name uses the stored account, as the other authenticators do.
     */
    public final void bindScene(final String subject, byte[] toSign, Integer scene, final boolean raw,
                                final IAuthenticatorCallback<BindingResult> callback, IAuthenticatorStateCallback stateCallback) {
        // Binding does not require an existing key, so mustBeBound is false here.
        int error = checkScene(scene, false, stateCallback);
        if (error != 0) {
            ErrorCallbacks.notifyResult(error, describe(error), callback);
            return;
        }
        final String keyName = keyAlias(this.account, scene);
        stateCallback.onFingerprintAuthenticationHelp(UAuthDialogHelpCode.SHOW_PREPARE_KEY_HINT, "");
        // generateAuthKey is tried at most twice, and the retry hint is shown only before the
        // second try.
        KeyResult keyResult = keyProvider.generateAuthKey(keyName);
        if (!keyResult.isSuccess()) {
            stateCallback.onFingerprintAuthenticationHelp(UAuthDialogHelpCode.SHOW_PREPARE_KEY_RETRY_HINT, "");
            keyResult = keyProvider.generateAuthKey(keyName);
        }
        // A session is requested only for a key that was made, so a null session covers both a
        // failed key and a key that cannot sign.
        SignatureSession session = keyResult.isSuccess() ? keyProvider.getSignatureSession(keyName) : null;
        if (session == null) {
            Logger.e(TAG, "failed to prepare auth key: %s", keyResult);
            stateCallback.onFingerprintAuthenticationError(UAuthErrCode.ERR_UNKNOWN, "");
            ErrorCallbacks.notifyResult(UAuthErrCode.ERR_UNKNOWN, "Failed to prepare the auth key", callback);
            return;
        }
        // The prompt closes over keyName, subject and raw and builds the binding result after the
        // signature.
        startPrompt(new Prompt(session, toSign, stateCallback) {
            @Override
            public void onSigned(ISignatureResult result) {
                BindingParameters parameters = new BindingParameters();
                // The binding carries the app public key, the auth key's model and the signature
                // result.
                parameters.setApplicationKey(keyProvider.exportAppPublicKey());
                parameters.setBusinessKey(keyProvider.getAuthKeyModel(keyName));
                parameters.setSignatureResult(result);
                parameters.setRaw(raw);
                // in raw mode only the nonce was signed; the data stays the whole subject
                parameters.data = subject;
                callback.onResult(new BindingResult(parameters));
            }

            @Override
            public void onError(int code, String message) {
                ErrorCallbacks.notifyResult(code, message, callback);
            }
        });
    }

    @Override
    public void authenticate(String data, Integer scene, final IAuthenticatorCallback<AuthenticateResult> callback, IAuthenticatorStateCallback stateCallback) {
        // mustBeBound is true, so an unbound scene, or a call before init, yields 102 before any
        // key is used.
        int error = checkScene(scene, true, stateCallback);
        if (error != 0) {
            // Errors come back as an AuthenticateResult holding the code, not through
            // ErrorCallbacks as in bindScene.
            callback.onResult(new AuthenticateResult(error, describe(error)));
            return;
        }
        final String keyName = keyAlias(this.account, scene);
        // A key can exist yet still give no session; that case reports ERR_UNKNOWN.
        SignatureSession session = keyProvider.getSignatureSession(keyName);
        if (session == null) {
            stateCallback.onFingerprintAuthenticationError(UAuthErrCode.ERR_UNKNOWN, "");
            callback.onResult(new AuthenticateResult(UAuthErrCode.ERR_UNKNOWN, "The auth key can not sign"));
            return;
        }
        // The authentication subject holds only data and scene; its Base64 JSON is signed as UTF-8
        // bytes.
        String subject = subjectOf(new AuthenticateParameters.Subject(data, scene));
        startPrompt(new Prompt(session, subject.getBytes(StandardCharsets.UTF_8), stateCallback) {
            @Override
            public void onSigned(ISignatureResult result) {
                AuthenticateParameters parameters = new AuthenticateParameters();
                parameters.setSigningKeyName(keyName);
                // Data and signature are taken from the signature result, not rebuilt from the
                // subject.
                parameters.setData(result.getData());
                parameters.setSignature(result.getSignature());
                parameters.setAttestablePubKeyModel(result.getAttestablePubKeyModel());
                parameters.setSigningParameters(result.getSigningParameters());
                callback.onResult(new AuthenticateResult(parameters));
            }

            @Override
            public void onError(int code, String message) {
                callback.onResult(new AuthenticateResult(code, message));
            }
        });
    }

    @Override
    public boolean isSceneBound(Integer scene) {
        // The scene is checked first and the provider after, so nothing touches the keystore
        // before init.
        return !isSceneNotAllowed(scene) && keyProvider != null && keyProvider.hasAuthKey(keyAlias(account, scene));
    }

    @Override
    public boolean removeSceneKey(Integer scene) {
        // Returns false when the scene is not allowed, no provider exists, or the removal result
        // is not a success.
        return !isSceneNotAllowed(scene) && keyProvider != null
                && keyProvider.removeAuthKey(keyAlias(account, scene), false).isSuccess();
    }

    @Override
    public void reset() {
        // Only stops a running prompt; the keys, account and scenes stay.
        cancel();
    }

    /**
     * Stops the running prompt; the sensor then reports a cancel error, which gives -65525.
     */
    @Override
    public void cancel() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
    }

    @Override
    public void changePassword(Integer scene, IAuthenticatorCallback<PasswordChangeResult> callback, IAuthenticatorStateCallback stateCallback) {
        // a fingerprint has no password to change
        callback.onResult(new PasswordChangeResult(false));
    }

    /**
     * Uses a linear scan, where null allowed scenes mean refused and duplicate entries change
     * nothing.
     */
    public final boolean isSceneNotAllowed(int scene) {
        if (allowedScenes == null) {
            return true;
        }
        for (int allowedScene : allowedScenes) {
            if (allowedScene == scene) {
                return false;
            }
        }
        return true;
    }

    /**
     * 105 for a scene not allowed, 102 for a scene not bound (when it must be), 104 when no
     * finger is enrolled, else 0. A refusal is also told to the state callback.
     */
    public final int checkScene(Integer scene, boolean mustBeBound, IAuthenticatorStateCallback stateCallback) {
        // The order sets precedence: a scene that is not allowed reports 105 even when no finger
        // is enrolled.
        int error = 0;
        if (isSceneNotAllowed(scene)) {
            error = UAuthErrCode.ERR_INVALID_SCENE;
        } else if (mustBeBound && !isSceneBound(scene)) {
            error = UAuthErrCode.ERR_BIZ_KEY_NOT_EXIST;
        } else if (!fingerprintManager.hasEnrolledFingerprints()) {
            error = UAuthErrCode.ERR_NO_FINGERPRINT_ENROLLED;
        }
        if (error != 0) {
            Logger.e(TAG, "fingerprint operation refused: %d", error);
            stateCallback.onFingerprintAuthenticationError(error, "");
        }
        return error;
    }

    public static String describe(int error) {
        // Any code other than 105 or 102 is described as "No fingerprint enrolled"; checkScene
        // only ever passes 105, 102 or 104 here.
        return error == UAuthErrCode.ERR_INVALID_SCENE ? "scene is not valid" : error == UAuthErrCode.ERR_BIZ_KEY_NOT_EXIST ? "Haven't bound yet" : "No fingerprint enrolled";
    }

    /**
     * The subject as Gson JSON, UTF-8, Base64.DEFAULT, as the other authenticators sign it.
     */
    public static String subjectOf(Object subject) {
        return Base64.encodeToString(JsonUtils.gson.toJson(subject).getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    public final void startPrompt(Prompt prompt) {
        // A new signal is made before authenticate starts, so a cancel during the prompt stops
        // this one.
        cancellationSignal = new CancellationSignal();
        // The state callback hears of the prompt before the sensor starts.
        prompt.stateCallback.onStartFingerprintAuthentication();
        prompt.session.authenticate(new SignatureExecutor(context), cancellationSignal, prompt);
    }

    /**
     * One fingerprint prompt on a signature session: on success it signs toSign and hands over
     * the result; a cancel gives -65525, a lockout 25, any other sensor error -65536.
     */
    public abstract class Prompt implements AuthenticatorCompat.AuthCallback {
        public final SignatureSession session;
        public final byte[] toSign;
        public final IAuthenticatorStateCallback stateCallback;

        public Prompt(SignatureSession session, byte[] toSign, IAuthenticatorStateCallback stateCallback) {
            this.session = session;
            this.toSign = toSign;
            this.stateCallback = stateCallback;
        }

        /**
         * Called once, after a recognized touch and a successful signature. onError covers a
         * signing failure, a cancel and sensor errors. An unrecognized touch calls neither, and
         * the sensor keeps listening.
         */
        public abstract void onSigned(ISignatureResult result);

        public abstract void onError(int code, String message);

        @Override
        public void onAuthenticationSucceeded() {
            // Success is reported to the state callback before signing, so it is seen even when
            // signing then fails.
            stateCallback.onFingerprintAuthenticationSucceed();
            ISignatureResult result = null;
            try {
                // The bytes are fed first and the result read after; a SignatureException is only
                // logged and leaves result null.
                session.update(toSign);
                result = keyProvider.getSignatureResult(session);
            } catch (SignatureException e) {
                Logger.e(TAG, "signing failed: %s", e.getMessage());
            }
            // A null result from the provider ends the same way as a thrown signing error:
            // ERR_UNKNOWN.
            if (result == null) {
                onError(UAuthErrCode.ERR_UNKNOWN, "Signing with the auth key failed");
            } else {
                onSigned(result);
            }
        }

        @Override
        public void onAuthenticationFailed() {
            stateCallback.onFingerprintAuthenticationFailed();
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            stateCallback.onFingerprintAuthenticationHelp(helpMsgId, helpString);
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            // Both the system cancel and the user cancel give ERR_USER_CANCEL, and the state
            // callback gets a cancel, not an error.
            if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED
                    || errMsgId == FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED) {
                stateCallback.onFingerprintAuthenticationCancelled();
                onError(UAuthErrCode.ERR_USER_CANCEL, "User canceled");
                return;
            }
            boolean lockout = errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
                    || errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT;
            // Temporary and permanent lockout both map to 25; every other sensor code maps to
            // -65536, and a null errString becomes "null" in the message.
            int error = lockout ? 25 : -65536;
            stateCallback.onFingerprintAuthenticationError(error, errString);
            onError(error, String.valueOf(errString));
        }
    }
}

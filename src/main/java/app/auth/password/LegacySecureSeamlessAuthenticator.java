/*
 * Binds and authenticates app scenes with per-scene keys kept by SeamlessAuth. initBiometric or
 * prepareBiometric must run first to set appId and allowedScenes; until then every scene is
 * rejected. bind, bindRaw and authenticate check the scene and wrap the caller's data in a
 * subject. That subject is turned into JSON and then Base64, and a task for it is queued on a
 * single-thread executor. The task signs through SeamlessAuth and reports to the callback from
 * that worker thread. Key names come from buildKeyName, so binding and authenticating the same
 * scene under the same appId and process uid reach the same key.
 */
package app.auth.password;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Process;
import android.util.Base64;

import androidx.annotation.NonNull;

import app.keymaster.legacy2.SeamlessAuth;
import app.util.ErrorCallbacks;
import app.auth.common.util.log.Logger;

import com.fennetix.common.utils.JsonUtils;
import com.fennetix.uauth.UAuthApi;
import com.fennetix.uauth.authenticator.IAuthenticatorCallback;
import com.fennetix.uauth.model.AuthenticateParameters;
import com.fennetix.uauth.model.AuthenticateResult;
import com.fennetix.uauth.model.BindingParameters;
import com.fennetix.uauth.model.BindingResult;
import com.fennetix.uauth.model.ISignatureResult;
import com.fennetix.uauth.model.PasswordChangeResult;
import com.fennetix.uauth.model.UAuthErrCode;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the executor, appId and allowed scenes as instance state shared by all calls. Tasks keep
 * their own appId and scene from when they were created, so a later initBiometric does not change
 * a queued task's key name.
 */
public class LegacySecureSeamlessAuthenticator implements Authenticator {
    private static final String TAG = "LegacySecureSeamlessAuthenticator";

    /**
     * One worker thread, so queued binding and authenticating tasks run one at a time in the order
     * submitted; cancel, reset and initBiometric swap it for a new one.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Null until initBiometric or prepareBiometric sets it; the array is stored as passed, not
     * copied.
     */
    public int[] allowedScenes;

    /**
     * Used in every key name; when null the names have no app part.
     */
    public String appId;

    /**
     * Runs off the calling thread: prepares the key material for one scene, signs the subject and
     * hands either the BindingParameters or an error result to the callback.
     */
    private static class BindingTask extends AsyncTask<Void, Void, Void> {
        public String subjectJson;
        public String appId;
        public Integer scene;
        public IAuthenticatorCallback<BindingResult> callback;
        /**
         * True for bindRaw and false for bind; it is passed both into the binding parameters and
         * to SeamlessAuth.sign.
         */
        public boolean raw;

        public BindingTask(Integer scene, String appId, String subjectJson, boolean raw, IAuthenticatorCallback<BindingResult> callback) {
            this.scene = scene;
            this.appId = appId;
            this.subjectJson = subjectJson;
            this.callback = callback;
            this.raw = raw;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        /**
         * The steps run in this order, ensureAskKey before getAskPubKey and createAuthKey before
         * getAuthPubKey and sign, so the keys being read and used exist when SeamlessAuth is
         * ready. The callback runs on the executor thread, not the main thread.
         */
        @Override
        public Void doInBackground(Void... voids) {
            ISignatureResult sigResult;
            BindingParameters bindingParameters = new BindingParameters();

            // The application key is generated only when SeamlessAuth is initialized with a mode.
            // Otherwise the binding goes out with a null application key.
            if (SeamlessAuth.isInitialized() && SeamlessAuth.delegate != null) {
                SeamlessAuth.delegate.ensureAskKey();
            }
            bindingParameters.setApplicationKey(!SeamlessAuth.isInitialized() || SeamlessAuth.delegate == null ? null : SeamlessAuth.delegate.getAskPubKey());
            bindingParameters.setRaw(this.raw);
            // buildKeyName is called again below instead of reusing this; it returns the same
            // string each time for the same appId and scene.
            String keyName = buildKeyName(appId, scene);
            if (SeamlessAuth.isInitialized() && SeamlessAuth.delegate != null) {
                SeamlessAuth.delegate.createAuthKey(keyName);
            }
            // The business key is read even if generateAuthKey was skipped because SeamlessAuth
            // was not initialized or has no mode.
            bindingParameters.setBusinessKey(SeamlessAuth.getAuthPubKey(buildKeyName(appId, scene)));

            // subjectJson is Base64 text, so getBytes with the default charset yields its ASCII
            // bytes. A null result ends the binding with ERR_UNKNOWN and no parameters.
            sigResult = SeamlessAuth.sign(buildKeyName(appId, scene), this.raw, subjectJson.getBytes());
            if (sigResult == null) {
                callback.onResult(new BindingResult(UAuthErrCode.ERR_UNKNOWN));
            } else {
                bindingParameters.setSignatureResult(sigResult);
                callback.onResult(new BindingResult(bindingParameters));
            }
            return null;
        }
    }

    /**
     * Signs the Base64 subject with the scene's existing auth key and creates no key, which is why
     * authenticate checks that the key exists before queuing it.
     */
    private static class AuthenticateTask extends AsyncTask<Void, Void, Void> {
        public String data;
        public String appId;
        public Integer scene;
        public IAuthenticatorCallback<AuthenticateResult> callback;

        public AuthenticateTask(Integer scene, String appId, String data, IAuthenticatorCallback<AuthenticateResult> callback) {
            this.scene = scene;
            this.appId = appId;
            this.data = data;
            this.callback = callback;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        public Void doInBackground(Void... voids) {
            ISignatureResult sigResult;
            AuthenticateParameters parameters = new AuthenticateParameters();

            // Always signs with raw set to false.
            sigResult = SeamlessAuth.sign(buildKeyName(appId, scene), false, this.data.getBytes());
            if (sigResult == null) {
                Logger.e(TAG, "signWithAuthKey failed");
                callback.onResult(new AuthenticateResult(UAuthErrCode.ERR_UNKNOWN));
            } else {
                // The result carries the exact Base64 string that was signed, its signature, the
                // key name and the scene's auth public key.
                parameters.setData(this.data);
                parameters.setSignature(sigResult.getSignature());
                parameters.setSigningKeyName(buildKeyName(this.appId, this.scene));
                parameters.setAttestablePubKeyModel(SeamlessAuth.getAuthPubKey(buildKeyName(appId, scene)));
                AuthenticateResult authenticateResult = new AuthenticateResult(parameters);
                callback.onResult(authenticateResult);
            }
            return null;
        }
    }

    /**
     * Fails early on the caller's thread with ERR_INVALID_SCENE for a scene outside allowedScenes.
     * It fails with ERR_BIZ_KEY_NOT_EXIST when SeamlessAuth is not ready or holds no key for the
     * scene. Only then does it queue the signing. stateCallback is not used.
     */
    @Override
    public void authenticate(String data, Integer scene, IAuthenticatorCallback<AuthenticateResult> callback, UAuthApi.IAuthenticatorStateCallback stateCallback) {
        if (isSceneNotAllowed(scene)) {
            Logger.e(TAG, "scene is not valid");
            callback.onResult(new AuthenticateResult(UAuthErrCode.ERR_INVALID_SCENE, "scene is not valid"));
            return;
        }

        boolean isSupportedAndReady = false;
        if (!isSceneNotAllowed(scene)) {
            String keyName = buildKeyName(appId, scene);
            if (SeamlessAuth.isInitialized() && SeamlessAuth.delegate != null) {
                isSupportedAndReady = SeamlessAuth.delegate.hasKey(keyName);
            } else {
                isSupportedAndReady = false;
            }
        }
        if (!isSupportedAndReady) {
            Logger.e(TAG, "scene is not valid");
            callback.onResult(new AuthenticateResult(UAuthErrCode.ERR_BIZ_KEY_NOT_EXIST, "Haven't bound yet"));
            return;
        }

        // The subject pairs the data with the scene; its JSON is encoded as UTF-8, then as Base64
        // with Base64.DEFAULT, which wraps long output across lines and ends it with a newline.
        AuthenticateParameters.Subject subject = new AuthenticateParameters.Subject(data, scene);
        String subjectJson = null;
        // StandardCharsets is only available from API 19; both branches yield the same UTF-8
        // bytes.
        if (Build.VERSION.SDK_INT < 19) {
            subjectJson = Base64.encodeToString(JsonUtils.gson.toJson(subject, AuthenticateParameters.Subject.class).getBytes(Charset.forName("UTF-8")), Base64.DEFAULT);
        } else {
            subjectJson = Base64.encodeToString(JsonUtils.gson.toJson(subject, AuthenticateParameters.Subject.class).getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        }

        new AuthenticateTask(scene, appId, subjectJson, callback).executeOnExecutor(getExecutor());
    }

    /**
     * The appId argument goes only into the signed subject; the key name uses the appId field set
     * at initialization. stateCallback is not used.
     */
    @Override
    public void bind(String appId, String subjectJson, Integer scene, IAuthenticatorCallback<BindingResult> callback, UAuthApi.IAuthenticatorStateCallback stateCallback) {
        if (isSceneNotAllowed(scene)) {
            Logger.e(TAG, "scene is not valid");
            ErrorCallbacks.notifyResult(UAuthErrCode.ERR_INVALID_SCENE, "scene is not valid", callback);
            return;
        }

        BindingParameters.Subject subject = new BindingParameters.Subject(appId, subjectJson, scene, UAuthApi.AuthenticatorType.SEAMLESS);
        String subjectToSign = null;
        if (Build.VERSION.SDK_INT < 19) {
            subjectToSign = Base64.encodeToString(JsonUtils.gson.toJson(subject, BindingParameters.Subject.class).getBytes(Charset.forName("UTF-8")), Base64.DEFAULT);
        } else {
            subjectToSign = Base64.encodeToString(JsonUtils.gson.toJson(subject, BindingParameters.Subject.class).getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        }

        if (subjectToSign == null) {
            Logger.e(TAG, "build binding Subject failed");
            ErrorCallbacks.notifyResult(UAuthErrCode.ERR_BAD_FORMAT, "Failed to convert binding subject into json", callback);
        }

        // raw is false, so the task records and signs this as a normal binding.
        new BindingTask(scene, this.appId, subjectToSign, false, callback).executeOnExecutor(getExecutor());
    }

    /**
     * Works like bind, except the caller's bytes are Base64-encoded to take the place of the
     * subject JSON string, and the task runs with raw set to true.
     */
    @Override
    public void bindRaw(String appId, byte[] subject, Integer scene, IAuthenticatorCallback<BindingResult> callback, UAuthApi.IAuthenticatorStateCallback stateCallback) {
        if (isSceneNotAllowed(scene)) {
            Logger.e(TAG, "scene is not valid");
            ErrorCallbacks.notifyResult(UAuthErrCode.ERR_INVALID_SCENE, "scene is not valid", callback);
            return;
        }

        BindingParameters.Subject subjectObj = new BindingParameters.Subject(appId, Base64.encodeToString(subject, Base64.DEFAULT), scene, UAuthApi.AuthenticatorType.SEAMLESS);
        String subjectToSign = null;
        if (Build.VERSION.SDK_INT < 19) {
            subjectToSign = Base64.encodeToString(JsonUtils.gson.toJson(subjectObj, BindingParameters.Subject.class).getBytes(Charset.forName("UTF-8")), Base64.DEFAULT);
        } else {
            subjectToSign = Base64.encodeToString(JsonUtils.gson.toJson(subjectObj, BindingParameters.Subject.class).getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        }

        if (subjectToSign == null) {
            Logger.e(TAG, "build binding Subject failed");
            ErrorCallbacks.notifyResult(UAuthErrCode.ERR_BAD_FORMAT, "Failed to convert binding subject into json", callback);
        }

        new BindingTask(scene, this.appId, subjectToSign, true, callback).executeOnExecutor(getExecutor());
    }

    /**
     * Does not stop a task that is already running; see recreateExecutor.
     */
    @Override
    public void cancel() {
        recreateExecutor();
    }

    @Override
    public void reset() {
        recreateExecutor();
    }

    public final ExecutorService getExecutor() {
        // Locks on this authenticator, not on the executor that recreateExecutor replaces, so a
        // caller sees the executor most recently set.
        synchronized (this) {
            return executor;
        }
    }

    /**
     * shutdown lets tasks already running or queued on the old executor finish, so their callbacks
     * still fire. Only tasks submitted after the swap go to the new thread.
     */
    public final void recreateExecutor() {
        synchronized (this) {
            executor.shutdown();
            executor = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * Sets the state before SeamlessAuth.initialize, which reports to the callback. Until
     * SeamlessAuth is initialized with a delegate, authenticate and isSceneBound treat every scene
     * as unbound.
     */
    @Override
    public void initBiometric(String appId, int[] allowedScenes, IAuthenticatorCallback<Boolean> callback) {
        this.appId = appId;
        this.allowedScenes = allowedScenes;
        // Each call shuts down the previous executor and starts a new one.
        recreateExecutor();

        SeamlessAuth.initialize(callback);
    }

    /**
     * Reports a result built from false right away, whatever the scene.
     */
    @Override
    public void changePassword(Integer scene, IAuthenticatorCallback<PasswordChangeResult> callback, UAuthApi.IAuthenticatorStateCallback stateCallback) {
        callback.onResult(new PasswordChangeResult(false));
    }

    /**
     * Sets the same state as initBiometric, but neither touches SeamlessAuth nor replaces the
     * executor, and reports true at once.
     */
    @Override
    public void prepareBiometric(String appId, int[] allowedSches, @NonNull IAuthenticatorCallback<Boolean> callback) {
        this.appId = appId;
        this.allowedScenes = allowedSches;
        callback.onResult(true);
    }

    /**
     * Same test authenticate applies before signing: the scene is allowed, SeamlessAuth is ready,
     * and a key exists under the built name.
     */
    @Override
    public boolean isSceneBound(Integer scene) {
        if (isSceneNotAllowed(scene)) {
            return false;
        }

        String keyName = buildKeyName(appId, scene);
        if (SeamlessAuth.isInitialized() && SeamlessAuth.delegate != null) {
            return SeamlessAuth.delegate.hasKey(keyName);
        } else {
            return false;
        }
    }

    /**
     * Returns false without deleting when the scene is not allowed or SeamlessAuth is not ready;
     * otherwise returns what deleteAuthKey reports.
     */
    @Override
    public boolean removeSceneKey(Integer scene) {
        if (isSceneNotAllowed(scene)) {
            return false;
        }

        String keyName = buildKeyName(appId, scene);
        if (SeamlessAuth.isInitialized() && SeamlessAuth.delegate != null) {
            return SeamlessAuth.delegate.deleteAuthKey(keyName, false);
        } else {
            return false;
        }
    }

    // True when no scenes are configured or the scene is not among them.
    public final boolean isSceneNotAllowed(int scene) {
        // An empty array rejects every scene as well. Callers pass an Integer that is unboxed to
        // int for this call, so a null scene throws NullPointerException.
        if (this.allowedScenes == null) {
            return true;
        }

        for (int allowedScene : this.allowedScenes) {
            if (allowedScene == scene) {
                return false;
            }
        }

        return true;
    }

    /**
     * Includes the process uid, so the same appId and scene give different names under different
     * uids. Example: uid 10123, appId "shop" and scene 3 give "UAUTH_10123_shop_SEAMLESS_AUTH_3";
     * with a null appId the result is "UAUTH_10123_SEAMLESS_AUTH_3".
     */
    public static String buildKeyName(String appId, int scene) {
        StringBuilder builder = new StringBuilder();
        if (appId == null) {
            builder
                    .append("UAUTH_")
                    .append(Process.myUid())
                    .append("_")
                    .append("SEAMLESS_AUTH")
                    .append("_")
                    .append(scene);
        } else {
            builder
                    .append("UAUTH_")
                    .append(Process.myUid())
                    .append("_")
                    .append(appId)
                    .append("_")
                    .append("SEAMLESS_AUTH")
                    .append("_")
                    .append(scene);
        }
        return builder.toString();
    }
}

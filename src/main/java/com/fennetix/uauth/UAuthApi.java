/*
 * Static entry point that sets up three authenticators and sends bind, authenticate,
 * credential-query and password-change requests to the one the caller picks by AuthenticatorType.
 * The three are password, seamless and, when the device passes the hardware, permission and
 * support checks, fingerprint. init must run first; the credential operations check the
 * initialized flag and refuse work until it is set. Bind and authenticate claim one class-wide
 * running-authenticator slot under the class lock, so any overlapping request gets ERR_BUSY. Each
 * wraps the caller's callback so the slot is freed before the result is forwarded. Progress,
 * errors and PIN prompts go through an IAuthenticatorStateCallback, by default the nested
 * AuthStateDialogs, which draws dialogs on the main handler with the context set just before each
 * operation.
 */
package com.fennetix.uauth;

import app.remote.auth.AuthResultHandler;
import app.auth.password.Authenticator;
import app.auth.password.FingerprintAuthenticator;
import app.auth.password.LegacySecurePasswordAuthenticator;
import app.auth.password.LegacySecureSeamlessAuthenticator;
import app.auth.log.provider.LoggerProvider;
import app.common.core.keymaster.LegacySupportChecker;
import app.common.core.util.thread.MainHandler;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.fennetix.common.utils.ILogger;
import com.fennetix.uauth.authenticator.IAuthenticatorCallback;
import com.fennetix.uauth.model.AuthenticateResult;
import com.fennetix.uauth.model.BindingResult;
import com.fennetix.uauth.model.PasswordChangeResult;
import com.fennetix.uauth.model.UAuthDialogHelpCode;
import com.fennetix.uauth.model.UAuthErrCode;
import com.fennetix.uauth.model.UAuthException;
import com.fennetix.uauth.view.PayPassView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The client UAuth API entrance
 */
public class UAuthApi {

    /**
     * Logging tag passed to every LoggerProvider call in this class, including those made from the
     * nested dialog callback.
     */
    private static final String TAG = "UAuthClientSDK.UAuthApi";

    /**
     * The authenticator type
     */
    public enum AuthenticatorType {
        /**
         * The password authenticator
         */
        PASSWORD,
        /**
         * The fingerprint authenticator
         */
        FINGERPRINT,
        /**
         * The seamless authenticator
         */
        SEAMLESS
    }

    /**
     * UAuth authentication state callback
     */
    public interface IAuthenticatorStateCallback {

        /**
         * Fingerprint authentication callback
         */
        void onStartFingerprintAuthentication();

        /**
         * Fingerprint authentication help callback
         *
         * @param helpCode help code
         * @param hint     help hint
         */
        void onFingerprintAuthenticationHelp(int helpCode, CharSequence hint);

        /**
         * Fingerprint authentication success callback
         */
        void onFingerprintAuthenticationSucceed();

        /**
         * Fingerprint authentication fail callback
         */
        void onFingerprintAuthenticationFailed();

        /**
         * Fingerprint authentication cancel callback
         */
        void onFingerprintAuthenticationCancelled();

        /**
         * Fingerprint authentication error callback
         */
        void onFingerprintAuthenticationError(int errMsgId, CharSequence errString);

        /**
         * Password binding callback
         *
         * @param passwordContext password context
         */
        void onStartPasswordBinding(PasswordContext passwordContext);

        /**
         * Password authentication callback
         *
         * @param passwordContext password context
         */
        void onStartPasswordAuthentication(PasswordContext passwordContext);

        /**
         * Password authentication help callback
         *
         * @param helpCode help code
         * @param hint     authentication hint
         */
        void onPasswordAuthenticationHelp(int helpCode, CharSequence hint);

        /**
         * Password authentication error callback
         */
        void onPasswordAuthenticationError(int errMsgId, CharSequence errString);

        /**
         * Password change callback asking for the previous password.
         *
         * @param passwordContext prepare change password context
         */
        void onPreparePasswordChange(PasswordContext passwordContext);

        /**
         * Password change callback asking for the new password.
         *
         * @param passwordContext finish change password context
         */
        void onFinishPasswordChange(PasswordContext passwordContext);

        /**
         * Set context
         */
        void setContext(@NonNull Context context);

        /**
         * Password context
         */
        interface PasswordContext {
            /**
             * Called with the password the user entered
             *
             * @param password password user input
             */
            void onPasswordEntered(String password);

            /**
             * Called when the password input did not complete
             *
             * @param error error code
             */
            void onPasswordError(int error);
        }
    }

    /**
     * Stays null unless init finds fingerprint hardware with USE_FINGERPRINT granted and
     * LegacySupportChecker reports support; getAuthenticator then returns null for FINGERPRINT and
     * callers get ERR_NOT_SUPPORTED.
     */
    public static Authenticator fingerprintAuthenticator;
    /**
     * Built on every init that gets a non-null context; changePassword always uses this one,
     * whatever type the caller would otherwise choose.
     */
    public static Authenticator passwordAuthenticator;
    /**
     * Built alongside the password authenticator. It is the one type that bind and authenticate
     * accept with a null context.
     */
    public static Authenticator seamlessAuthenticator;

    /**
     * Default state callback used by every overload that takes none; init fills it with
     * AuthStateDialogs only when nothing was set before.
     */
    public static IAuthenticatorStateCallback stateCallback;
    /**
     * Single-operation slot: non-null while a bind or authenticate is in flight. It is read and
     * written under the UAuthApi class lock by the helpers below.
     */
    public static Authenticator runningAuthenticator;
    /**
     * Guarded by the class lock in markInitialized, isInitialized and release. Once true, init
     * answers at once without rebuilding anything.
     */
    public static boolean initialized = false;
    /**
     * Starts false. init reports this value on repeat calls, and
     * isFingerprintAuthenticationSupported returns it. changeUserReferenceString uses it to decide
     * whether to touch the fingerprint authenticator.
     */
    public static boolean fingerprintSupported = false;

    /**
     * Takes the class lock itself. It can still be called from inside init's synchronized block
     * because Java monitors are reentrant.
     */
    public static void markInitialized() {
        synchronized (UAuthApi.class) {
            initialized = true;
        }
    }

    public static boolean isInitialized() {
        synchronized (UAuthApi.class) {
            return initialized;
        }
    }

    /**
     * Convenience overload: runs the full init with a null shared salt.
     */
    public static void init(Context context, int[] scene, IAuthenticatorCallback<Boolean> callback) {
        init(context, null, scene, callback);
    }

    /**
     * Builds the authenticators and reports through callback whether fingerprint authentication is
     * available. The no-fingerprint branches call markInitialized before answering false. On the
     * supported branch, the answer comes from AuthResultHandler once the fingerprint
     * authenticator's own setup completes.
     */
    public static void init(Context context,
                            String sharedSalt,
                            int[] scene,
                            final IAuthenticatorCallback<Boolean> callback) {
        // Holding the class lock makes the already-initialized check and the field assignments
        // atomic against other init, release and slot calls. The support-check callback below may
        // run after this block has exited.
        synchronized (UAuthApi.class) {
            // Repeat calls skip all setup and only replay fingerprintSupported, so a new salt or
            // scene list is ignored until release clears the flag.
            if (!isInitialized()) {
                // A null context fails before any field is touched and leaves initialized false,
                // so a later call can retry.
                if (context == null) {
                    LoggerProvider.logger.e(TAG, "Init Failed, context is null");
                    callback.onResult(false);
                    return;
                }
                // A callback set earlier is kept. Only the first setup installs the dialog
                // implementation.
                if(stateCallback == null) {
                    stateCallback = new AuthStateDialogs();
                }

                passwordAuthenticator = new LegacySecurePasswordAuthenticator();
                // The password and seamless setup results go to empty handlers, so they never
                // change what init reports.
                passwordAuthenticator.initBiometric(sharedSalt, scene, result -> { });

                seamlessAuthenticator = new LegacySecureSeamlessAuthenticator();
                seamlessAuthenticator.initBiometric(sharedSalt, scene, result -> { });


                // Fingerprint stays unavailable on SDK levels below M, when the system returns no
                // FingerprintManager, or when USE_FINGERPRINT is not granted.
                boolean hasFp = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // check fingerprint hardware
                    FingerprintManager fingerprintManager = (FingerprintManager) context
                            .getSystemService(Context.FINGERPRINT_SERVICE);
                    if (fingerprintManager != null) {
                        // The runtime permission is checked first, and hardware detection is asked
                        // only if it is granted.
                        if (context.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                            hasFp = fingerprintManager.isHardwareDetected();
                        } else {
                            hasFp = false;
                            LoggerProvider.logger.e(TAG, "UAuthApi: permission check failed: hasEnrolledFingerprints");
                        }
                    }
                }

                // Without usable hardware, init still counts as done. The password and seamless
                // authenticators are ready, and only fingerprint is reported as false.
                if (!hasFp) {
                    markInitialized();
                    callback.onResult(false);
                    return;
                }

                // Asynchronous step: the answer from LegacySupportChecker decides whether a
                // FingerprintAuthenticator is built at all.
                LegacySupportChecker.checkBiometricSupport(context, new IAuthenticatorCallback<Boolean>() {
                    @Override
                    public void onResult(@NonNull Boolean canSupportBiometric) {
                        if (canSupportBiometric) {
                            try {
                                // If the constructor throws UAuthException, the field is not
                                // assigned, init is marked done, and the caller hears false.
                                fingerprintAuthenticator = new FingerprintAuthenticator(context);
                            } catch (UAuthException e) {
                                LoggerProvider.logger.e(TAG, "Failed to build biometric Authenticator with ", e.getMessage());
                                markInitialized();
                                callback.onResult(false);
                                return;
                            }
                            // Passes the caller's callback to AuthResultHandler, so the final
                            // answer on this path comes from the fingerprint setup rather than
                            // from this method.
                            fingerprintAuthenticator.initBiometric(sharedSalt, scene, new AuthResultHandler(callback));
                        } else {
                            markInitialized();
                            callback.onResult(false);
                        }
                    }
                });
            } else {
                // Already initialized: answers with the stored flag, and no hardware or support
                // checks run again.
                callback.onResult(fingerprintSupported);
            }
        }
    }

    /**
     * Safe to poll at any time. Before init it logs and returns false rather than the stale flag.
     */
    public static boolean isFingerprintAuthenticationSupported(){
        synchronized (UAuthApi.class){
            if (initialized){
                return fingerprintSupported;
            } else {
                LoggerProvider.logger.e(TAG, "UAuthApi not initialized");
                return false;
            }
        }
    }

    /**
     * Hands the logger straight to LoggerProvider. No init is needed, so it can be called before
     * init to capture init's own messages.
     */
    public static void setLogger(ILogger logger) {
        LoggerProvider.setLogger(logger);
    }

    /**
     * Replaces the default state callback used by the overloads that take none. Calls made before
     * init or with null are only logged and leave the current callback in place.
     */
    public static void setAuthenticatorStateCallback(IAuthenticatorStateCallback cb) {
        if (!isInitialized()) {
            LoggerProvider.logger.e(TAG, "UAuthApi not inited");
            return;
        }

        if (cb == null) {
            LoggerProvider.logger.e(TAG, "Invalid authenticator state callback");
            return;
        }

        stateCallback = cb;
    }

    /**
     * Check-and-set under the class lock. The slot holds at most one authenticator of any type, so
     * a password bind also blocks a fingerprint authenticate. Returns true only for the caller
     * that filled the empty slot.
     */
    public static boolean tryStartOperation(Authenticator authenticator) {
        synchronized (UAuthApi.class) {
            if (runningAuthenticator == null) {
                runningAuthenticator = authenticator;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Read under the lock so that cancelRunningAuthentication sees a value consistent with
     * tryStartOperation and clearRunningAuthenticator.
     */
    public static Authenticator getRunningAuthenticator() {
        synchronized (UAuthApi.class) {
            return runningAuthenticator;
        }
    }

    /**
     * Empties the slot. The wrapper callbacks in bind and authenticate call it before forwarding a
     * result, and the context check calls it after claiming the slot.
     */
    public static void clearRunningAuthenticator() {
        synchronized (UAuthApi.class) {
            runningAuthenticator = null;
        }
    }

    /**
     * Maps the type to its field. A null type, or a type whose authenticator was never built,
     * gives null, which callers turn into ERR_NOT_SUPPORTED or false.
     */
    public static Authenticator getAuthenticator(AuthenticatorType authenticatorType) {
        Authenticator authenticator = null;
        if (authenticatorType == AuthenticatorType.FINGERPRINT) {
            authenticator = fingerprintAuthenticator;
        } else if (authenticatorType == AuthenticatorType.PASSWORD) {
            authenticator = passwordAuthenticator;
        } else if (authenticatorType == AuthenticatorType.SEAMLESS) {
            authenticator = seamlessAuthenticator;
        }
        return authenticator;
    }

    /**
     * Byte-array bind using the shared state callback.
     */
    public static void bindUserCredential(@NonNull Context context, String userId, byte[] rawPaypass, Integer scene,
                                          AuthenticatorType authenticatorType, final IAuthenticatorCallback<BindingResult> callback) {
        bindUserCredential(context, userId, rawPaypass, scene, authenticatorType, callback, stateCallback);
    }

    /**
     * Checks run in a fixed order: initialized, then authenticator present, then slot claimed,
     * then context present. The first failure answers the callback with ERR_BAD_STATE,
     * ERR_NOT_SUPPORTED, ERR_BUSY or ERR_BAD_PARAMETERS respectively. A null callback throws
     * UAuthException instead.
     */
    public static void bindUserCredential(@NonNull Context context, String userId, byte[] rawPaypass,
                                          Integer scene, AuthenticatorType authenticatorType,
                                          final IAuthenticatorCallback<BindingResult> callback,
                                          IAuthenticatorStateCallback stateCallback) {
        if(callback!=null) {
            if (!isInitialized()) {
                LoggerProvider.logger.e(TAG, "UAuthApi not initialized");
                callback.onResult(new BindingResult(UAuthErrCode.ERR_BAD_STATE));
                return;
            }
            Authenticator authenticator = getAuthenticator(authenticatorType);
            if (authenticator == null) {
                callback.onResult(new BindingResult(UAuthErrCode.ERR_NOT_SUPPORTED));
                return;
            }
            // The slot is claimed before the context check. A failed context check must therefore
            // release the slot, or every later request would get ERR_BUSY.
            if (!tryStartOperation(authenticator)) {
                callback.onResult(new BindingResult(UAuthErrCode.ERR_BUSY));
                return;
            }
            // authenticatorType is non-null here, because a null type already returned
            // ERR_NOT_SUPPORTED above. SEAMLESS is allowed to proceed with a null context.
            if (context == null && !authenticatorType.equals(AuthenticatorType.SEAMLESS)) {
                clearRunningAuthenticator();
                callback.onResult(new BindingResult(UAuthErrCode.ERR_BAD_PARAMETERS, "context shall not be NULL"));
                return;
            }
            // The state callback gets the context before any progress or PIN dialog is requested,
            // since AuthStateDialogs builds all its dialogs from it.
            stateCallback.setContext(context);
            authenticator.bindRaw(userId, rawPaypass, scene,
                    new IAuthenticatorCallback<BindingResult>() {
                        @Override
                        public void onResult(@NonNull BindingResult result) {
                            // The slot is freed before the caller sees the result, so the caller
                            // can start another operation straight from its callback.
                            clearRunningAuthenticator();
                            callback.onResult(result);
                        }
                    }, stateCallback);
        }else {
            throw new UAuthException(UAuthErrCode.ERR_BAD_PARAMETERS, "callback shall not be null");
        }
    }

    /**
     * String-password bind using the shared state callback.
     */
    public static void bindUserCredential(@NonNull Context context, String userId, String rawPaypass, Integer scene,
                                          AuthenticatorType authenticatorType, final IAuthenticatorCallback<BindingResult> callback) {
        bindUserCredential(context, userId, rawPaypass, scene, authenticatorType, callback, stateCallback);
    }

    /**
     * Same checks, order and slot handling as the byte-array variant. The difference is that the
     * password goes to bind rather than bindRaw.
     */
    public static void bindUserCredential(@NonNull Context context, String userId, String rawPaypass, Integer scene,
                                          AuthenticatorType authenticatorType, final IAuthenticatorCallback<BindingResult> callback, IAuthenticatorStateCallback stateCallback) {
        if(callback!=null) {
            if (!isInitialized()) {
                LoggerProvider.logger.e(TAG, "UAuthApi not initialized");
                callback.onResult(new BindingResult(UAuthErrCode.ERR_BAD_STATE));
                return;
            }
            Authenticator authenticator = getAuthenticator(authenticatorType);
            if (authenticator == null) {
                callback.onResult(new BindingResult(UAuthErrCode.ERR_NOT_SUPPORTED));
                return;
            }
            if (!tryStartOperation(authenticator)) {
                callback.onResult(new BindingResult(UAuthErrCode.ERR_BUSY));
                return;
            }
            // The slot was already claimed above, so a rejected null context must clear it before
            // answering.
            if (context == null && !authenticatorType.equals(AuthenticatorType.SEAMLESS)) {
                clearRunningAuthenticator();
                callback.onResult(new BindingResult(UAuthErrCode.ERR_BAD_PARAMETERS, "context shall not be NULL"));
                return;
            }
            stateCallback.setContext(context);
            authenticator.bind(userId, rawPaypass, scene, new IAuthenticatorCallback<BindingResult>() {
                @Override
                public void onResult(@NonNull BindingResult result) {
                    // Freeing the slot before forwarding keeps a follow-up call made inside the
                    // caller's callback from being refused as busy.
                    clearRunningAuthenticator();
                    callback.onResult(result);
                }
            }, stateCallback);

        }else {
            throw new UAuthException(UAuthErrCode.ERR_BAD_PARAMETERS, "callback shall not be null");
        }

    }

    /**
     * Authenticate using the shared state callback.
     */
    public static void authenticate(@NonNull Context context, String userId, Integer scene, AuthenticatorType authenticatorType,
                                    final IAuthenticatorCallback<AuthenticateResult> callback) {
        authenticate(context, userId, scene, authenticatorType, callback, stateCallback);
    }

    /**
     * Uses the same gatekeeping as bind: init flag, authenticator present, slot claimed, then a
     * context required for every type but SEAMLESS. A null callback throws UAuthException.
     */
    public static void authenticate(@NonNull Context context, String userId,
                                    Integer scene, AuthenticatorType authenticatorType,
                                    final IAuthenticatorCallback<AuthenticateResult> callback,
                                    IAuthenticatorStateCallback stateCallback) {
        if(callback!=null) {
            if (!isInitialized()) {
                LoggerProvider.logger.e(TAG, "UAuthApi not initialized");
                callback.onResult(new AuthenticateResult(UAuthErrCode.ERR_BAD_STATE));
                return;
            }
            Authenticator authenticator = getAuthenticator(authenticatorType);

            if (authenticator == null) {
                callback.onResult(new AuthenticateResult(UAuthErrCode.ERR_NOT_SUPPORTED));
                return;
            }

            if (!tryStartOperation(authenticator)) {
                callback.onResult(new AuthenticateResult(UAuthErrCode.ERR_BUSY));
                return;
            }
            // This failure comes after the slot is taken, so the slot is cleared before the error
            // result goes out.
            if (context == null && !authenticatorType.equals(AuthenticatorType.SEAMLESS)) {
                clearRunningAuthenticator();
                callback.onResult(new AuthenticateResult(UAuthErrCode.ERR_BAD_PARAMETERS,
                        "context shall not be NULL"));
                return;
            }
            //notice auth state callbacks require context
            stateCallback.setContext(context);
            // The slot stays held until the authenticator reports. A cancel from
            // cancelRunningAuthentication or a dialog still ends here through this wrapper.
            authenticator.authenticate(userId, scene, new IAuthenticatorCallback<AuthenticateResult>() {
                @Override
                public void onResult(@NonNull AuthenticateResult result) {
                    // Clearing the slot first lets the caller start a new operation straight from
                    // inside its result callback.
                    clearRunningAuthenticator();
                    callback.onResult(result);
                }
            }, stateCallback);
        }else {
            throw new UAuthException(UAuthErrCode.ERR_BAD_PARAMETERS, "Null callback");
        }
    }

    /**
     * Returns false, with a log entry, before init or for an authenticator that was never built.
     * Otherwise the answer comes from isSceneBound for that scene.
     */
    public static boolean isUserCredentialBinded(AuthenticatorType authenticatorType,
                                                 Integer scene) {
        if (!isInitialized()) {
            LoggerProvider.logger.e(TAG, "UAuthApi not initialized");
            return false;
        }
        Authenticator authenticator = getAuthenticator(authenticatorType);
        if (authenticator == null) {
            LoggerProvider.logger.e(TAG, "Authenticator " +
                    authenticatorType.name() + " not supported");
            return false;
        }
        return authenticator.isSceneBound(scene);
    }

    /**
     * Returns false before init or when the chosen authenticator is absent. Otherwise it returns
     * what removeSceneKey reports. It does not check or claim the running slot.
     */
    public static boolean removeUserCredentialBinding(
            AuthenticatorType authenticatorType, Integer scene) {
        if (!isInitialized()) {
            LoggerProvider.logger.e(TAG, "UAuthApi not initialized");
            return false;
        }
        Authenticator authenticator = getAuthenticator(authenticatorType);

        if (authenticator == null) {
            LoggerProvider.logger.e(TAG, "Authenticator authenticatorType not supported");
            return false;
        }
        return authenticator.removeSceneKey(scene);
    }

    /**
     * Asks the running authenticator to cancel and leaves the slot as is. The slot is emptied only
     * by the wrapped result callbacks or by the failed context check, not here.
     */
    public static void cancelRunningAuthentication() {
        if (!isInitialized()) {
            LoggerProvider.logger.e(TAG, "UAuthApi not initialized");
            return;
        }
        Authenticator authentication = getRunningAuthenticator();
        if (authentication == null) {
            return;
        }
        authentication.cancel();
    }

    /**
     * Default state callback: turns authenticator events into progress hints, error alerts and
     * PIN-entry dialogs. Each is posted to the main handler and built from the context stored by
     * setContext.
     */
    private static class AuthStateDialogs implements IAuthenticatorStateCallback {

        /**
         * Static, so one progress dialog is shared across all instances. showHint always dismisses
         * the previous one before showing the next.
         */
        public static ProgressDialog progressDialog;
        /**
         * Set through setContext before each operation. Every hint, error alert and PIN dialog is
         * built from it.
         */
        public Context context;
        /**
         * Time of the last progress dialog shown; dismissProgressDelayed uses it to keep a hint on
         * screen for at least 500 ms.
         */
        public long lastShowTime = 0;

        /**
         * Shows a cancelable hint asking the user to press a finger. Cancelling it calls
         * cancelRunningAuthentication through showHint's cancel listener.
         */
        @Override
        public void onStartFingerprintAuthentication() {
            LoggerProvider.logger.d(TAG, "start fingerprint authentication");
            showHint(AuthenticatorType.FINGERPRINT, context.getString(R.string.uauth_hint_press_finger), true);
        }

        /**
         * The three MIX_3 codes are ignored only when their hint is an empty string. With any
         * other hint text they fall through to the retry message below.
         */
        @Override
        public void onFingerprintAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            if ("".equals(helpString) && (helpMsgId == UAuthDialogHelpCode.MIX_3_RELATED_CODE_I
                    || helpMsgId == UAuthDialogHelpCode.MIX_3_RELATED_CODE_II
                    || helpMsgId == UAuthDialogHelpCode.MIX_3_RELATED_CODE_III)) {
                return;
            }

            // The two prepare-key codes get their own hints. Every other code shows the generic
            // retry hint, and the raw code and hint text go to the log.
            if (helpMsgId == UAuthDialogHelpCode.SHOW_PREPARE_KEY_HINT) {
                showHint(AuthenticatorType.FINGERPRINT, context.getString(R.string.uauth_hint_prepare_key), true);
            } else if (helpMsgId == UAuthDialogHelpCode.SHOW_PREPARE_KEY_RETRY_HINT) {
                showHint(AuthenticatorType.FINGERPRINT, context.getString(R.string.uauth_hint_prepare_key_again), true);
            } else {
                LoggerProvider.logger.d(TAG, "authenticate fingerprint help with help code = " + helpMsgId + ", hint = " + helpString);
                showHint(AuthenticatorType.FINGERPRINT, context.getString(R.string.uauth_hint_authenticate_retry), true);
            }
        }

        /**
         * Success only dismisses the progress dialog, after the 500 ms minimum display time.
         */
        @Override
        public void onFingerprintAuthenticationSucceed() {
            LoggerProvider.logger.d(TAG, "fingerprint authentication succeeds");
            dismissProgressDelayed();
        }

        /**
         * A failed match keeps the dialog flow open: it replaces the hint with a cancelable retry
         * prompt.
         */
        @Override
        public void onFingerprintAuthenticationFailed() {
            LoggerProvider.logger.d(TAG, "fingerprint authentication fails");
            showHint(AuthenticatorType.FINGERPRINT, context.getString(R.string.uauth_hint_authenticate_retry), true);
        }

        /**
         * Cancel dismisses the progress dialog after the same minimum display time and shows no
         * alert.
         */
        @Override
        public void onFingerprintAuthenticationCancelled() {
            LoggerProvider.logger.d(TAG, "fingerprint authentication cancelled");
            dismissProgressDelayed();
        }

        /**
         * Chooses the alert text from the error code. Only the no-enrolled-fingerprint code and 25
         * get specific texts; all other codes get the check-the-log message.
         */
        @Override
        public void onFingerprintAuthenticationError(int errMsgId, CharSequence hint) {
            LoggerProvider.logger.e(TAG, "failed in fingerprint authentication with code = " + errMsgId + ", hint = " + hint);

            String hintText;
            if (errMsgId == UAuthErrCode.ERR_NO_FINGERPRINT_ENROLLED) {
                hintText = context.getString(R.string.uauth_hint_not_enroll_any_fingerprint);
            } else if (errMsgId == 25) {
                hintText = context.getString(R.string.uauth_hint_failed_too_many_times);
            } else {
                hintText = context.getString(R.string.uauth_hint_authenticate_failed_and_need_to_check_log);
            }

            // The alert runs on the main handler after the progress dialog is dismissed, so the
            // two never show at once.
            MainHandler.getInstance().handler.post(() -> {
                dismissProgressDialog();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(hintText)
                        .setTitle(context.getString(R.string.uauth_hint_authenticate_error));
                AlertDialog authErrorDialog = builder.create();
                authErrorDialog.show();
            });
        }

        /**
         * Binding asks twice. The first entry is kept in the closure and compared with the second.
         * For example, entering 1234 then 1243 gives onPasswordError(1), while 1234 twice passes
         * 1234 on.
         */
        @Override
        public void onStartPasswordBinding(PasswordContext passwordContext) {
            showPasswordDialog(new PasswordContext() {
                @Override
                public void onPasswordEntered(String password) {
                    showPasswordDialog(new PasswordContext() {
                        @Override
                        public void onPasswordEntered(String input) {
                            if (input.equals(password)) {
                                passwordContext.onPasswordEntered(input);
                            } else {
                                // A mismatch is reported with error 1. Closing either dialog
                                // instead forwards the 0 that showPasswordDialog sends from
                                // onClose.
                                passwordContext.onPasswordError(1);
                            }
                        }

                        @Override
                        public void onPasswordError(int error) {
                            passwordContext.onPasswordError(error);
                        }
                    }, context.getString(R.string.uauth_hint_input_pwd_again));
                }

                @Override
                public void onPasswordError(int error) {
                    passwordContext.onPasswordError(error);
                }
            }, context.getString(R.string.uauth_hint_input_password));
        }

        /**
         * Authentication asks for the password once and passes the entry or close straight to the
         * given context.
         */
        @Override
        public void onStartPasswordAuthentication(PasswordContext passwordContext) {
            showPasswordDialog(passwordContext, context.getString(R.string.uauth_hint_input_password));
        }

        /**
         * Only three help codes do anything; any other code is silently ignored. The binding and
         * authenticating hints are not cancelable, so the back key cannot abort them.
         */
        @Override
        public void onPasswordAuthenticationHelp(int helpCode, CharSequence hint) {
            if (helpCode == UAuthDialogHelpCode.DISMISS_HINT) {
                dismissProgressDelayed();
            } else if (helpCode == UAuthDialogHelpCode.PIN_BINDING_HINT) {
                showHint(AuthenticatorType.PASSWORD, context.getString(R.string.uauth_hint_binding), false);
            } else if (helpCode == UAuthDialogHelpCode.PIN_AUTHENTICATING_HINT) {
                showHint(AuthenticatorType.PASSWORD, context.getString(R.string.uauth_hint_authenticating), false);
            }
        }

        /**
         * Maps seven known error codes to specific alert texts and all others to the check-the-log
         * message.
         */
        @Override
        public void onPasswordAuthenticationError(int errMsgId, CharSequence hint) {
            LoggerProvider.logger.e(TAG, "failed in fingerprint authentication with code = " + errMsgId + ", hint = " + hint);

            String hintText;
            if (errMsgId == UAuthErrCode.ERR_BIZ_KEY_NOT_EXIST) {
                hintText = context.getString(R.string.uauth_hint_not_bind_yet);
            } else if (errMsgId == UAuthErrCode.ERR_INVALID_SCENE) {
                hintText = context.getString(R.string.uauth_hint_invalid_scene);
            } else if (errMsgId == UAuthErrCode.ERR_ALREADY_BIND) {
                hintText = context.getString(R.string.uauth_hint_already_bind);
            } else if (errMsgId == UAuthErrCode.ERR_INVALID_PASSWORD) {
                hintText = context.getString(R.string.uauth_hint_wrong_pwd);
            }else if (errMsgId == UAuthErrCode.ERR_DIFFERENT_PASSWORD) {
                hintText = context.getString(R.string.uauth_hint_different_pwd_error);
            }
            else if (errMsgId == UAuthErrCode.ERR_FAILED_TOO_MANY_TIMES) {
                hintText = context.getString(R.string.uauth_hint_failed_too_many_times);
            } else if (errMsgId == UAuthErrCode.ERR_MAC_INVALID) {
                hintText = context.getString(R.string.uauth_hint_already_bind_and_pwd_invalid);
            } else {
                hintText = context.getString(R.string.uauth_hint_authenticate_failed_and_need_to_check_log);
            }

            // The alert is posted to the main handler and dismisses any progress hint first, the
            // same as the fingerprint error path.
            MainHandler.getInstance().handler.post(() -> {
                dismissProgressDialog();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(hintText)
                        .setTitle(context.getString(R.string.uauth_hint_authenticate_error));
                AlertDialog authErrorDialog = builder.create();
                authErrorDialog.show();
            });
        }

        /**
         * First step of a password change: one prompt for the current password, with no
         * confirmation.
         */
        @Override
        public void onPreparePasswordChange(PasswordContext passwordContext) {
            showPasswordDialog(passwordContext, context.getString(R.string.uauth_hint_input_pre_password));
        }

        /**
         * Second step of a password change: asks for the new password twice, with the same
         * compare-and-error-1 rule as binding.
         */
        @Override
        public void onFinishPasswordChange(PasswordContext passwordContext) {
            showPasswordDialog(new PasswordContext() {
                @Override
                public void onPasswordEntered(String password) {
                    // double-check
                    showPasswordDialog(new PasswordContext() {
                        @Override
                        public void onPasswordEntered(String input) {
                            // Only an exact match reaches the caller. If the texts differ, neither
                            // entry is passed on.
                            if (input.equals(password)) {
                                passwordContext.onPasswordEntered(input);
                            } else {
                                passwordContext.onPasswordError(1);
                            }
                        }

                        @Override
                        public void onPasswordError(int error) {
                            passwordContext.onPasswordError(error);
                        }
                    }, context.getString(R.string.uauth_hint_input_new_pwd_again));
                }

                @Override
                public void onPasswordError(int error) {
                    passwordContext.onPasswordError(error);
                }
            }, context.getString(R.string.uauth_hint_input_new_password));
        }

        /**
         * Stores the context that every following dialog uses. bind and authenticate call it even
         * when a SEAMLESS request passed a null context.
         */
        @Override
        public void setContext(@NonNull Context context) {
            this.context = context;
        }

        /**
         * Only a dialog that is still showing is dismissed and the shared reference cleared.
         * Calling it with nothing shown does nothing.
         */
        public final void dismissProgressDialog() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        // keeps the progress dialog visible for at least 500 ms
        public final void dismissProgressDelayed() {
            // Example: a hint shown 200 ms ago is dismissed after 300 ms more. One shown 800 ms
            // ago, or never shown (lastShowTime 0), is dismissed with no delay.
            long interval = System.currentTimeMillis() - lastShowTime;
            MainHandler.getInstance().handler.postDelayed(() -> dismissProgressDialog(),
                    interval >= 500 ? 0 : 500 - interval);
        }

        /**
         * Replaces whatever progress hint is showing with a new indeterminate one. The type
         * argument plays no part in the result.
         */
        public final void showHint(AuthenticatorType type, String hint, boolean cancelable) {
            MainHandler.getInstance().handler.post(() -> {
                // The show time is recorded on the main thread, right before the dialog appears,
                // so dismissProgressDelayed measures from the real display time.
                lastShowTime = System.currentTimeMillis();

                dismissProgressDialog();

                // Built cancelable so that it has a cancel listener. Cancelling stops the running
                // authenticator and then dismisses the dialog through the delayed path.
                progressDialog = ProgressDialog.show(context, "", hint, true, true,
                        dialog -> {
                            cancelRunningAuthentication();
                            dismissProgressDelayed();
                        }
                );
                // This overrides the cancelable argument passed to ProgressDialog.show, so
                // password hints shown with false cannot be dismissed by the user.
                progressDialog.setCancelable(cancelable);
            });
        }

        /**
         * Posts a bottom-anchored PIN dialog with the given prompt text. Exactly one of the
         * context's two methods is called per dialog: onPasswordEntered with the typed text, or
         * onPasswordError(0) on close.
         */
        public final void showPasswordDialog(PasswordContext passwordContext, String message) {
            MainHandler.getInstance().handler.post(() -> {

                AlertDialog payPassDialog;
                int themeResId = R.style.dialog_pin_theme;
                AlertDialog.Builder builder;
                View passwordView = LayoutInflater.from(context).inflate(R.layout.view_pwd_dialog, null);
                builder = new AlertDialog.Builder(context, themeResId);

                payPassDialog = builder.create();
                payPassDialog.setCancelable(false);//not allow touch outside
                // The dialog is shown before its window is changed, because the dim amount, layout
                // size, content view, animation and gravity are set on the window of a dialog that
                // is already showing.
                payPassDialog.show();

                payPassDialog.getWindow().setDimAmount(0.4f);
                Window window = payPassDialog.getWindow();
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                window.setContentView(passwordView);
                payPassDialog.setCanceledOnTouchOutside(false);//not allow
                window.setWindowAnimations(R.style.dialogOpenAnimation);
                window.setGravity(Gravity.BOTTOM);

                PayPassView payPassView = passwordView.findViewById(R.id.pay_View);
                payPassView.setPayClickListener(new PayPassView.OnPayClickListener() {
                    @Override
                    public void onPasswordInput(String password) {
                        // The context is told before the dialog goes away. For binding and
                        // password change this chains straight into the confirmation dialog.
                        passwordContext.onPasswordEntered(password);
                        dismissDialog(payPassDialog);
                    }

                    @Override
                    public void onClose() {
                        // Closing reports 0, which the two-step flows forward unchanged to the
                        // outer context.
                        passwordContext.onPasswordError(0);
                        dismissDialog(payPassDialog);
                    }
                });

                payPassView.setHintText(message);
                payPassDialog.setCancelable(false);
                payPassDialog.show();

            });
        }

        /**
         * Dismisses only a dialog that is still showing, so a second call on the same dialog does
         * nothing.
         */
        public final void dismissDialog(AlertDialog passwordDialog) {
            if (passwordDialog != null && passwordDialog.isShowing()) {
                passwordDialog.dismiss();
            }
        }
    }

    /**
     * Release UAuth
     */
    public static synchronized void release() {
        // Resets each authenticator that exists and clears the flag so the next init rebuilds.
        // Method-level synchronized uses the same class lock as init and the slot helpers.
        if (isInitialized()) {
            if (fingerprintAuthenticator != null) {
                fingerprintAuthenticator.reset();
            }

            if (passwordAuthenticator != null) {
                passwordAuthenticator.reset();
            }

            if (seamlessAuthenticator != null) {
                seamlessAuthenticator.reset();
            }

            // The authenticator fields, running slot, state callback and fingerprintSupported are
            // not cleared here. Only the flag goes back to false.
            initialized = false;
        }
    }

    /**
     * change the password
     */
    public static void changePassword(@NonNull Context context, Integer scene,
                                      final IAuthenticatorCallback<PasswordChangeResult> callback) {
        // Password change always goes to passwordAuthenticator. Failures are reported as
        // PasswordChangeResult(false), or as ERR_BAD_PARAMETERS for a null context, and a null
        // callback throws UAuthException.
        if(callback != null) {
            if (!isInitialized()) {
                LoggerProvider.logger.e(TAG, "UAuthApi not initialized");
                callback.onResult(new PasswordChangeResult(false));
                return;
            }
            Authenticator authenticator = passwordAuthenticator;

            if (authenticator == null) {
                callback.onResult(new PasswordChangeResult(false));
                return;
            }
            // The context is required here for every case, because the password flow always shows
            // PIN dialogs through the state callback.
            if (context == null) {
                callback.onResult(new PasswordChangeResult(UAuthErrCode.ERR_BAD_PARAMETERS,
                        "context shall not be NULL"));
                return;
            }
            //notice auth state callbacks require context
            stateCallback.setContext(context);
            // The caller's callback is passed through unwrapped, since this path never claims the
            // running slot.
            authenticator.changePassword(scene, callback, stateCallback);


        }else {
            throw new UAuthException(UAuthErrCode.ERR_BAD_PARAMETERS, "callback is not nullable");
        }

    }
    /**
     * change user reference string
     *
     * @param appId
     *          the new user reference string
     * @param callback
     *          receives false on failure
     */
    public static void changeUserReferenceString (String appId, int[] scene,
                                                  @NonNull final IAuthenticatorCallback<Boolean> callback){
        // Before init it answers false at once and touches no authenticator.
        if (!isInitialized()) {
            LoggerProvider.logger.e(TAG, "UAuthApi not initialized");
            callback.onResult(false);
            return;
        }
        synchronized (UAuthApi.class) {
            // The slot is checked directly but not claimed, so an operation may start while the
            // updates below are still in progress.
            if (runningAuthenticator == null) {
                // the first failure, or else the seamless result, is the one answer
                final AtomicBoolean answered = new AtomicBoolean();
                //update fp authenticator
                if (fingerprintSupported){
                    // The fingerprint authenticator is updated only when fingerprintSupported is
                    // true. Its success is never reported; only a failure can answer the caller.
                    fingerprintAuthenticator.prepareBiometric(appId, scene, new IAuthenticatorCallback<Boolean>() {
                        @Override
                        public void onResult(@NonNull Boolean result) {
                            if (!result && answered.compareAndSet(false, true)) {
                                callback.onResult(result);
                            }
                        }
                    });
                }
                //update pwd authenticator
                passwordAuthenticator.prepareBiometric(appId, scene, new IAuthenticatorCallback<Boolean>() {
                    @Override
                    public void onResult(@NonNull Boolean result) {
                        // Only a failure may answer. compareAndSet makes sure it is the single
                        // answer even if other updates fail at the same time.
                        if (!result && answered.compareAndSet(false, true)) {
                            callback.onResult(result);
                        }
                    }
                });
                //update seamless authenticator
                seamlessAuthenticator.prepareBiometric(appId, scene, new IAuthenticatorCallback<Boolean>() {
                    @Override
                    public void onResult(@NonNull Boolean result) {
                        // The seamless result, true or false, answers unless another update
                        // answered first. For example, if seamless reports true before the
                        // password update reports false, the caller gets true and the later
                        // failure is dropped.
                        if (answered.compareAndSet(false, true)) {
                            callback.onResult(result);
                        }
                    }
                });
            } else {
                // While any bind or authenticate holds the slot, no authenticator is updated and
                // the caller gets false.
                LoggerProvider.logger.e(TAG, "UAuthApi is busy");
                callback.onResult(false);
            }
        }

    }

    /**
     * get the version of the SDK<br>
     *
     * @return the version of the SDK
     */
    public static String getSdkVersion() {
        // Fixed string compiled into the class; it changes only when this literal is edited.
        return "2.2.14-release";
    }
}

/*
 * Connects the platform fingerprint prompt to AuthenticatorCompat.AuthCallback. authenticate wraps
 * the adapter's Signature in a FingerprintManager.CryptoObject, so a successful match unlocks that
 * signature for signing. It then forwards each of the four platform callbacks to the AuthCallback
 * method of the same name. SignatureAdapter only carries the Signature into that call.
 */
package app.keymaster.core.legacy.auth;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.os.Handler;

import app.keymaster.core.compat.authenticator.AuthenticatorCompat;

import java.security.Signature;

/**
 * Unlocks a signature through the fingerprint sensor (FingerprintManager) and reports to an
 * AuthenticatorCompat.AuthCallback.
 */
public class SignatureExecutor {

    /**
     * Used only to look up the fingerprint system service each time authenticate runs.
     */
    public final Context context;

    public SignatureExecutor(Context context) {
        this.context = context;
    }

    /**
     * The signature handed to the sensor.
     */
    public static class SignatureAdapter {
        public final Signature signature;

        public SignatureAdapter(Signature signature) {
            this.signature = signature;
        }
    }

    /**
     * Starts the fingerprint prompt; a null handler delivers the callbacks on the main looper.
     */
    @SuppressWarnings("deprecation")
    public void authenticate(SignatureAdapter adapter, int flags, CancellationSignal cancellationSignal,
                             final AuthenticatorCompat.AuthCallback callback, Handler handler) {
        FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        // The flags, cancellation signal and handler go to the platform unchanged, so cancelling
        // the signal ends the prompt and no more callbacks arrive.
        fingerprintManager.authenticate(new FingerprintManager.CryptoObject(adapter.signature), cancellationSignal, flags,
                new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errMsgId, CharSequence errString) {
                        callback.onAuthenticationError(errMsgId, errString);
                    }

                    @Override
                    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                        callback.onAuthenticationHelp(helpMsgId, helpString);
                    }

                    // The AuthenticationResult is dropped, so the callback learns only that the
                    // match succeeded. The unlocked object is the Signature the adapter already
                    // holds.
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        callback.onAuthenticationSucceeded();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        callback.onAuthenticationFailed();
                    }
                }, handler);
    }
}

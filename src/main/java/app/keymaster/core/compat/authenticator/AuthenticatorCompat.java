package app.keymaster.core.compat.authenticator;

/**
 * Holds the callback through which the fingerprint sensor reports to a signature session.
 */
public class AuthenticatorCompat {

    /**
     * What the sensor reports: an error ends the prompt, help and failure keep it open, success
     * unlocks the signature.
     */
    public interface AuthCallback {
        /**
         * The message ids are the fingerprint sensor's own codes, passed through unchanged by
         * SignatureExecutor.
         */
        void onAuthenticationError(int errMsgId, CharSequence errString);

        void onAuthenticationHelp(int helpMsgId, CharSequence helpString);

        /**
         * No result argument: the caller goes on with the signature it handed in, which this
         * success has unlocked.
         */
        void onAuthenticationSucceeded();

        void onAuthenticationFailed();
    }
}

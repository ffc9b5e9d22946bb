package app.keymaster.legacy;

import android.os.CancellationSignal;

import app.keymaster.core.compat.authenticator.AuthenticatorCompat;
import app.keymaster.core.legacy.auth.SignatureExecutor;

import java.security.SignatureException;

/**
 * A signature on one auth key: authenticate unlocks it through the fingerprint sensor, then the
 * data goes in with update and finish returns [4-byte length][data][signature].
 */
public interface SignatureSession {

    /**
     * Only valid after authenticate has reported success, since the signature is unlocked only
     * then.
     */
    void update(byte[] data) throws SignatureException;

    /**
     * The length prefix marks where the data ends: with 10 bytes of data, the signature starts at
     * offset 4 + 10 = 14.
     */
    byte[] finish() throws SignatureException;

    void authenticate(SignatureExecutor executor, CancellationSignal signal, AuthenticatorCompat.AuthCallback callback);

    String getKeyName();
}

package app.common.core.keymaster;

import android.content.Context;

import com.fennetix.uauth.authenticator.IAuthenticatorCallback;

import app.keymaster.legacy.Keymaster3Provider;
import app.keymaster.legacy.KeymasterLegacyImpl;

/**
 * Tells whether a key backend for fingerprint keys works on this device.
 */
public class LegacySupportChecker {

    /**
     * Calls back on the calling thread, true when either the keymaster 3 or the legacy keymaster
     * provider is supported.
     */
    public static void checkBiometricSupport(Context context, IAuthenticatorCallback<Boolean> callback) {
        // Keymaster 3 is checked first; the legacy provider is checked only when keymaster 3 is
        // not supported.
        callback.onResult(new Keymaster3Provider().isSupported() || new KeymasterLegacyImpl().isSupported());
    }
}

/*
 * Resets static SDK state between UAuth tests and drives the Robolectric main looper and the PIN
 * sheet. freshPhone puts the key stores and UAuthApi back to their first state. waitFor and await
 * poll for a callback's result while idling the looper. sheet and typePin find the empty PIN sheet
 * on screen and tap digits on its keyboard, and signs and publicKey verify SHA256withRSA
 * signatures against PEM keys taken from the models.
 */
package com.fennetix.uauth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.fennetix.common.Core;
import com.fennetix.uauth.authenticator.IAuthenticatorCallback;
import com.fennetix.uauth.model.AttestablePubKeyModel;
import com.fennetix.uauth.view.NumberKeyboardView;
import com.fennetix.uauth.view.PayPassView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.function.Supplier;

import app.auth.log.provider.LoggerProvider;
import stubs.crypto.ShadowCryptoKeyManager;
import stubs.keystore.AndroidKeyStoreProvider;

/** Shared by the UAuth tests: a fresh phone, waiting for results, typing on the PIN sheet. */
public class UAuthTestHelper {

    /** Empty key stores and an UAuthApi that was never initialised. */
    public static Application freshPhone() {
        // Installs the test AndroidKeyStore provider and clears the crypto key manager. release
        // and the field resets then clear any UAuthApi and logger state an earlier test left
        // behind.
        AndroidKeyStoreProvider.install();
        ShadowCryptoKeyManager.reset();
        UAuthApi.release();
        UAuthApi.fingerprintSupported = false;
        UAuthApi.runningAuthenticator = null;
        LoggerProvider.logger = new LoggerProvider.DefaultLogger();
        // Core is set up with a fixed id string before the Robolectric application is returned.
        Core.setUp("test-spid");
        return RuntimeEnvironment.getApplication();
    }

    public static <T> T await(Consumer<IAuthenticatorCallback<T>> call) {
        AtomicReference<T> result = new AtomicReference<>();
        // result::set serves as the callback. A call that never delivers a non-null value makes
        // this wait the full 30 seconds and return null.
        call.accept(result::set);
        return waitFor(result::get);
    }

    /** Runs the main looper until the supplier gives a value (background tasks finish meanwhile). */
    public static <T> T waitFor(Supplier<T> value) {
        // On timeout the last value, null, is returned, so a supplier whose real result is null
        // cannot be told apart from a timeout.
        long end = System.currentTimeMillis() + 30000;
        T t;
        while ((t = value.get()) == null && System.currentTimeMillis() < end) {
            // Idling runs work posted to the main looper, such as UI callbacks, and the 5 ms park
            // gives background threads time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(5_000_000);
        }
        return t;
    }

    /** The PIN sheet on screen that is still empty. */
    public static PayPassView sheet() {
        return waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                PayPassView view = dialog.isShowing() ? dialog.findViewById(R.id.pay_View) : null;
                // Only an empty field counts. After one sheet is filled, the next call waits for
                // the following sheet rather than returning the filled one.
                if (view != null && view.passwordView.length() == 0) {
                    return view;
                }
            }
            return null;
        });
    }

    /** Taps the PIN's digits on the sheet's number keyboard. */
    public static void typePin(String pin) {
        NumberKeyboardView keyboard = sheet().keyboardView;
        for (char digit : pin.toCharArray()) {
            for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
                // Key codes are character codes, so the char '1' matches the key with code 49.
                if (key.codes[0] == digit) {
                    // Key positions are relative to the keyboard's content area, so the padding is
                    // added to hit the key's centre in view coordinates.
                    int x = key.x + key.width / 2 + keyboard.getPaddingLeft();
                    int y = key.y + key.height / 2 + keyboard.getPaddingTop();
                    long now = SystemClock.uptimeMillis();
                    keyboard.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                    // A down and an up at the same point, 100 ms apart, form one tap. A digit with
                    // no key on the keyboard is skipped silently.
                    keyboard.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
                }
            }
        }
        // Lets the sheet's handlers for the taps run before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether signature (Base64) is data's SHA256withRSA signature by the key. */
    public static boolean signs(PublicKey key, String data, String signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        // data is signed as the bytes of the string in the platform charset, so callers pass the
        // Base64 text itself, not its decoded form.
        verifier.update(data.getBytes());
        return verifier.verify(Base64.getMimeDecoder().decode(signature));
    }

    /** The public key of a model whose getPublicKey gives PEM. */
    public static PublicKey publicKey(AttestablePubKeyModel model) throws Exception {
        // The basic decoder rejects whitespace, so the armor lines and all whitespace are removed
        // first; the key is always parsed as RSA.
        String pem = model.getPublicKey().replaceAll("-----[A-Z ]+-----|\\s", "");
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));
    }
}

/*
 * Exercises the fingerprint authenticator of UAuthApi under Robolectric, with
 * ShadowFingerprintManager playing the sensor. setUp gives each test a fresh application whose
 * sensor has hardware, an enrolled finger and the USE_FINGERPRINT permission; a test then turns
 * one of these off to reach a failure path. The sensor is driven through authenticationSucceeds
 * and authenticationFails, or by calling the pending AuthenticationCallback by hand. Asynchronous
 * results land in AtomicReferences read with waitFor. Signatures are checked against the public
 * key that AndroidKeyStore holds under the reported key name.
 */
package app.auth.password;

import static com.fennetix.uauth.UAuthApi.AuthenticatorType.FINGERPRINT;
import static com.fennetix.uauth.UAuthTestHelper.await;
import static com.fennetix.uauth.UAuthTestHelper.signs;
import static com.fennetix.uauth.UAuthTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import com.fennetix.uauth.UAuthApi;
import com.fennetix.uauth.UAuthApi.IAuthenticatorStateCallback;
import com.fennetix.uauth.UAuthTestHelper;
import com.fennetix.uauth.model.AttestablePubKeyModel;
import com.fennetix.uauth.model.AuthenticateResult;
import com.fennetix.uauth.model.BindingParameters;
import com.fennetix.uauth.model.BindingResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.security.KeyStore;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.keymaster.legacy.AppConfig;
import app.keymaster.legacy.Keymaster3Provider;
import app.keymaster.legacy.KeymasterLegacyImpl;

@RunWith(RobolectricTestRunner.class)
public class FingerprintAuthenticatorTest {
    /**
     * Scene id registered by init and passed to every bind, authenticate, query and remove call;
     * bindings are looked up per authenticator type and scene.
     */
    static final int SCENE = 2;
    Application app;
    ShadowFingerprintManager sensor;

    @Before
    public void setUp() {
        app = UAuthTestHelper.freshPhone();
        // Takes the shadow of the application's FingerprintManager, so hardware, enrolment and
        // prompt state are set on that system service.
        sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
    }

    boolean init() {
        // await hands a callback to UAuthApi.init and blocks until it fires, returning the boolean
        // init reported.
        return await(cb -> UAuthApi.init(app, new int[]{SCENE}, cb));
    }

    static PublicKey keystoreKey(String alias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // load(null) must run before AndroidKeyStore entries can be read.
        keyStore.load(null);
        return keyStore.getCertificate(alias).getPublicKey();
    }

    static FingerprintManager.AuthenticationCallback pendingPrompt() {
        // Reads the shadow's static pendingCallback by reflection: the callback of the prompt
        // still waiting for a finger, or null after cancellation.
        return ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
    }

    @Test
    public void initReportsFingerprintOnlyWithHardwareAndPermission() {
        assertTrue(init());
        assertTrue(UAuthApi.isFingerprintAuthenticationSupported());

        // release comes before each further init so the changed sensor state is evaluated again;
        // the failing cases are, in turn, no hardware, then hardware back with the permission
        // denied.
        UAuthApi.release();
        sensor.setIsHardwareDetected(false);
        assertFalse(init());

        UAuthApi.release();
        sensor.setIsHardwareDetected(true);
        shadowOf(app).denyPermissions(Manifest.permission.USE_FINGERPRINT);
        assertFalse(init());
    }

    @Test
    public void bindAndAuthenticateSignThroughTheSensorThenTheBindingIsRemoved() throws Exception {
        init();
        AtomicReference<BindingResult> binding = new AtomicReference<>();
        UAuthApi.bindUserCredential(app, "user", "bm9uY2U=", SCENE, FINGERPRINT, binding::set);
        // Runs queued main-looper work so the bind's prompt is pending before the sensor reports a
        // match.
        shadowOf(Looper.getMainLooper()).idle();
        sensor.authenticationSucceeds();
        BindingParameters bound = waitFor(binding::get).getParameters();
        String keyName = bound.businessKey.keyName;
        // The business key must be a KM key attested by the application key that AppConfig names.
        assertEquals(AttestablePubKeyModel.KeyType.KM, bound.businessKey.keyType);
        assertEquals(AppConfig.getInstance().appKeyName, bound.applicationKey.keyName);
        assertEquals(bound.applicationKey.keyName, bound.businessKey.attKeyName);
        // signs checks bound.signature over bound.data with the keystore's public key for keyName,
        // tying the signature to the key the binding created.
        assertTrue(signs(keystoreKey(keyName), bound.data, bound.signature));
        assertTrue(UAuthApi.isUserCredentialBinded(FINGERPRINT, SCENE));

        AtomicReference<AuthenticateResult> result = new AtomicReference<>();
        UAuthApi.authenticate(app, "business", SCENE, FINGERPRINT, result::set);
        sensor.authenticationSucceeds();
        AuthenticateResult signed = waitFor(result::get);
        // Authentication must sign with the same key that binding produced.
        assertEquals(keyName, signed.parameters.signingKeyName);
        assertTrue(signs(keystoreKey(keyName), signed.parameters.data, signed.parameters.signature));

        assertTrue(UAuthApi.removeUserCredentialBinding(FINGERPRINT, SCENE));
        assertFalse(UAuthApi.isUserCredentialBinded(FINGERPRINT, SCENE));
        // No sensor step follows, so await blocks until the unbound authenticate reports its error
        // on its own; the expected code is 102.
        AuthenticateResult unbound = await(cb -> UAuthApi.authenticate(app, "b", SCENE, FINGERPRINT, cb));
        assertEquals(102, unbound.getErrorCode());
    }

    @Test
    public void sensorErrorsAndHintsReachTheCallbacks() {
        init();
        List<String> hints = new ArrayList<>();
        // A dynamic proxy logs every IAuthenticatorStateCallback call by method name, appending
        // the first argument when it is an Integer. The expected list below therefore fixes both
        // the order of state calls and their codes.
        IAuthenticatorStateCallback recorder = (IAuthenticatorStateCallback) Proxy.newProxyInstance(
                IAuthenticatorStateCallback.class.getClassLoader(), new Class[]{IAuthenticatorStateCallback.class},
                (proxy, method, args) -> hints.add(method.getName() + (args != null && args[0] instanceof Integer ? args[0] : "")));
        AtomicReference<BindingResult> locked = new AtomicReference<>();
        UAuthApi.bindUserCredential(app, "user", "bm9uY2U=", SCENE, FINGERPRINT, locked::set, recorder);
        sensor.authenticationFails();
        // After one failed match, a lockout error is fed straight to the pending prompt; the
        // binding result then carries 25 and the recorder ends with
        // onFingerprintAuthenticationError25.
        pendingPrompt().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "locked out");
        assertEquals(25, waitFor(locked::get).getErrorCode());
        assertEquals(List.of("setContext", "onFingerprintAuthenticationHelp1024", "onStartFingerprintAuthentication",
                "onFingerprintAuthenticationFailed", "onFingerprintAuthenticationError25"), hints);

        AtomicReference<BindingResult> cancelled = new AtomicReference<>();
        UAuthApi.bindUserCredential(app, "user", "bm9uY2U=", SCENE, FINGERPRINT, cancelled::set);
        FingerprintManager.AuthenticationCallback prompt = pendingPrompt();
        // Cancelling clears the shadow's pending prompt; the cancel error is then delivered by
        // hand to the saved callback, and the binding reports -65525.
        UAuthApi.cancelRunningAuthentication();
        assertNull(pendingPrompt());
        prompt.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_CANCELED, "cancelled");
        assertEquals(-65525, waitFor(cancelled::get).getErrorCode());

        // With no enrolled finger, binding fails with 104 without a prompt, and once the main
        // looper runs an alert dialog carries the shown message.
        sensor.setHasEnrolledFingerprints(false);
        BindingResult noFinger = await(cb -> UAuthApi.bindUserCredential(app, "user", "bm9uY2U=", SCENE, FINGERPRINT, cb));
        assertEquals(104, noFinger.getErrorCode());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No fingerprint enrolled on this device",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aMissingAuthKeyIsNotValid() {
        // Both keymaster implementations must treat an alias absent from the keystore as not
        // valid.
        assertFalse(new Keymaster3Provider().isAuthKeyValid("UAUTH_missing", false));
        assertFalse(new KeymasterLegacyImpl().isAuthKeyValid("UAUTH_missing", false));
    }
}

/*
 * Exercises the UAuth API under Robolectric against fresh key stores in each test. It covers init
 * with scenes and an account, PIN binding and authentication through the on-screen PIN sheet, and
 * seamless binding and authentication that show no UI. It also covers binding queries and removal,
 * PIN change, account rekeying, the one-operation-at-a-time rule, and conversion of TLV EC keys
 * and certificate chains to PEM. Tests call init with scenes 2 and 3, bind on scene 2 only, and
 * use scene 3 as a known but unbound scene. PIN flows start a call, type digits on each sheet in
 * turn through the helper, and then wait for the callback's result.
 */
package com.fennetix.uauth;

import static com.fennetix.uauth.UAuthApi.AuthenticatorType.PASSWORD;
import static com.fennetix.uauth.UAuthApi.AuthenticatorType.SEAMLESS;
import static com.fennetix.uauth.UAuthTestHelper.await;
import static com.fennetix.uauth.UAuthTestHelper.publicKey;
import static com.fennetix.uauth.UAuthTestHelper.sheet;
import static com.fennetix.uauth.UAuthTestHelper.signs;
import static com.fennetix.uauth.UAuthTestHelper.typePin;
import static com.fennetix.uauth.UAuthTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Process;
import android.text.InputType;

import com.fennetix.common.utils.ILogger;
import com.fennetix.uauth.model.AttestablePubKeyModel;
import com.fennetix.uauth.model.AuthenticateResult;
import com.fennetix.uauth.model.CryptoPubKeyModel;
import com.fennetix.uauth.model.Keymaster3PubKeyModel;
import com.fennetix.uauth.model.BindingParameters;
import com.fennetix.uauth.model.BindingResult;
import com.fennetix.uauth.model.ISignatureResult;
import com.fennetix.uauth.model.PasswordChangeResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECPoint;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.auth.password.LegacySecureSeamlessAuthenticator;
import app.keymaster.legacy2.SeamlessAuth;
import sdk.support.security.ec.EcCurves;
import stubs.server.KeyServer;

@RunWith(RobolectricTestRunner.class)
public class UAuthApiTest {
    /**
     * SCENE is the only scene any test binds. UNBOUND_SCENE is passed to init but never bound,
     * unlike a scene such as 9 that init never saw.
     */
    static final int SCENE = 2, UNBOUND_SCENE = 3;
    Application app;

    @Before
    public void setUp() {
        app = UAuthTestHelper.freshPhone();
    }

    void init(String account) {
        // The init callback is expected to deliver false even on success; isInitialized is what
        // confirms that init took effect.
        assertFalse(await(cb -> UAuthApi.init(app, account, new int[]{SCENE, UNBOUND_SCENE}, cb)));
    }

    BindingResult bindPin(String first, String second) {
        AtomicReference<BindingResult> result = new AtomicReference<>();
        // The call returns before any PIN is typed. The first PIN goes to the first sheet and the
        // second to a fresh confirmation sheet, and only then is the result set.
        UAuthApi.bindUserCredential(app, "user", "bm9uY2U=", SCENE, PASSWORD, result::set);
        typePin(first);
        typePin(second);
        return waitFor(result::get);
    }

    AuthenticateResult authenticatePin(String pin) {
        AtomicReference<AuthenticateResult> result = new AtomicReference<>();
        UAuthApi.authenticate(app, "business", SCENE, PASSWORD, result::set);
        typePin(pin);
        return waitFor(result::get);
    }

    AuthenticateResult authenticate(UAuthApi.AuthenticatorType type, int scene) {
        return await(cb -> UAuthApi.authenticate(app, "business", scene, type, cb));
    }

    BindingResult bindSeamless() {
        // Seamless binding needs no UI, so a null context is passed; a PIN bind with a null
        // context fails instead.
        return await(cb -> UAuthApi.bindUserCredential(null, "user", "bm9uY2U=", SCENE, SEAMLESS, cb));
    }

    static PublicKey keystoreKey(String alias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore must be loaded before use; the AndroidKeyStore here is the provider that
        // freshPhone installs.
        keyStore.load(null);
        return keyStore.getCertificate(alias).getPublicKey();
    }

    static String decoded(String base64) {
        // The MIME decoder tolerates line breaks in the Base64 text. The bytes are turned into a
        // string in the platform charset.
        return new String(Base64.getMimeDecoder().decode(base64));
    }

    @Test
    public void initWithScenesAndAccountReleaseVersionAndLogger() {
        List<String> logs = new ArrayList<>();
        // A dynamic proxy implements ILogger and records each call as method name, colon and
        // second argument. The error logged before init therefore appears as "e:UAuthApi not
        // initialized".
        UAuthApi.setLogger((ILogger) Proxy.newProxyInstance(ILogger.class.getClassLoader(), new Class[]{ILogger.class},
                (proxy, method, args) -> logs.add(method.getName() + ":" + args[1])));
        // Binding before init fails with -65529 and logs the not-initialised message.
        assertEquals(-65529, bindSeamless().getErrorCode());
        assertTrue(logs.contains("e:UAuthApi not initialized"));

        init("alice");
        assertTrue(UAuthApi.isInitialized());
        // freshPhone cleared the fingerprint flag, so support is reported as absent.
        assertFalse(UAuthApi.isFingerprintAuthenticationSupported());
        // A second init without an account also delivers false and keeps the earlier account, as
        // the key name below still contains alice.
        assertFalse(await(cb -> UAuthApi.init(app, new int[]{SCENE}, cb)));
        // Worked example: uid, account alice, authenticator SEAMLESS and scene 2 give
        // UAUTH_<uid>_alice_SEAMLESS_AUTH_2 as the business key name.
        assertEquals("UAUTH_" + Process.myUid() + "_alice_SEAMLESS_AUTH_2", bindSeamless().getParameters().businessKey.keyName);

        UAuthApi.release();
        assertFalse(UAuthApi.isInitialized());
        // The version string is readable after release, with no init.
        assertEquals("2.2.14-release", UAuthApi.getSdkVersion());
    }

    @Test
    public void pinBindAsksTwiceAndSignsWithBothPublicKeys() throws Exception {
        init(null);
        // Matching entries on both sheets complete the bind. The asserts then tie the two keys
        // together: the business key's attKeyName names the application key.
        BindingParameters bound = bindPin("123456", "123456").getParameters();
        assertEquals(ISignatureResult.SignatureType.CRYPTO, bound.type);
        assertEquals(AttestablePubKeyModel.KeyType.CRYPTO_ASK, bound.applicationKey.keyType);
        assertEquals(AttestablePubKeyModel.KeyType.CRYPTO_AUTHK, bound.businessKey.keyType);
        assertEquals(bound.applicationKey.keyName, bound.businessKey.attKeyName);
        assertTrue(decoded(bound.data).contains("\"nonce\":\"bm9uY2U\\u003d\""));
        // The signature covers the Base64 data string itself and verifies with the business key as
        // SHA256withRSA.
        assertTrue(signs(publicKey(bound.businessKey), bound.data, bound.signature));

        // Two different PINs fail with 108. Two equal PINs on the scene already bound above fail
        // with -65536.
        assertEquals(108, bindPin("111111", "222222").getErrorCode());
        assertEquals(-65536, bindPin("999999", "999999").getErrorCode());
    }

    @Test
    public void pinAuthenticateSignsAndRefusesWrongPinUnboundAndForeignScene() throws Exception {
        init(null);
        bindPin("123456", "123456");
        AuthenticateResult signed = authenticatePin("123456");
        assertEquals(0, signed.getErrorCode());
        // The business string passed to authenticate is part of the signed JSON.
        assertTrue(decoded(signed.parameters.data).contains("\"business\":\"business\""));
        // The signature verifies with the key model returned in the result.
        assertTrue(signs(publicKey(signed.getAttestablePubKeyModel()), signed.parameters.data, signed.parameters.signature));

        // A wrong PIN gives 107, a scene given to init but never bound gives 102, and a scene init
        // never saw gives 105.
        assertEquals(107, authenticatePin("654321").getErrorCode());
        assertEquals(102, authenticate(PASSWORD, UNBOUND_SCENE).getErrorCode());
        assertEquals(105, authenticate(PASSWORD, 9).getErrorCode());
    }

    @Test
    public void seamlessBindsAndAuthenticatesWithoutUiInNonceAndRawForm() throws Exception {
        init(null);
        BindingParameters bound = bindSeamless().getParameters();
        String keyName = bound.businessKey.keyName;
        assertEquals(AttestablePubKeyModel.KeyType.KM, bound.businessKey.keyType);
        assertEquals(bound.applicationKey.keyName, bound.businessKey.attKeyName);
        // The seamless signing key lives in the AndroidKeyStore under the business key name, so
        // its certificate's key verifies the bind signature.
        assertTrue(signs(keystoreKey(keyName), bound.data, bound.signature));

        // Passing bytes instead of a string marks the result raw, and the signature then covers
        // those bytes directly.
        BindingResult raw = await(cb -> UAuthApi.bindUserCredential(null, "user", "raw".getBytes(), SCENE, SEAMLESS, cb));
        assertTrue(raw.getParameters().raw);
        assertTrue(signs(keystoreKey(keyName), "raw", raw.getParameters().signature));

        // Authentication signs with the same key the bind created.
        AuthenticateResult signed = authenticate(SEAMLESS, SCENE);
        assertEquals(keyName, signed.parameters.signingKeyName);
        assertTrue(signs(keystoreKey(keyName), signed.parameters.data, signed.parameters.signature));
        // No dialog was shown at any point in the seamless flow.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void queryAndRemoveBindings() {
        init(null);
        // Querying a binding that was never made gives false rather than an error.
        assertFalse(UAuthApi.isUserCredentialBinded(SEAMLESS, SCENE));
        bindSeamless();
        assertTrue(UAuthApi.isUserCredentialBinded(SEAMLESS, SCENE));
        assertTrue(UAuthApi.removeUserCredentialBinding(SEAMLESS, SCENE));
        assertFalse(UAuthApi.isUserCredentialBinded(SEAMLESS, SCENE));
        // After removal, authentication fails with 102, the same code as for a scene that was
        // never bound.
        assertEquals(102, authenticate(SEAMLESS, SCENE).getErrorCode());

        bindPin("123456", "123456");
        assertTrue(UAuthApi.isUserCredentialBinded(PASSWORD, SCENE));
        assertTrue(UAuthApi.removeUserCredentialBinding(PASSWORD, SCENE));
        assertFalse(UAuthApi.isUserCredentialBinded(PASSWORD, SCENE));
        // Removing a binding that is absent returns false.
        assertFalse(UAuthApi.removeUserCredentialBinding(PASSWORD, SCENE));
    }

    @Test
    public void changePinTakesOldPinThenNewPinTwice() {
        init(null);
        bindPin("123456", "123456");
        AtomicReference<PasswordChangeResult> changed = new AtomicReference<>();
        // changePassword opens three sheets in turn: one for the old PIN, then two for the new
        // PIN.
        UAuthApi.changePassword(app, SCENE, changed::set);
        typePin("123456");
        typePin("246810");
        typePin("246810");
        assertEquals(0, waitFor(changed::get).getErrorCode());
        assertEquals(0, authenticatePin("246810").getErrorCode());
        // After the change, the old PIN is refused with 107.
        assertEquals(107, authenticatePin("123456").getErrorCode());

        AtomicReference<PasswordChangeResult> refused = new AtomicReference<>();
        UAuthApi.changePassword(app, SCENE, refused::set);
        // Starting another change with the now-old PIN ends with a nonzero code after that single
        // sheet, so no new-PIN sheets are filled.
        typePin("123456");
        assertNotEquals(0, waitFor(refused::get).getErrorCode());
    }

    @Test
    public void changeUserReferenceRekeysTheAccount() {
        init(null);
        bindSeamless();
        // Changing the account for scene 2 delivers true and drops that scene's existing binding;
        // a new bind then uses bob in the key name.
        assertTrue(await(cb -> UAuthApi.changeUserReferenceString("bob", new int[]{SCENE}, cb)));
        assertFalse(UAuthApi.isUserCredentialBinded(SEAMLESS, SCENE));
        assertEquals("UAUTH_" + Process.myUid() + "_bob_SEAMLESS_AUTH_2", bindSeamless().getParameters().businessKey.keyName);
    }

    @Test
    public void oneOperationAtATimeUntilTheSheetIsClosed() {
        init(null);
        AtomicReference<BindingResult> pending = new AtomicReference<>();
        // This PIN bind is left waiting on its open sheet, so it holds the single operation slot.
        UAuthApi.bindUserCredential(app, "user", "bm9uY2U=", SCENE, PASSWORD, pending::set);
        // While the slot is held, a seamless authenticate is refused at once with 103 and an
        // account change delivers false.
        assertEquals(103, authenticate(SEAMLESS, SCENE).getErrorCode());
        assertFalse(await(cb -> UAuthApi.changeUserReferenceString("bob", new int[]{SCENE}, cb)));

        // Closing the sheet with its close button cancels the pending bind with -65525 and frees
        // the slot.
        sheet().findViewById(R.id.iv_close).performClick();
        assertEquals(-65525, waitFor(pending::get).getErrorCode());
        // A PIN bind with no context fails with -65530. The seamless bind after it succeeds, which
        // shows the slot is free again.
        BindingResult noContext = await(cb -> UAuthApi.bindUserCredential(null, "u", "n", SCENE, PASSWORD, cb));
        assertEquals(-65530, noContext.getErrorCode());
        assertEquals(0, bindSeamless().getErrorCode());
    }

    @Test
    public void pinSheetFieldIsATextPasswordField() {
        init(null);
        // The result is ignored; only the sheet's input field is inspected.
        UAuthApi.bindUserCredential(app, "user", "bm9uY2U=", SCENE, PASSWORD, result -> { });
        // The expected input type combines the text class with the password variation.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, sheet().passwordView.getInputType());
    }

    @Test
    public void anotherSeamlessAuthenticatorIsToldAndWorksAfterOnlyPrepare() {
        init(null);
        // One authenticator instance runs initBiometric and reports true.
        assertTrue(await(cb -> new LegacySecureSeamlessAuthenticator().initBiometric(null, new int[]{SCENE}, cb)));
        LegacySecureSeamlessAuthenticator prepared = new LegacySecureSeamlessAuthenticator();
        // A second instance only prepares and then cancels, never calling initBiometric itself,
        // yet its bind still succeeds with code 0.
        prepared.prepareBiometric(null, new int[]{SCENE}, ok -> { });
        prepared.cancel();
        BindingResult bound = await(cb -> prepared.bind("user", "bm9uY2U=", SCENE, cb, null));
        assertEquals(0, bound.getErrorCode());
    }

    @Test
    public void seamlessWithNoModeGivesNullAndFailures() {
        init(null);
        // With no delegate, key lookup and signing return null, no binding is reported and a bind
        // fails with -65536.
        SeamlessAuth.setDelegate(null);
        try {
            assertNull(SeamlessAuth.getAuthPubKey("k"));
            assertNull(SeamlessAuth.sign("k", false, "x".getBytes()));
            assertFalse(UAuthApi.isUserCredentialBinded(SEAMLESS, SCENE));
            assertEquals(-65536, bindSeamless().getErrorCode());
        } finally {
            // SeamlessAuth.initialized is static, so it is reset here to keep this test's state
            // out of later tests.
            SeamlessAuth.initialized = false;
        }
    }

    /**
     * Builds one TLV record: a two-byte little-endian tag, a two-byte little-endian length, then
     * the values concatenated. Example: tlv(0xC0, {1, 0}) gives {0xC0, 0x00, 0x02, 0x00, 1, 0}.
     * Only the low two bytes of the tag and length are written, so a value longer than 65535 bytes
     * does not fit.
     */
    static byte[] tlv(int tag, byte[]... values) {
        byte[] value = new byte[0];
        for (byte[] v : values) {
            // Each value is appended by growing the array and copying the new bytes into its tail.
            value = Arrays.copyOf(value, value.length + v.length);
            System.arraycopy(v, 0, value, value.length - v.length, v.length);
        }
        // copyOf pads the four header bytes with zeros up to the full size before the value is
        // copied in after them.
        byte[] out = Arrays.copyOf(new byte[]{(byte) tag, (byte) (tag >> 8), (byte) value.length, (byte) (value.length >> 8)}, 4 + value.length);
        System.arraycopy(value, 0, out, 4, value.length);
        return out;
    }

    /**
     * Returns the last 32 bytes of the big-endian two's-complement form. A P-256 coordinate with
     * its top bit set comes back as 33 bytes with a leading zero sign byte, which this drops. A
     * value under 32 bytes makes the start index negative, and copyOfRange throws.
     */
    static byte[] coordinate(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return Arrays.copyOfRange(bytes, bytes.length - 32, bytes.length);
    }

    static PublicKey pem(String pem, String algorithm) throws Exception {
        // The regex removes the armor lines, and the MIME decoder skips the line breaks left
        // behind.
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(der));
    }

    @Test
    public void publicKeysOfTlvEcKeysAndAttestationChains() throws Exception {
        // the P-256 point -G: its Y has the top bit set
        ECPoint g = EcCurves.P256.getGenerator();
        // Negating a point on the curve keeps X and replaces Y with p minus Y.
        BigInteger y = ((ECFieldFp) EcCurves.P256.getCurve().getField()).getP().subtract(g.getAffineY());
        // An 0xE0 record wraps an 0xC0 record and an 0xC4 record. The 0xC4 record holds X in 0xAD,
        // Y in 0xAE, and a further 0xAF record.
        byte[] ecKey = tlv(0xE0, tlv(0xC0, new byte[]{1, 0}), tlv(0xC4, tlv(0xAD, coordinate(g.getAffineX())),
                tlv(0xAE, coordinate(y)), tlv(0xAF, new byte[]{0, 1, 0, 0})));
        String ecPem = new CryptoPubKeyModel("k", AttestablePubKeyModel.KeyType.CRYPTO_AUTHK, null, ecKey).getPublicKey();
        // Passes only if the Y with its top bit set is read back as the same positive value.
        assertEquals(y, ((ECPublicKey) pem(ecPem, "EC")).getW().getAffineY());

        CertificateFactory x509 = CertificateFactory.getInstance("X.509");
        // Each chain entry is a Base64 DER certificate, and certs[0] is the one whose key the
        // model must return.
        String[] chain = new KeyServer().rootChain();
        Certificate[] certs = new Certificate[chain.length];
        for (int i = 0; i < chain.length; i++) {
            certs[i] = x509.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(chain[i])));
        }
        // Keymaster3PubKeyModel must turn the chain into the PEM of the first certificate's RSA
        // key.
        String leafPem = new Keymaster3PubKeyModel("k", certs, (short) 0).getPublicKey();
        assertEquals(certs[0].getPublicKey(), pem(leafPem, "RSA"));
    }
}

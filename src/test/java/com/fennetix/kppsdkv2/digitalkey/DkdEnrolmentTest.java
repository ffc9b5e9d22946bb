/*
 * Tests how the SDK installs a trusted certificate list and how DKD enrolment depends on a trusted
 * root, using the AppSteps harness and the stub key server's root chain. trust() passes
 * certificates to setTrustedCertList and records the outcome under "trust", as the bare name or
 * followed by the error code. One test covers accepted and refused lists. Another shows an
 * enrolment refused under the init root CA and accepted once the server's chain is trusted. The
 * last enrols through initDKD and unbinds the credential in two ways.
 */
package com.fennetix.kppsdkv2.digitalkey;

import static com.fennetix.kppsdkv2.digitalkey.AppSteps.SEAMLESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fennetix.kppsdkv2.digitalkey.callback.AuthenticateCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.KPPDkdInitCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.RootCACallback;
import com.fennetix.kppsdkv2.digitalkey.callback.TrustedCertListCallback;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DkdEnrolmentTest {
    /**
     * A Base64 value that the tests expect to be refused wherever a certificate is wanted.
     */
    static final String NOT_A_CERT = "bm90IGEgY2VydA==";
    AppSteps app;

    @After
    public void tearDown() {
        if (app != null) {
            app.close();
        }
    }

    void trust(String... certs) throws Exception {
        app.kpp.setTrustedCertList(certs, new TrustedCertListCallback() {
            @Override
            public void onSuccess() {
                app.add("trust");
            }

            @Override
            public void onFailure(KPPException e) {
                app.add("trust", e);
            }
        });
    }

    @Test
    public void trustedCertListIsInstalledOrRefused() throws Exception {
        app = new AppSteps().init();
        String[] chain = AppSteps.server.rootChain();
        trust(chain);
        assertEquals("trust", app.await("trust"));
        // A value that is not a certificate is refused with 1002001.
        trust(NOT_A_CERT);
        assertEquals("trust 1002001", app.await("trust"));
        // The same two certificates in reverse order are refused with a different code, 1002002,
        // so the order of the chain matters as well as its content.
        trust(chain[1], chain[0]);
        assertEquals("trust 1002002", app.await("trust"));
        // After destroy() the same valid chain is refused with 1002003.
        app.kpp.destroy();
        trust(chain);
        assertEquals("trust 1002003", app.await("trust"));
    }

    /**
     * The DKD certificate installs only under the KSS of a trusted chain, and a failed install
     * reaches the app as a failure.
     */
    @Test
    public void enrolmentNeedsTheRootCaOfInitOrOfTheTrustedCertList() throws Exception {
        app = new AppSteps();
        // Set before init() runs, so the root CA of the init step is this non-certificate;
        // enrolment with it fails with 2003002.
        app.rootCas = new String[]{NOT_A_CERT};
        app.init().login().enrol(SEAMLESS);
        assertEquals("enrol 2003002", app.await("enrol"));
        // Trusting the server's chain lets the later enrol() go through, even though the init root
        // CA is unchanged.
        trust(AppSteps.server.rootChain());
        app.await("trust");
        app.enrol();
    }

    @Test
    public void dkdInitEnrolsAndDisablingOrRemovingUnbindsTheCredential() throws Exception {
        app = new AppSteps().init();
        // onDKDInitStart never answers its RootCACallback, yet the test expects success.
        app.kpp.initDKD(app.host.app, "user-1", "13800000000", SEAMLESS, new KPPDkdInitCallback() {
            @Override
            public void onDKDInitStart(RootCACallback callback) {
            }

            @Override
            public void onDKDInitSuccess() {
                app.add("dkd");
            }

            @Override
            public void onDKDInitFailure(KPPException e) {
                app.add("dkd", e);
            }
        });
        assertEquals("dkd", app.await("dkd"));
        assertTrue(app.kpp.isCredentialBound(SEAMLESS));
        // Passing false disables the SEAMLESS authenticator, and the binding is gone afterwards.
        app.kpp.setAuthenticator(app.host.app, SEAMLESS, false, new AuthenticateCallback() {
            @Override
            public void onSuccess() {
                app.add("disable");
            }

            @Override
            public void onFailure(KPPException e) {
                app.add("disable", e);
            }
        });
        assertEquals("disable", app.await("disable"));
        assertFalse(app.kpp.isCredentialBound(SEAMLESS));
        // Enrolling again binds the credential, so that removeCredentialBinding has a binding to
        // remove and returns true.
        app.enrol();
        assertTrue(app.kpp.removeCredentialBinding(SEAMLESS));
        assertFalse(app.kpp.isCredentialBound(SEAMLESS));
    }
}

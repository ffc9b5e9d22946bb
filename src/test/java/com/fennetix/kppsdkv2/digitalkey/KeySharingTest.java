/*
 * Tests how the SDK signs share and revoke requests for an enrolled user. share() and revoke()
 * call the SDK with fixed arguments and record either "<name> <request JSON>" or the error code.
 * request() strips the name so the JSON can be read. The first test checks the content of the
 * request, the refusals of bad input, and the refusals after the user's data is wiped. The second
 * enrols with a PIN, changes it, and checks which PIN still signs.
 */
package com.fennetix.kppsdkv2.digitalkey;

import static com.fennetix.kppsdkv2.digitalkey.AppSteps.SEAMLESS;
import static com.fennetix.uauth.UAuthTestHelper.typePin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fennetix.kppsdkv2.digitalkey.callback.ChangePassWordCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.DkRevokeReqCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.DkShareReqCallback;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;
import com.fennetix.uauth.UAuthApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeySharingTest {
    static final String VIN = "LSVCAR00000000009";
    /**
     * The ordinal of the PASSWORD authenticator type, passed where the SDK takes an int
     * authenticator.
     */
    static final int PASSWORD = UAuthApi.AuthenticatorType.PASSWORD.ordinal();
    AppSteps app;

    @After
    public void tearDown() {
        if (app != null) {
            app.close();
        }
    }

    void share(String vin, int authenticator) throws Exception {
        // The test checks only the VIN of these arguments, and it finds it inside the signed data.
        app.kpp.generateShareRequest(vin, 1000L, 2000L, 7L, "13900000000", 3, authenticator, new DkShareReqCallback() {
            @Override
            public void onSignSuccess(String request) {
                app.add("share " + request);
            }

            @Override
            public void onSignFailure(KPPException e) {
                app.add("share", e);
            }
        });
    }

    void revoke(int authenticator) throws Exception {
        app.kpp.generateRevokeRequest("dk-7", authenticator, new DkRevokeReqCallback() {
            @Override
            public void onSignSuccess(String request) {
                app.add("revoke " + request);
            }

            @Override
            public void onSignFailure(KPPException e) {
                app.add("revoke", e);
            }
        });
    }

    static JSONObject request(String result) throws Exception {
        // Skips the first space: "share {…}" becomes "{…}". If there is no space, indexOf gives
        // -1, +1 gives 0, and the whole string is parsed.
        return new JSONObject(result.substring(result.indexOf(' ') + 1));
    }

    /**
     * Each bad request is refused once; -1 takes the enrolled type; a wiped user has neither
     * credential nor stored type.
     */
    @Test
    public void shareAndRevokeRequestsAreSignedForTheUserAndDevice() throws Exception {
        app = new AppSteps().init().login().enrol();
        share(VIN, SEAMLESS);
        JSONObject shared = request(app.await("share"));
        // The data field is Base64. The MIME decoder is used because it tolerates line breaks in
        // the encoded text.
        assertTrue(new String(Base64.getMimeDecoder().decode(shared.getString("data"))).contains(VIN));
        assertEquals("user-1", shared.getString("userId"));
        assertEquals(app.kpp.getDeviceId(), shared.getString("deviceId"));
        share(VIN, -1);
        assertTrue(app.await("share").startsWith("share {"));
        // A 10-character VIN, against the 17 characters of VIN, is refused with 4001001.
        share("LSVCAR0009", SEAMLESS);
        assertEquals("share 4001001", app.await("share"));
        // Authenticator type 3 is refused with 4001002 for a share and with 5001002 for a revoke.
        share(VIN, 3);
        assertEquals("share 4001002", app.await("share"));
        revoke(-1);
        assertEquals("user-1", request(app.await("revoke")).getString("userId"));
        revoke(3);
        assertEquals("revoke 5001002", app.await("revoke"));

        // After the wipe, -1 gets the same 4001002 as an unknown type; SEAMLESS gets 4002001 for a
        // share and 5002001 for a revoke.
        app.kpp.clearUserData("user-1");
        assertFalse(app.kpp.isCredentialBound(SEAMLESS));
        share(VIN, -1);
        assertEquals("share 4001002", app.await("share"));
        share(VIN, SEAMLESS);
        assertEquals("share 4002001", app.await("share"));
        revoke(SEAMLESS);
        assertEquals("revoke 5002001", app.await("revoke"));
        // Every recorded result was consumed by an await.
        assertEquals(List.of(), app.results);
    }

    @Test
    public void changedPasswordSignsAndTheOldOneIsRefused() throws Exception {
        app = new AppSteps().init().login();
        // Enrolling with a password asks for the PIN twice.
        app.enrol(PASSWORD);
        typePin("123456");
        typePin("123456");
        assertEquals("enrol", app.await("enrol"));
        app.kpp.changePassword(app.host.app, new ChangePassWordCallback() {
            @Override
            public void onChangePassWordSuccess() {
                app.add("password");
            }

            @Override
            public void onChangePassWordFailure(String message) {
                app.add("password " + message);
            }
        });
        // The change asks for the old PIN, then the new PIN twice.
        typePin("123456");
        typePin("246810");
        typePin("246810");
        assertEquals("password", app.await("password"));
        share(VIN, PASSWORD);
        // The old PIN no longer signs and is refused with 4003001.
        typePin("123456");
        assertEquals("share 4003001", app.await("share"));
        share(VIN, PASSWORD);
        typePin("246810");
        assertTrue(app.await("share").startsWith("share {"));
    }
}

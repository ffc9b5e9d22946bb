package com.fennetix.kppsdkv2.digitalkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fennetix.kppsdkv2.digitalkey.callback.BleEventInterface.State;
import com.fennetix.kppsdkv2.digitalkey.callback.CarOperationCallback;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;
import com.fennetix.kppsdkv2.example.Host;
import com.fennetix.kppsdkv2.service.KPPService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

import app.dorletec.DorleTecManager;
import stubs.dkfjava.ShadowDkfBase;
import stubs.vehicle.Vehicle;

@RunWith(RobolectricTestRunner.class)
public class CarOperationTest {
    AppSteps app;

    @After
    public void tearDown() {
        if (app != null) {
            app.close();
        }
    }

    void operate(String name) throws Exception {
        // On success the result is the name followed by the reply as text. The tests expect the
        // vehicle stub to echo the command, giving "unlock unlock".
        app.kpp.operateCar(name.getBytes(), new CarOperationCallback() {
            @Override
            public void onOperationSuccess(byte[] reply) {
                app.add(name + " " + new String(reply));
            }

            @Override
            public void onOperationFailure(KPPException e) {
                app.add(name, e);
            }
        });
    }

    /**
     * Counts occurrences, because app.events keeps every state since initBle.
     */
    boolean events(State state, int count) {
        return Host.waitFor(() -> Collections.frequency(app.events, state.name()) >= count);
    }

    @Test
    public void anOperationBuildsTheSecureSessionASecondReusesItAndALinkDropEndsIt() throws Exception {
        app = new AppSteps().init().login().enrol().connect();
        // Connecting alone builds no secure session; the first operation does.
        assertFalse(app.kpp.isSecureSessionReady());
        operate("unlock");
        assertEquals("unlock unlock", app.await("unlock"));
        assertTrue(events(State.BUILD_SECURE_SESSION_SUCCESS, 1));
        assertTrue(app.kpp.isSecureSessionReady());
        operate("lock");
        assertEquals("lock lock", app.await("lock"));

        app.host.vehicle.dropLink();
        assertTrue(events(State.DISCONNECTED, 1));
        assertFalse(app.kpp.isSecureSessionReady());
    }

    @Test
    public void aSessionEndedWithoutALinkCanBeEndedAgain() {
        // A manager with no service link; ending the session twice must not throw.
        DorleTecManager manager = new DorleTecManager(new KPPService(), null, null);
        manager.destroySecureSession(false);
        manager.destroySecureSession(false);
        assertFalse(manager.secureSession.hasSecureSession());
    }

    @Test
    public void operationsWithoutALinkOrWhileOneRunsAreRefused() throws Exception {
        app = new AppSteps().init().login().enrol().initBle();
        operate("early");
        // Refused with 7015001 before any vehicle is connected.
        assertEquals("early 7015001", app.await("early"));

        app.connect();
        operate("first");
        operate("second");
        // The second operation, sent while the first runs, is refused with 9001004 before the
        // first's reply arrives.
        assertEquals("second 9001004", app.await("second"));
        assertEquals("first first", app.await("first"));
    }

    @Test
    public void aKeyOutsideTheAccessListIsCertifiedThenBeginsAgain() throws Exception {
        app = new AppSteps().init().login().enrol();
        // The vehicle answers the session start with NOT_IN_ACCESS_LIST. The operation still
        // succeeds after a type-5 CERTIFY message is sent.
        app.host.vehicle.status.put(ShadowDkfBase.SK_BEGIN, Vehicle.NOT_IN_ACCESS_LIST);
        app.connect();
        operate("unlock");
        assertEquals("unlock unlock", app.await("unlock"));
        assertTrue(app.host.vehicle.messages.stream().anyMatch(m -> m[0] == 5 && m[1] == ShadowDkfBase.CERTIFY));
    }

    @Test
    public void anUninitialisedVehicleRefusesOperationsUntilTheRetryBuildsTheSession() throws Exception {
        app = new AppSteps().init().login().enrol();
        app.host.vehicle.status.put(ShadowDkfBase.SK_BEGIN, Vehicle.NOT_INITIALISED);
        app.connect();
        operate("unlock");
        // The first operation makes the SDK mark the vehicle as not initialised; the operation
        // after it is refused with 10006001.
        assertTrue(Host.waitFor(() -> app.host.service.sessionHandler.secureSession.isVehicleInit()));
        operate("again");
        assertEquals("again 10006001", app.await("again"));

        // With the status cleared, the next retry can build the session.
        app.host.vehicle.status.clear();
        // The 30-second retry wait passes in steps, so that the vehicle's threads keep up.
        for (int i = 0; i < 120; i++) {
            // 120 steps of 250 ms make the 30 seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(5);
        }
        assertTrue(events(State.BUILD_SECURE_SESSION_SUCCESS, 1));
        operate("later");
        assertEquals("later later", app.await("later"));
    }

    @Test
    public void theHeartbeatKeepsTheSessionAndItsErrorsReconnectRebuildOrEndIt() throws Exception {
        app = new AppSteps().init().login().enrol().connect();
        operate("unlock");
        app.await("unlock");
        Vehicle vehicle = app.host.vehicle;
        // A silent vehicle drops the link; once it answers again a second CONNECTED follows and
        // operations work.
        vehicle.silent = true;
        assertTrue(events(State.DISCONNECTED, 1));
        vehicle.silent = false;
        assertTrue(events(State.CONNECTED, 2));
        operate("again");
        assertEquals("again again", app.await("again"));

        // The baseline count, since earlier builds stay in app.events.
        int built = Collections.frequency(app.events, State.BUILD_SECURE_SESSION_SUCCESS.name());
        // This heartbeat status must cause one more session build.
        vehicle.status.put(ShadowDkfBase.HEART, 0x8C000011);
        assertTrue(events(State.BUILD_SECURE_SESSION_SUCCESS, built + 1));
        // This one must end the secure session instead.
        vehicle.status.put(ShadowDkfBase.HEART, 0x8C000010);
        assertTrue(events(State.SECURE_SESSION_DISCONNECTED, 1));
        assertFalse(app.kpp.isSecureSessionReady());
    }
}

/*
 * Sets up a connected mode-1 link before each test: it enrols, turns on the stub vehicle's control
 * characteristic, connects, and asserts that the BLE session for the MAC reports mode 1. One test
 * sends a car operation over that link. The other asks the SDK to disconnect and checks the
 * callback, the DISCONNECTED event and the key manager's state.
 */
package com.fennetix.kppsdkv2.digitalkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fennetix.kppsdkv2.digitalkey.callback.BleEventInterface.State;
import com.fennetix.kppsdkv2.digitalkey.callback.CarOperationCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.DisconnectCallback;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

import app.transport.BleManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A vehicle whose fff0 service has the control characteristic runs the link of mode 1.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkModeTest {
    AppSteps app;

    @Before
    public void connectAModeOneVehicle() throws Exception {
        app = new AppSteps().init().login().enrol();
        // Set before connect(), so the vehicle offers the characteristic when the link is set up.
        app.host.vehicle.control = true;
        app.connect();
        // BleManager keeps its sessions keyed by the vehicle's MAC.
        assertEquals(1, BleManager.Holder.INSTANCE.sessions.get(AppSteps.MAC).mode);
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void aCarOperationRunsOverIt() throws Exception {
        app.kpp.operateCar("unlock".getBytes(), new CarOperationCallback() {
            @Override
            public void onOperationSuccess(byte[] reply) {
                app.add("unlock " + new String(reply));
            }

            @Override
            public void onOperationFailure(KPPException e) {
                app.add("unlock", e);
            }
        });
        // The stub vehicle's reply carries the same bytes, so "unlock" comes back as the reply.
        assertEquals("unlock unlock", app.await("unlock"));
    }

    @Test
    public void disconnectAsksItToDropTheLink() throws Exception {
        app.kpp.disconnect(AppSteps.VEHICLE, new DisconnectCallback() {
            @Override
            public void success() {
                app.add("disconnect");
            }

            @Override
            public void Failure(KPPException e) {
                app.add("disconnect", e);
            }
        });
        assertEquals("disconnect", app.await("disconnect"));
        // Besides the callback, the app's BLE event listener must have seen DISCONNECTED.
        assertTrue(app.eventCame(State.DISCONNECTED));
        assertFalse(app.host.service.keyManager.isConnected(app.host.app));
    }
}

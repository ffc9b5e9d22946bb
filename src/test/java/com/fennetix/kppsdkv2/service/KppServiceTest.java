/*
 * Drives the KPP service end to end through its binder interface under Robolectric. start binds a
 * Host's service, initialises it with a remote UAuth service and waits for success. The single
 * test then walks through re-init, login, BLE start, connect, disconnect, BLE stop, logout and
 * destroy in that order. Every callback appends a tag to the shared results list, and each step
 * polls Host.waitFor until its own success tag appears. An error tag carries a code, so it never
 * satisfies a wait and surfaces as a failed assertTrue.
 */
package com.fennetix.kppsdkv2.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fennetix.kppsdkv2.digitalkey.callback.BleEventInterface;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;
import com.fennetix.kppsdkv2.example.Host;
import com.fennetix.uauth.UAuthTestHelper;

import app.remote.auth.AuthServiceImpl;
import app.remote.auth.RemoteUAuthService;
import kpp.ipc.AuthCallback;
import kpp.ipc.BleEventInterface2;
import app.kpp.callback.stub.LogCallbackStub;
import com.fennetix.kppsdkv2.digitalkey.callback.LogInterface;
import kpp.ipc.Holder;
import kpp.ipc.ConnectCallback;
import kpp.ipc.DisconnectCallback;
import kpp.ipc.KPPBleInitCallback;
import kpp.ipc.KPPSdkInitCallback2;
import kpp.ipc.KppManager;
import kpp.ipc.RootCACallback2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class KppServiceTest {
    static final String VEHICLE = "LSVCAR000000001", MAC = "AA:BB:CC:00:00:01";
    /**
     * Callbacks append to this list while Host.waitFor polls it, so it must be thread-safe.
     * Entries are compared by exact equality, so "init" never matches an "init <code>" error tag.
     */
    final List<String> results = new CopyOnWriteArrayList<>();

    KppManager start(Host host) throws Exception {
        // Resets the key stores and UAuth static state first, so init starts from a phone with no
        // UAuth setup.
        UAuthTestHelper.freshPhone();
        // The service's binder is wrapped in the KppManager proxy, so every call below goes
        // through the same interface a client would use.
        KppManager kpp = KppManager.KppManagerStub.asInterface(host.service.onBind(null));
        kpp.init(new RemoteUAuthService(new AuthServiceImpl(host.app)), new KPPSdkInitCallback2.Stub() {
            @Override
            public void onSuccess() {
                results.add("init");
            }

            @Override
            public void onError(KPPException e) {
                results.add("init " + e.getCode());
            }

            @Override
            public void onResult(RootCACallback2 callback) {
            }
        });
        assertTrue(Host.waitFor(() -> results.contains("init")));
        return kpp;
    }

    @Test
    public void initLoginConnectDisconnectAndLogoutThroughTheBinder() throws Exception {
        Host host = new Host(MAC, VEHICLE);
        KppManager kpp = start(host);
        assertTrue(kpp.isInitialized());
        // Calling init again on an initialised manager, this time with no auth service, must still
        // report success.
        kpp.init(null, new KPPSdkInitCallback2.Stub() {
            @Override
            public void onSuccess() {
                results.add("again");
            }

            @Override
            public void onError(KPPException e) {
                results.add("again " + e.getCode());
            }

            @Override
            public void onResult(RootCACallback2 callback) {
            }
        });
        assertTrue(Host.waitFor(() -> results.contains("again")));
        assertEquals("DKF-STANDIN-0001", kpp.getDeviceId());

        List<String> logs = new CopyOnWriteArrayList<>();
        // Only the message text is kept, including its level prefix, which the login check below
        // matches exactly.
        kpp.setLogCallback(new LogCallbackStub(new Holder<LogInterface>((tag, message) -> logs.add(message))));
        kpp.login("user-1", "13800000000", new AuthCallback.Stub() {
            @Override
            public void onSuccess() {
                results.add("login");
            }

            @Override
            public void onFailure(int code, String message) {
                results.add("login " + code);
            }
        });
        assertTrue(Host.waitFor(() -> results.contains("login")));
        assertTrue(logs.contains("[DEBUG  ] Login success"));

        List<String> events = new CopyOnWriteArrayList<>();
        kpp.setBleEventInterface(new BleEventInterface2.Stub() {
            @Override
            public void onBleEvent(String mac, int state, int code, String description) {
                // The int state is used as an ordinal of BleEventInterface.State, so reported
                // states must lie within that enum's range and follow its order.
                events.add(BleEventInterface.State.values()[state].name());
            }
        });
        kpp.initBle(new KPPBleInitCallback.Stub() {
            @Override
            public void onSuccess() {
                results.add("ble");
            }

            @Override
            public void onError(int code, String message) {
                results.add("ble " + code);
            }
        });
        assertTrue(Host.waitFor(() -> results.contains("ble")));
        assertTrue(kpp.isRunning());

        kpp.connect(VEHICLE, new ConnectCallback.Stub() {
            @Override
            public void onConnecting() {
                results.add("connecting");
            }

            @Override
            public void onSuccess() {
                results.add("connected");
            }

            @Override
            public void onError(KPPException e) {
                results.add("connect " + e.getCode());
            }
        });
        // The wait for the connected tag follows connectDevice, which passes the vehicle's MAC and
        // a key string built from the vehicle id.
        kpp.connectDevice(VEHICLE, MAC, "KEY-" + VEHICLE);
        assertTrue(Host.waitFor(() -> results.contains("connected")));
        assertTrue(kpp.isConnected());
        assertEquals(VEHICLE, kpp.getVehicleId());
        assertTrue(Host.waitFor(() -> events.contains("CONNECTED")));
        // Events are recorded in arrival order, so the first one must be CONNECTING.
        assertEquals("CONNECTING", events.get(0));

        kpp.disconnect(VEHICLE, new DisconnectCallback.DisconnectCallbackStub() {
            @Override
            public void onSuccess() {
                results.add("disconnected");
            }

            @Override
            public void onError(KPPException e) {
                results.add("disconnect " + e.getCode());
            }
        });
        assertTrue(Host.waitFor(() -> results.contains("disconnected")));
        assertFalse(kpp.isConnected());
        // Checked without waiting: the DISCONNECTED event must already have arrived by the time
        // the disconnect callback reported success.
        assertTrue(events.contains("DISCONNECTED"));

        kpp.stopBle();
        assertFalse(kpp.isRunning());
        kpp.logout();
        assertFalse(kpp.isSecureSessionReady());
        // Logout ends the secure session but leaves the service's credentialHelper in place.
        assertNotNull(host.service.credentialHelper);
        kpp.destroy();
        // destroy must clear the DKF library's static initialised flag.
        assertFalse(com.fennetix.dkfjava.api.DkfBase.initialized);
    }
}

/*
 * Walks KPPManager through init, login, authenticator enrolment, BLE init and connection to a
 * simulated vehicle, each step registering a callback that writes a result string and then
 * blocking in await until that result appears. A single KeyServer is shared by all instances: it
 * supplies the root CA chain and answers enrolment through the DKD interface installed by init, so
 * init must run before enrol. BLE state changes go to events for eventCame, and close tears down
 * every link so the next test starts without one.
 */
package com.fennetix.kppsdkv2.digitalkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fennetix.kppsdkv2.digitalkey.callback.AuthenticateCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.BleEventInterface;
import com.fennetix.kppsdkv2.digitalkey.callback.ConnectCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.KPPBleInitCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.KPPSdkInitCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.LoginSdkCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.RootCACallback;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;
import com.fennetix.kppsdkv2.example.Host;
import com.fennetix.uauth.UAuthApi;
import com.fennetix.uauth.UAuthTestHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.transport.BleManager;
import app.transport.link.BleSession;
import stubs.server.KeyServer;

/**
 * The app's steps up to a connected vehicle, through KPPManager; each records its outcome in
 * results ("name" or "name code") and waits for it.
 */
public class AppSteps {
    public static final String VEHICLE = "LSVCAR000000009", MAC = "AA:BB:CC:00:00:09";
    public static final int SEAMLESS = UAuthApi.AuthenticatorType.SEAMLESS.ordinal();
    /**
     * Static, so the first AppSteps creates it and later ones reuse it.
     */
    static KeyServer server;
    public final Host host;
    public final KPPManager kpp = KPPManager.getInstance();
    public final List<String> results = new CopyOnWriteArrayList<>();
    /**
     * Names of BLE states reported through the interface set in initBle.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * What the app answers when the SDK asks for the root CA chain at init.
     */
    public String[] rootCas;

    public AppSteps() {
        UAuthTestHelper.freshPhone();
        host = new Host(MAC, VEHICLE);
        if (server == null) {
            server = new KeyServer();
        }
        // Defaults to the server's chain; a test can replace it before init to hand the SDK
        // another answer.
        rootCas = server.rootChain();
    }

    public void add(String result) {
        results.add(result);
    }

    /**
     * Failures are recorded as the step name, a space and the exception code, which await matches
     * by prefix.
     */
    public void add(String step, KPPException e) {
        results.add(step + " " + e.getCode());
    }

    /**
     * Waits until a result starting with step arrives, and returns it.
     */
    public String await(String step) {
        // A one-element array lets the polling lambda hand the matched entry out.
        String[] found = new String[1];
        assertTrue("no " + step + " in " + results, Host.waitFor(() -> {
            for (String r : results) {
                // Matching the exact name or the name plus a space stops "ble" from matching a
                // step whose name merely begins with it, while "enrol" followed by a code matches
                // step "enrol".
                if (r.equals(step) || r.startsWith(step + " ")) {
                    found[0] = r;
                    return true;
                }
            }
            return false;
        }));
        // The matched entry is removed, so a later await for the same step needs a new result.
        results.remove(found[0]);
        return found[0];
    }

    public AppSteps init() throws Exception {
        kpp.init(host.app, new KPPSdkInitCallback() {
            @Override
            public void onKppSdkInitFailure(KPPException e) {
                add("init", e);
            }

            @Override
            public void onKppSdkInitSuccess() {
                add("init");
            }

            @Override
            public void onGetRootCA(RootCACallback callback) {
                // Answers synchronously with whatever rootCas holds at this moment.
                callback.onGetRootCASuccess(rootCas);
            }
        });
        // Comparing with the bare name makes a failure result, which carries the code, fail the
        // test with that code shown.
        assertEquals("init", await("init"));
        // Installed only after init succeeds; enrolment passes the binding result to the key
        // server and returns its answer to the SDK.
        kpp.setDKDInterface((bindingResult, callback) -> callback.onEnrollSuccess(server.enroll(bindingResult)));
        return this;
    }

    public AppSteps login() throws Exception {
        kpp.login(host.app, "user-1", "13800000000", new LoginSdkCallback() {
            @Override
            public void onSuccess() {
                add("login");
            }

            @Override
            public void onFailure(KPPException e) {
                add("login", e);
            }
        });
        assertEquals("login", await("login"));
        return this;
    }

    /**
     * Enables the seamless authenticator: the app's DKDInterface (set at init) asks the key server
     * for the DKD certificate.
     */
    public AppSteps enrol() throws Exception {
        // Calls the form that returns without waiting, then waits here, so a failure fails the
        // assert; callers of enrol(int) await the result themselves.
        enrol(SEAMLESS);
        assertEquals("enrol", await("enrol"));
        return this;
    }

    /**
     * Enables an authenticator (an UAuthApi.AuthenticatorType ordinal); records "enrol" or
     * "enrol code".
     */
    public void enrol(int authenticator) throws Exception {
        kpp.setAuthenticator(host.app, authenticator, true, new AuthenticateCallback() {
            @Override
            public void onSuccess() {
                add("enrol");
            }

            @Override
            public void onFailure(KPPException e) {
                add("enrol", e);
            }
        });
    }

    public AppSteps connect() throws Exception {
        // BLE init comes first; connect registers the callback, and connectDevice then supplies
        // the vehicle's MAC and key.
        initBle();
        kpp.connect(VEHICLE, new ConnectCallback() {
            @Override
            public void connecting() {
            }

            @Override
            public void success() {
                add("connect");
            }

            @Override
            public void Failure(KPPException e) {
                add("connect", e);
            }
        });
        kpp.connectDevice(VEHICLE, MAC, "KEY-" + VEHICLE);
        assertEquals("connect", await("connect"));
        return this;
    }

    public AppSteps initBle() throws Exception {
        // Registered before initBle, so events from BLE init onward are recorded.
        kpp.setBleEventInterface((address, state, e) -> events.add(state.name()));
        kpp.initBle(new KPPBleInitCallback() {
            @Override
            public void BleInitSuccess() {
                add("ble");
            }

            @Override
            public void BleInitFailure(KPPException e) {
                add("ble", e);
            }
        });
        assertEquals("ble", await("ble"));
        return this;
    }

    /**
     * Ends every link (and so the secure session and its heartbeat) after a test.
     */
    public void close() {
        // Iterates a copy because disconnecting may change the sessions map; the map is then
        // cleared so no session carries into the next test.
        for (BleSession session : new ArrayList<>(BleManager.Holder.INSTANCE.sessions.values())) {
            session.disconnect();
        }
        BleManager.Holder.INSTANCE.sessions.clear();
        // Waits until the service's key manager or its device link is gone.
        Host.waitFor(() -> host.service.keyManager == null || host.service.keyManager.deviceLink == null);
    }

    public boolean eventCame(BleEventInterface.State state) {
        // Polls through Host.waitFor and returns its result, so the caller asserts on false
        // itself.
        return Host.waitFor(() -> events.contains(state.name()));
    }
}

/*
 * Walks one run of an app through the SDK on a Robolectric host. The steps are SDK init with a
 * root chain from the key server stub, DKD login with enrollment, BLE init, a connect that a
 * simulated wake-up scan completes, a car operation, a share request, a raw write and a
 * disconnect. Each step's callbacks record the job name through print. waitFor then pumps the main
 * looper until that name shows up in results or Host's 20-second limit passes. Steps run strictly
 * in order, because each waitFor blocks before the next call. A job that never answers is printed
 * as "no answer" and the run goes on.
 */
package com.fennetix.kppsdkv2.example;

import com.fennetix.kppsdkv2.digitalkey.KPPManager;
import com.fennetix.kppsdkv2.digitalkey.callback.BleOtaStatusCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.CarOperationCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.ConnectCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.DisconnectCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.DkShareReqCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.KPPBleInitCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.KPPDkdInitCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.KPPSdkInitCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.LoginSdkCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.RootCACallback;
import com.fennetix.kppsdkv2.digitalkey.callback.WriteDataCallback;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;
import com.fennetix.uauth.UAuthApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.KeyServer;

/**
 * What an app does with the SDK, from init to a car operation and back: run with
 * {@code mvn -q test -Dtest=Example}; it prints each job's result as it comes.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Used as the simulated vehicle's id, as the target of connect, share and disconnect, and
     * inside the advertised name "KEY-" plus this id.
     */
    static final String VEHICLE = "LSVEXAMPLE0000001";
    /**
     * May be written from SDK callback threads while waitFor polls it on the test thread; the
     * copy-on-write list allows both without locking.
     */
    final List<String> results = new CopyOnWriteArrayList<>();

    /**
     * Only the job name is recorded, since waitFor matches on the name; a second report for the
     * same job just adds a duplicate, which contains ignores.
     */
    void print(String job, String result) {
        System.out.println(job + ": " + result);
        results.add(job);
    }

    /**
     * Prints, for example, "init: failed, " followed by the exception's code and description.
     */
    void print(String job, KPPException e) {
        print(job, "failed, " + e.getCode() + " " + e.getDescription());
    }

    /**
     * On timeout, printing "no answer" also records the job, so a later waitFor for the same name
     * returns at once.
     */
    void waitFor(String job) {
        if (!Host.waitFor(() -> results.contains(job))) {
            print(job, "no answer");
        }
    }

    @Test
    public void run() throws Exception {
        // The constructor resets the keystore and crypto stubs, creates both services and
        // registers their binders, which the SDK's bindService calls then reach.
        Host host = new Host("AA:BB:CC:DD:EE:01", VEHICLE);
        final KeyServer keyServer = new KeyServer();
        KPPManager kpp = KPPManager.getInstance();

        kpp.init(host.app, new KPPSdkInitCallback() {
            @Override
            public void onKppSdkInitFailure(KPPException e) {
                print("init", e);
            }

            @Override
            public void onKppSdkInitSuccess() {
                // deviceId turns any exception into text, so this line is printed even when
                // getDeviceId fails.
                print("init", "ok, device id " + deviceId(kpp));
            }

            @Override
            public void onGetRootCA(RootCACallback callback) {
                // The root chain is handed back synchronously from the key server stub, inside the
                // init flow.
                callback.onGetRootCASuccess(keyServer.rootChain());
            }
        });
        waitFor("init");

        // Enrollment goes to the key server stub, and its reply is passed back as enroll success;
        // the interface is set before initDKD needs it.
        kpp.setDKDInterface((bindingResult, callback) -> callback.onEnrollSuccess(keyServer.enroll(bindingResult)));
        // The authenticator type is passed as the ordinal of SEAMLESS, not as the enum.
        kpp.initDKD(host.app, "user-1", "13800000000", UAuthApi.AuthenticatorType.SEAMLESS.ordinal(), new KPPDkdInitCallback() {
            @Override
            public void onDKDInitStart(RootCACallback callback) {
            }

            @Override
            public void onDKDInitSuccess() {
                print("login and DKD init", "ok");
            }

            @Override
            public void onDKDInitFailure(KPPException e) {
                print("login and DKD init", e);
            }
        });
        waitFor("login and DKD init");

        // BLE events are only printed, never recorded, so no step waits on them.
        kpp.setBleEventInterface((address, state, e) -> System.out.println("  BLE event " + state + " " + address));
        kpp.initBle(new KPPBleInitCallback() {
            @Override
            public void BleInitSuccess() {
                print("BLE init", "ok");
            }

            @Override
            public void BleInitFailure(KPPException e) {
                print("BLE init", e);
            }
        });
        waitFor("BLE init");

        // The vehicle's BLE firmware is checked on each connect against the version the app knows.
        kpp.addBleOtaStatusCallback("V1.0.0", new BleOtaStatusCallback() {
            @Override
            public void needUpdateOta(boolean needBleOta) {
                // needUpdateOta and alreadyUpToDate record the same job, so the later wait ends on
                // whichever arrives.
                print("BLE version check", "update needed " + needBleOta);
            }

            @Override
            public void alreadyUpToDate() {
                print("BLE version check", "up to date");
            }

            @Override
            public void updateOtaSuccess() {
            }

            @Override
            public void updateOtaProcess(int finished, int total) {
            }

            @Override
            public void updateOtaFailure(KPPException e) {
                print("BLE version check", e);
            }
        });

        // connect only starts the attempt; success comes after the scan below finds the vehicle.
        kpp.connect(VEHICLE, new ConnectCallback() {
            @Override
            public void connecting() {
                System.out.println("  connecting " + VEHICLE);
            }

            @Override
            public void success() {
                print("connect", "ok");
            }

            @Override
            public void Failure(KPPException e) {
                print("connect", e);
            }
        });
        // The background wake-up scan finds the vehicle and connects it.
        Host.waitFor(host::scanning);
        // Delivers a fake scan result to the wake-up service: 16-bit service UUID 0xFFF0, name
        // "KEY-LSVEXAMPLE0000001", the vehicle's MAC and an RSSI of -60.
        host.scan(0xFFF0, "KEY-" + VEHICLE, host.vehicle.mac, -60);
        waitFor("connect");
        // The version check is awaited only after connect, because it runs as part of connecting.
        waitFor("BLE version check");

        kpp.operateCar("UNLOCK".getBytes(), new CarOperationCallback() {
            @Override
            public void onOperationSuccess(byte[] reply) {
                // The reply bytes are decoded with the platform default charset.
                print("car operation", "ok, vehicle replied " + new String(reply));
            }

            @Override
            public void onOperationFailure(KPPException e) {
                print("car operation", e);
            }
        });
        waitFor("car operation");

        // The validity window runs from now to now plus 86400000 ms, which is 24 hours.
        kpp.generateShareRequest(VEHICLE, System.currentTimeMillis(), System.currentTimeMillis() + 86400000L, 1,
                "13900000000", 3, UAuthApi.AuthenticatorType.SEAMLESS.ordinal(), new DkShareReqCallback() {
                    @Override
                    public void onSignSuccess(String request) {
                        // Only the length of the signed request is printed, not its content.
                        print("share request", "signed, " + request.length() + " characters for the key server");
                    }

                    @Override
                    public void onSignFailure(KPPException e) {
                        print("share request", e);
                    }
                });
        waitFor("share request");

        kpp.writeData("RAW".getBytes(), new WriteDataCallback() {
            @Override
            public void onSuccess() {
                print("write data", "ok");
            }

            @Override
            public void onFailure(KPPException e) {
                print("write data", e);
            }
        });
        waitFor("write data");

        kpp.disconnect(VEHICLE, new DisconnectCallback() {
            @Override
            public void success() {
                print("disconnect", "ok");
            }

            @Override
            public void Failure(KPPException e) {
                print("disconnect", e);
            }
        });
        waitFor("disconnect");
    }

    /**
     * Catches any Exception and returns its toString, so a failing getDeviceId shows up in the
     * init line instead of escaping the callback.
     */
    static String deviceId(KPPManager kpp) {
        try {
            return kpp.getDeviceId();
        } catch (Exception e) {
            return e.toString();
        }
    }
}

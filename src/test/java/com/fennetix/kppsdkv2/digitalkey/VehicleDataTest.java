/*
 * Tests the data exchanged with a connected vehicle. ota(name) builds an OTA status callback that
 * records "<name> current", "<name> update <flag>" or the error under name. calibrate(n) records
 * start, per-item success, completion or failure. The first test checks the order of frames at
 * link start and which version listeners are checked. The second test sends calibration data and
 * raw data to the vehicle as type 13 frames, and passes the vehicle's own type 13 frame to the
 * app.
 */
package com.fennetix.kppsdkv2.digitalkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fennetix.kppsdkv2.digitalkey.callback.BleEventInterface;
import com.fennetix.kppsdkv2.digitalkey.callback.BleOtaStatusCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.CalibrationCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.DownLoadCalibrationDataCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.GetCalibrationDataCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.WriteDataCallback;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.vehicle.Vehicle;

@RunWith(RobolectricTestRunner.class)
public class VehicleDataTest {
    AppSteps app;

    @After
    public void tearDown() {
        if (app != null) {
            app.close();
        }
    }

    BleOtaStatusCallback ota(String name) {
        return new BleOtaStatusCallback() {
            @Override
            public void needUpdateOta(boolean needBleOta) {
                // The flag is part of the record, so "old update true" shows the check asked for
                // an update.
                app.add(name + " update " + needBleOta);
            }

            @Override
            public void alreadyUpToDate() {
                app.add(name + " current");
            }

            @Override
            public void updateOtaSuccess() {
            }

            @Override
            public void updateOtaProcess(int finished, int total) {
            }

            @Override
            public void updateOtaFailure(KPPException e) {
                app.add(name, e);
            }
        };
    }

    void calibrate(int number) throws Exception {
        app.kpp.calibrate(number, new CalibrationCallback() {
            @Override
            public void onStart(int n) {
                app.add("start " + n);
            }

            @Override
            public void onSuccess(int n) {
                app.add("calibrated " + n);
            }

            @Override
            public void onAllSuccess() {
                app.add("all");
            }

            @Override
            public void onFailure(KPPException e) {
                app.add("calibrated", e);
            }
        });
    }

    /**
     * On each paired link: the session command, the version check of each listener, then the
     * secure session, one after the other.
     */
    @Test
    public void aLinkStartsWithTheSessionCommandAndTheVersionCheck() throws Exception {
        app = new AppSteps().init().login().enrol();
        app.host.vehicle.version = "V2.0";
        app.kpp.addBleOtaStatusCallback("V2.0", ota("known"));
        app.kpp.addBleOtaStatusCallback("V1.0", ota("removed"));
        // Removed with a fresh callback object, not the one added. No "removed" result appears by
        // the end, so removal does not need that same instance.
        app.kpp.removeBleOtaStatusCallback("V1.0", ota("removed"));
        app.connect();
        assertEquals("known current", app.await("known"));
        assertTrue(app.eventCame(BleEventInterface.State.BUILD_SECURE_SESSION_SUCCESS));
        List<byte[]> messages = app.host.vehicle.messages;
        // Frame 1 is type 12 carrying the single byte 0xB2. Frame 2 is type 50 carrying the
        // listener's version "V2.0". Frame 3 is the secure session, type 5.
        assertArrayEquals(Vehicle.message(12, new byte[]{(byte) 0xB2}), messages.get(0));
        assertArrayEquals(Vehicle.message(50, "V2.0".getBytes()), messages.get(1));
        assertEquals(5, messages.get(2)[0]);

        // While connected, a listener is checked at once.
        app.kpp.addBleOtaStatusCallback("V1.0", ota("old"));
        // V1.0 against the vehicle's V2.0 gives update true, where V2.0 gave "current".
        assertEquals("old update true", app.await("old"));
        assertEquals(Collections.emptyList(), app.results);
    }

    /**
     * Data the app writes goes to the vehicle on frame type 0x0D, which the vehicle ACKs: raw data
     * and the calibration data the app downloads.
     */
    @Test
    public void writtenDataReachesTheVehicleAndTheVehiclesDataTheApp() throws Exception {
        app = new AppSteps().init();
        app.kpp.setDownloadCalibrationDataCallback(new DownLoadCalibrationDataCallback() {
            @Override
            public void downloadVehicleList(GetCalibrationDataCallback callback, String vehicleModelId) {
            }

            @Override
            public void downloadCalibrationData(GetCalibrationDataCallback callback, List<String> experimental, String vid) {
                // Answers with one map of "k" to the vid it was given. The last frame shows that
                // vid is AppSteps.VEHICLE.
                callback.onGetCalibrationDataSuccess(Collections.singletonList(Collections.singletonMap("k", vid)));
            }
        });
        // Without a connected vehicle, calibration starts and then fails with 7015001.
        calibrate(1);
        assertEquals("start 1", app.await("start"));
        assertEquals("calibrated 7015001", app.await("calibrated"));

        app.connect();
        // The link start ends with the secure session, which fails without a DKD.
        assertTrue(app.eventCame(BleEventInterface.State.BUILD_SECURE_SESSION_FAILURE));
        // Connected now, item 2 succeeds and onAllSuccess follows.
        calibrate(2);
        assertEquals("start 2", app.await("start"));
        assertEquals("calibrated 2", app.await("calibrated"));
        assertEquals("all", app.await("all"));
        List<byte[]> messages = app.host.vehicle.messages;
        // The list of maps arrives at the vehicle as its JSON text in a type 13 frame.
        assertArrayEquals(Vehicle.message(13, ("[{\"k\":\"" + AppSteps.VEHICLE + "\"}]").getBytes()),
                messages.get(messages.size() - 1));

        // Data from the vehicle reaches this lambda with the vehicle id as the address.
        app.kpp.setReceiveDataInterface((address, data) -> app.add("received " + address + " " + new String(data)));
        app.kpp.writeData("RAW".getBytes(), new WriteDataCallback() {
            @Override
            public void onSuccess() {
                app.add("written");
            }

            @Override
            public void onFailure(KPPException e) {
                app.add("written", e);
            }
        });
        assertEquals("written", app.await("written"));
        assertArrayEquals(Vehicle.message(13, "RAW".getBytes()), messages.get(messages.size() - 1));
        // A type 13 frame sent by the vehicle itself.
        app.host.vehicle.send(13, 1, "EVENT".getBytes());
        assertEquals("received " + AppSteps.VEHICLE + " EVENT", app.await("received"));
    }
}

/*
 * Tests the pre-instruction flow. Service stands in for the app's PreInstructionInterface: it
 * hands out a list of Base64 instructions for AppSteps.VEHICLE, counts how often it is asked, and
 * records uploads. The first test fetches the list and checks that the list is stored and the
 * fetch repeats every 10 minutes. On connect, each instruction must go to the vehicle as a type 7
 * frame before the secure session's type 5 frame, and the replies are uploaded in one batch. The
 * second test drives an InstructionManager directly and counts connectSecureSession calls for an
 * empty list.
 */
package com.fennetix.kppsdkv2.digitalkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import com.fennetix.kppsdkv2.digitalkey.callback.BleEventInterface;
import com.fennetix.kppsdkv2.digitalkey.callback.PreInstructionCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.PreInstructionInterface;
import com.fennetix.kppsdkv2.digitalkey.callback.RequestInstructionListCallback;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;
import com.fennetix.kppsdkv2.example.Host;
import com.fennetix.kppsdkv2.service.KPPService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.dorletec.DeviceLink;
import app.dorletec.DorleTecManager;
import app.dorletec.InstructionManager;
import app.telteno.ByteUtils;
import com.fennetix.ble_sdk.ble.data.BleDevice;
import stubs.vehicle.Vehicle;

@RunWith(RobolectricTestRunner.class)
public class PreInstructionTest {
    AppSteps app;

    @After
    public void tearDown() {
        if (app != null) {
            app.close();
        }
    }

    /**
     * An instruction as the app's service hands it out: 2 bytes, ssc and type (int32 LE).
     */
    static byte[] instruction(int ssc, int type) {
        // 2 + 4 + 4 = 10 bytes. instruction(11, 1) gives 00 00 0B 00 00 00 01 00 00 00.
        return ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0).putInt(ssc).putInt(type).array();
    }

    /**
     * The app's pre-instruction service: hands out lists, records the uploads.
     */
    static class Service implements PreInstructionInterface {
        final AppSteps app;
        /**
         * One entry per fetch. String.valueOf turns a null vehicle id into "null".
         */
        final List<String> asked = new CopyOnWriteArrayList<>();
        final List<List<String>> uploads = new CopyOnWriteArrayList<>();
        /**
         * Replaced by the test before the service is registered.
         */
        ArrayList<String> list = new ArrayList<>();

        Service(AppSteps app) {
            this.app = app;
        }

        @Override
        public void getInstructionList(String vehicleId, PreInstructionCallback callback) {
            asked.add(String.valueOf(vehicleId));
            HashMap<String, ArrayList<String>> map = new HashMap<>();
            // Keyed by AppSteps.VEHICLE whatever vehicleId was asked for. The copy keeps later
            // changes to list out of the handed-out map.
            map.put(AppSteps.VEHICLE, new ArrayList<>(list));
            callback.onGetPreInstructionListSuccess(map);
        }

        @Override
        public void uploadInstructionResponseList(String vehicleId, List<String> responses, PreInstructionCallback callback) {
            // Copied at upload time, so the assertions see the responses as they were then.
            uploads.add(new ArrayList<>(responses));
            callback.onUploadInstructionListSuccess(vehicleId);
        }

        @Override
        public void forwardInstructionSuccess() {
            app.add("forwarded");
        }

        @Override
        public void forwardInstructionFailure(KPPException e) {
            app.add("forwarded", e);
        }
    }

    static ArrayList<String> list(byte[]... instructions) {
        ArrayList<String> list = new ArrayList<>();
        for (byte[] i : instructions) {
            // NO_WRAP keeps each string on one line.
            list.add(Base64.encodeToString(i, Base64.NO_WRAP));
        }
        return list;
    }

    @Test
    public void theListGoesToTheVehicleOneByOneAndTheRepliesUpBeforeTheSecureSession() throws Exception {
        app = new AppSteps().init().login().enrol();
        Service service = new Service(app);
        byte[] first = instruction(11, 1), second = instruction(12, 2);
        service.list = list(first, second);
        app.kpp.setPreInstructionInterface(service);
        app.kpp.requestInstructionList(new RequestInstructionListCallback() {
            @Override
            public void onSuccess() {
                app.add("list");
            }

            @Override
            public void onFailure(KPPException e) {
                app.add("list", e);
            }
        });
        assertEquals("list", app.await("list"));
        // Stored until the vehicle is connected, in a form sendInstructionList reads back.
        assertEquals(2, new JSONObject(ByteUtils.getPreference("InstructionData")).getJSONArray(AppSteps.VEHICLE).length());
        // The forward repeats every 10 minutes (each time once it has re-armed itself).
        Looper work = app.host.service.instructionManager.handler.getLooper();
        // requestInstructionList made the first fetch. Each 10-minute step must add exactly one
        // more, and the work looper must then have its next task scheduled in the future.
        for (int n = 2; n <= 3; n++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
            // A final copy of n for the lambda.
            int asks = n;
            assertTrue(Host.waitFor(() -> service.asked.size() == asks
                    && shadowOf(work).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis()));
        }
        // Three fetches, none given a vehicle id.
        assertEquals(Arrays.asList("null", "null", "null"), service.asked);

        app.connect();
        assertEquals("forwarded", app.await("forwarded"));
        assertTrue(app.eventCame(BleEventInterface.State.BUILD_SECURE_SESSION_SUCCESS));
        // Keeps only instruction frames (7) and secure-session frames (5), dropping the other
        // frames of the link start.
        List<byte[]> messages = app.host.vehicle.messages.stream().filter(m -> m[0] == 7 || m[0] == 5).collect(Collectors.toList());
        assertArrayEquals(Vehicle.message(7, first), messages.get(0));
        assertArrayEquals(Vehicle.message(7, second), messages.get(1));
        assertEquals(5, messages.get(2)[0]);
        assertEquals(1, service.uploads.size());
        List<String> replies = service.uploads.get(0);
        assertEquals(2, replies.size());
        // Each reply is 9 bytes with the instruction's ssc as a little-endian int from byte 5: 11
        // for the first, 12 for the second.
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 11, 0, 0, 0}, Base64.decode(replies.get(0), 0));
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 12, 0, 0, 0}, Base64.decode(replies.get(1), 0));
    }

    @Test
    public void anEmptyListForTheVehicleFinishesTheSyncOnce() {
        // A bare KPPService whose session handler only counts connectSecureSession calls.
        KPPService service = new KPPService();
        int[] finished = {0};
        service.sessionHandler = new DorleTecManager(service, null, null) {
            @Override
            public void connectSecureSession() {
                finished[0]++;
            }
        };
        InstructionManager instructions = new InstructionManager(service);
        // Only the alias is set; it matches the key used in instructionReqMap below.
        BleDevice device = new BleDevice(null, 0, null, 0);
        device.setAlias(AppSteps.VEHICLE);
        instructions.device = new DeviceLink(device);
        instructions.instructionReqMap.put(AppSteps.VEHICLE, new ArrayList<>());
        // An empty list for the vehicle must still lead to exactly one connectSecureSession.
        instructions.sendInstructionList();
        assertEquals(1, finished[0]);
        // The manager was built here rather than through the harness, so its work thread is
        // stopped here.
        instructions.workThread.quit();
    }
}

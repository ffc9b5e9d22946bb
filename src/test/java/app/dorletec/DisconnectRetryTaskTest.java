/*
 * Runs DisconnectRetryTask against a simulated vehicle over a BleSession, once for each of the two
 * modes, and checks that the run makes the vehicle drop the link. BleSessionTest supplies connect
 * and await and records every ended link. Its tearDown must run after each test.
 */
package app.dorletec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.transport.link.BleSession;
import app.transport.link.BleSessionTest;
import com.fennetix.kppsdkv2.service.KPPService;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.vehicle.Vehicle;

@RunWith(RobolectricTestRunner.class)
public class DisconnectRetryTaskTest {
    final BleSessionTest link = new BleSessionTest();

    @After
    public void tearDown() {
        link.tearDown();
    }

    @Test
    public void theVehicleDropsTheLinkOnTheDisconnectOfEitherMode() {
        KeyManager keyManager = new KeyManager(new KPPService());
        for (int mode = 0; mode < 2; mode++) {
            Vehicle vehicle = new Vehicle("AA:BB:CC:02:00:0" + mode, "VIN20000" + mode);
            // A mode-1 vehicle ignores the 0x0A frame, a mode-0 one has no control characteristic.
            vehicle.control = mode == 1;
            BleSession session = link.connect(vehicle, vehicle.key, 247);
            DeviceLink deviceLink = new DeviceLink(session.bleDevice);
            deviceLink.session = session;
            DisconnectRetryTask task = new DisconnectRetryTask(keyManager, deviceLink);
            task.run();
            // link.ended keeps entries from earlier passes, so mode 0 waits for one ended link and
            // mode 1 for two.
            int ended = mode + 1;
            BleSessionTest.await(() -> link.ended.size() == ended, 10);

            assertEquals(mode, session.mode);
            assertFalse(deviceLink.isConnected());
            // The check 3 s later finds the link down: nothing more is written.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            // retryCount stays 1: the single run made its one attempt and the delayed check adds
            // none.
            assertEquals(1, task.retryCount);
        }
    }
}

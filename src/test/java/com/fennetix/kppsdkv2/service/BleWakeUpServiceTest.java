/*
 * Tests BleWakeUpService, which scans for target vehicles over BLE and connects the SDK to a
 * vehicle when it sees one. Most tests go through the AppSteps harness. Some bind the service
 * directly through its BleWakeService binder, or build it with Robolectric. deliver() feeds scan
 * results through the host. bluetooth() and broadcast() simulate adapter and location changes and
 * run the main looper, so the service's receivers have acted before the next assertion. The cases
 * cover scan start and stop, filtering of scan results, reviving an uninitialised service, a
 * single binding, restarts after Bluetooth and location changes, and cleanup on destroy.
 */
package com.fennetix.kppsdkv2.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.fennetix.kppsdkv2.digitalkey.AppSteps;
import com.fennetix.kppsdkv2.digitalkey.callback.ConnectCallback;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;
import com.fennetix.kppsdkv2.example.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Arrays;

import app.transport.BleManager;
import app.transport.link.BleSession;
import kpp.ipc.BleWakeService;

@RunWith(RobolectricTestRunner.class)
public class BleWakeUpServiceTest {
    static final String VEHICLE = AppSteps.VEHICLE;
    AppSteps app;

    @After
    public void tearDown() {
        if (app != null) {
            app.close();
        }
    }

    ShadowBluetoothLeScanner scanner() {
        // getActiveScans lists the scans started on the default adapter that are still running.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    void deliver(int uuid, String name, String mac, int rssi) {
        app.host.scan(uuid, name, mac, rssi);
    }

    void initBle() throws Exception {
        app.initBle();
        // The service binds asynchronously, so the test waits until the key manager holds the
        // remote service.
        assertTrue(Host.waitFor(() -> app.host.service.keyManager.remoteService != null));
    }

    @Test
    public void loginHandsOverTheUserAndTheAutoConnectSwitchAndListDriveTheScan() throws Exception {
        app = new AppSteps().init();
        initBle();
        app.login();
        assertEquals("user-1", app.host.wakeUpService.userId);
        assertEquals("13800000000", app.host.wakeUpService.mobile);
        // After login alone no scan runs; the switch and the list below start one.
        assertTrue(scanner().getActiveScans().isEmpty());

        app.kpp.setAutoConnectList(new String[]{VEHICLE});
        app.kpp.setAutoConnect(true);
        // Setting the list and then the switch on starts exactly one scan.
        assertEquals(1, scanner().getActiveScans().size());
        // The list is saved in the service's preferences as the string set "vids".
        assertEquals("[" + VEHICLE + "]", app.host.wakeUpService.prefs.getStringSet("vids", null).toString());

        app.kpp.setAutoConnect(false);
        assertTrue(scanner().getActiveScans().isEmpty());
    }

    @Test
    public void aScanResultForTheTargetConnectsItAndOthersAreIgnored() throws Exception {
        app = new AppSteps().init().login().initBle();
        // Asked before the wake-up service is bound: the target reaches it once it is.
        app.kpp.connect(VEHICLE, new ConnectCallback() {
            @Override
            public void connecting() {
            }

            @Override
            public void success() {
                app.add("connect");
            }

            @Override
            public void Failure(KPPException e) {
                app.add("connect", e);
            }
        });
        // Wait for the scan that starts once the binding arrives.
        assertTrue(Host.waitFor(() -> scanner().getActiveScans().size() == 1));
        assertEquals("user-1", app.host.wakeUpService.userId);

        // None of these three connects: another vehicle's name and MAC, the target at -95, and the
        // target on uuid fff1.
        deliver(0xfff0, "KEY-LSVCAR000000001", "AA:BB:CC:00:00:01", -60);
        deliver(0xfff0, "KEY-" + VEHICLE, AppSteps.MAC, -95);
        deliver(0xfff1, "KEY-" + VEHICLE, AppSteps.MAC, -60);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.host.wakeUpService.pendingDevices.isEmpty());
        // So none of them leaves a pending device or a scan record.
        assertNull(app.host.service.getScanRecord(VEHICLE));

        // The target's name on fff0 at -60 connects it and stores its MAC in the scan record.
        deliver(0xfff0, "KEY-" + VEHICLE, AppSteps.MAC, -60);
        assertEquals("connect", app.await("connect"));
        assertEquals(AppSteps.MAC, app.host.service.getScanRecord(VEHICLE).mac);
        assertTrue(app.host.wakeUpService.pendingDevices.isEmpty());
        // Sighted again while connected: the link stays.
        BleSession session = app.host.service.keyManager.deviceLink.session;
        // A second sighting keeps the same BleSession for the MAC instead of building a new one.
        deliver(0xfff0, "KEY-" + VEHICLE, AppSteps.MAC, -60);
        assertSame(session, BleManager.Holder.INSTANCE.sessions.get(AppSteps.MAC));
    }

    @Test
    public void aScanResultRevivesAndInitialisesAServiceThatWasNotInitialised() throws Exception {
        app = new AppSteps();
        // Bound directly, without init; the task runner not being finished marks the service as
        // not initialised.
        BleWakeService.Stub.asInterface(app.host.wakeUpService.onBind(null)).setVehicleIds(new String[]{VEHICLE});
        assertFalse(app.host.service.taskRunner.getFinished());

        deliver(0xfff0, "KEY-" + VEHICLE, AppSteps.MAC, -60);
        // The sighting must bring up a key manager, connect it and finish the task runner.
        assertTrue(Host.waitFor(() -> app.host.service.keyManager != null && app.host.service.keyManager.isConnected(null)));
        assertTrue(app.host.service.taskRunner.getFinished());
    }

    @Test
    public void twoTargetsSightedBeforeTheBindingArrivesLeaveOneBinding() throws Exception {
        app = new AppSteps();
        BleWakeService.Stub.asInterface(app.host.wakeUpService.onBind(null)).setVehicleIds(new String[]{VEHICLE, "LSVCAR000000002"});
        deliver(0xfff0, "KEY-" + VEHICLE, AppSteps.MAC, -60);
        deliver(0xfff0, "KEY-LSVCAR000000002", "AA:BB:CC:00:00:02", -60);
        shadowOf(Looper.getMainLooper()).idle();
        // Only bindings of KppServiceConnection are counted: two targets sighted must still leave
        // exactly one.
        assertEquals(1, shadowOf(app.host.app).getBoundServiceConnections().stream()
                .filter(c -> c instanceof BleWakeUpService.KppServiceConnection).count());
    }

    @Test
    public void bluetoothAndLocationChangesRestartTheScanAndTheNotificationShows() throws Exception {
        app = new AppSteps();
        BleWakeUpService wake = app.host.wakeUpService;
        BleWakeService binder = BleWakeService.Stub.asInterface(wake.onBind(null));
        // Location is set on before the scan is started.
        Settings.Secure.putInt(app.host.app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        binder.setTargetIds(new String[]{VEHICLE});
        binder.startWakeUp();
        assertEquals(1, scanner().getActiveScans().size());
        // The sighting is of a vehicle that is not a target.
        deliver(0xfff0, "KEY-LSVCAR000000001", "AA:BB:CC:00:00:01", -60);
        Notification notification = shadowOf(wake).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("kpp-ble", notification.getChannelId());

        // The system drops the scan when Bluetooth goes off; location is off when it comes back.
        bluetooth(BluetoothAdapter.STATE_OFF);
        // Bluetooth off clears the service's targets.
        assertNull(wake.targetIds);
        Settings.Secure.putInt(app.host.app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        bluetooth(BluetoothAdapter.STATE_ON);
        // Bluetooth is back but location is off, so no scan starts.
        assertTrue(scanner().getActiveScans().isEmpty());
        Settings.Secure.putInt(app.host.app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // Turning location on again restarts the scan.
        broadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertEquals(1, scanner().getActiveScans().size());

        bluetooth(BluetoothAdapter.STATE_OFF);
        bluetooth(BluetoothAdapter.STATE_ON);
        // An off-and-on cycle with location on leaves one scan, not two.
        assertEquals(1, scanner().getActiveScans().size());
    }

    @Test
    public void aDestroyedServiceLeavesNoReceiverAndKeepsTheClientsStop() throws Exception {
        // The adapter is enabled so startWakeUp can start a scan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Built with Robolectric, not the harness, so app stays null and tearDown does nothing.
        ServiceController<BleWakeUpService> wake = Robolectric.buildService(BleWakeUpService.class).create();
        BleWakeService binder = BleWakeService.Stub.asInterface(wake.get().onBind(null));
        binder.startWakeUp();
        // Stopped before destroy; no scan runs after destroy either, so the client's stop holds.
        binder.stopWakeUp();
        wake.destroy();
        assertTrue(scanner().getActiveScans().isEmpty());
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // The state receiver must not remain registered after destroy.
            assertNotSame(wake.get().stateReceiver, receiver.broadcastReceiver);
        }
    }

    void bluetooth(int state) {
        // Going off ends every active scan, through its PendingIntent, as the system would. The
        // loop reads a copy because stopping a scan changes the list being read.
        if (state == BluetoothAdapter.STATE_OFF) {
            BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner().getActiveScans())) {
                scanner.stopScan(scan.pendingIntent());
            }
        }
        // The adapter state is set before the broadcast, so the receiver reads the new state.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(state == BluetoothAdapter.STATE_ON);
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    void broadcast(Intent intent) {
        app.host.app.sendBroadcast(intent);
        // Runs the main looper so registered receivers handle the intent before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

package com.fennetix.kppsdkv2.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.fennetix.dkfjava.api.DkfBase;
import com.fennetix.kppsdkv2.service.BleWakeUpService;
import com.fennetix.kppsdkv2.service.KPPService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.concurrent.locks.LockSupport;

import stubs.crypto.ShadowCryptoKeyManager;
import stubs.dkfjava.ShadowDkfBase;
import stubs.keystore.AndroidKeyStoreProvider;
import stubs.vehicle.Vehicle;

/**
 * The host's part, which Android and the phone play on a device: the phone's keystore, the
 * services started and their binders handed to bindService, and a vehicle in BLE range.
 */
public class Host {
    /**
     * Robolectric's application; Example passes it to the SDK as the app context.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public final KPPService service;
    public final BleWakeUpService wakeUpService;
    public final Vehicle vehicle;

    /**
     * Resets the keystore, crypto and DKF stubs and DkfBase.initialized, so a Host starts without
     * keys or init state left by an earlier Host in the same JVM.
     */
    public Host(String mac, String vehicleId) {
        AndroidKeyStoreProvider.install();
        ShadowCryptoKeyManager.reset();
        ShadowDkfBase.reset();
        DkfBase.initialized = false;
        vehicle = new Vehicle(mac, vehicleId);
        // The services are created directly, not started. bindService for their intents then
        // returns these binders, so the SDK and the test share one instance of each service.
        service = Robolectric.buildService(KPPService.class).create().get();
        wakeUpService = Robolectric.buildService(BleWakeUpService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, KPPService.class),
                new ComponentName(app, KPPService.class), service.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BleWakeUpService.class),
                new ComponentName(app, BleWakeUpService.class), wakeUpService.onBind(null));
    }

    /**
     * Whether the system's BLE scanner runs a scan for the app.
     */
    public boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty();
    }

    /**
     * What the system's BLE scanner hands the wake-up service's scan PendingIntent: a result whose
     * advertisement carries the given 16-bit service UUID and name.
     */
    public void scan(int uuid, String name, String mac, int rssi) {
        // Advertising data is a run of structures of length, type and data, where the length
        // counts the type byte plus the data. The 3 covers type 0x03 (complete list of 16-bit
        // service UUIDs) and the two UUID bytes, written low byte first.
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(3);
        adv.write(0x03);
        adv.write(uuid & 0xFF);
        adv.write(uuid >> 8);
        // name.length() counts chars, so it matches the bytes written only for ASCII names.
        // "KEY-LSVEXAMPLE0000001" has 21 chars, giving 22.
        adv.write(name.length() + 1);
        adv.write(0x09);
        adv.writeBytes(name.getBytes());
        // Timestamp 0 ns; the device is the default adapter's remote device for the given MAC.
        ArrayList<ScanResult> results = new ArrayList<>(Arrays.asList(new ScanResult(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), ScanRecord.parseFromBytes(adv.toByteArray()), rssi, 0)));
        Intent intent = new Intent(app, BleWakeUpService.class).setAction("ACTION_SCAN_RESULT")
                .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, results);
        // Handed straight to onStartCommand with flags 0 and start id 1, as the scan PendingIntent
        // would start the service.
        wakeUpService.onStartCommand(intent, 0, 1);
    }

    /**
     * Runs the main looper until done, while the vehicle and the SDK's threads work; the looper
     * clock moves on with real time, so that delayed posts of the SDK's own threads run too.
     */
    public static boolean waitFor(BooleanSupplier done) {
        // The deadline is 20 s of wall time, not looper time.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Each round moves the paused looper clock 5 ms and runs whatever is due, then sleeps
            // 5 ms so the other threads can work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            LockSupport.parkNanos(5_000_000);
        }
        return true;
    }
}

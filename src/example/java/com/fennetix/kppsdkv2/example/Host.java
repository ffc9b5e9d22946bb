package com.fennetix.kppsdkv2.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.fennetix.dkfjava.api.DkfBase;
import com.fennetix.kppsdkv2.service.BleWakeUpService;
import com.fennetix.kppsdkv2.service.KPPService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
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
    public final Application app = RuntimeEnvironment.getApplication();
    public final KPPService service;
    public final BleWakeUpService wakeUpService;
    public final Vehicle vehicle;

    public Host(String mac, String vehicleId) {
        AndroidKeyStoreProvider.install();
        ShadowCryptoKeyManager.reset();
        ShadowDkfBase.reset();
        DkfBase.initialized = false;
        vehicle = new Vehicle(mac, vehicleId);
        service = Robolectric.buildService(KPPService.class).create().get();
        wakeUpService = Robolectric.buildService(BleWakeUpService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, KPPService.class),
                new ComponentName(app, KPPService.class), service.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BleWakeUpService.class),
                new ComponentName(app, BleWakeUpService.class), wakeUpService.onBind(null));
    }

    /**
     * Runs the main looper until done, while the vehicle and the SDK's threads work; the looper
     * clock moves on with real time, so that delayed posts of the SDK's own threads run too.
     */
    public static boolean waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            LockSupport.parkNanos(5_000_000);
        }
        return true;
    }
}

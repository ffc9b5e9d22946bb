/*
 * Keeps a low-latency BLE scan for advertisers of service UUID 0000fff0 registered with the system
 * through a PendingIntent, so matches arrive as ACTION_SCAN_RESULT start commands even when no
 * instance of this service is running. onStartCommand filters each batch by signal strength and by
 * the last nine characters of the advertised name against the client's target ids and the stored
 * vehicle ids. handleDeviceFound then binds KPPService through connectKppService and asks it to
 * connect or to initialise. A remote client drives everything through the binder built in
 * onCreate, and stateReceiver registers the scan again when Bluetooth and location come back. The
 * scanning and stopped flags are guarded by the service's own monitor, and pendingDevices holds
 * the targets whose connect is still in flight.
 */
package com.fennetix.kppsdkv2.service;

import kpp.callback.Mapper;
import kpp.callback.Promise;
import kpp.callback.Resolver;
import kpp.callback.ResultCallback;
import kpp.sdk.bluetooth.le.scan.ScanRecordParser;
import kpp.ipc.BleWakeCallback;
import kpp.ipc.BleWakeService;
import kpp.ipc.KppManager;
import app.kpp.ble.WakeUpCallback;
import app.dorletec.Logger;
import app.kpp.callback.stub.LogForwarder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Needs API 26 because it uses PendingIntent.getForegroundService and notification channels.
 */
@RequiresApi(api = Build.VERSION_CODES.O)
public class BleWakeUpService extends Service {

    /**
     * Built in onCreate and handed to every client by onBind.
     */
    IBinder binder;

    /**
     * Targets with a connect in flight. handleDeviceFound checks it to skip duplicate sightings.
     * It is a CopyOnWriteArrayList because binder threads remove entries while the main thread
     * iterates.
     */
    List<String> pendingDevices = new CopyOnWriteArrayList<>();
    /**
     * Set by the client and checked before vendorIds. It is not persisted, and it is cleared by
     * clearTargetIds or when Bluetooth turns off.
     */
    String[] targetIds;

    private BluetoothManager bluetoothManager;
    /**
     * Persisted under "vids" and restored in onCreate. The empty default makes the matching loop
     * in onStartCommand run zero times.
     */
    private String[] vendorIds = new String[0];
    /**
     * True only after startScan returned GATT_SUCCESS, and reset when Bluetooth turns off so that
     * restartScan registers the scan again.
     */
    private boolean scanning = false;
    // Set by the client's stopWakeUp and cleared by its startWakeUp; onDestroy keeps such a stop.
    private boolean stopped = false;

    private ScanSettings scanSettings;
    private ScanFilter scanFilter;
    private PendingIntent scanPendingIntent;

    SharedPreferences prefs;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };
    @Override
    public void onCreate() {
        super.onCreate();

        binder = new BleWakeService.Stub() {
            @Override
            public void setCallback(BleWakeCallback callback) throws RemoteException {
                // Replaces the global logger, so later log calls from this process are forwarded
                // to the client's callback.
                Logger.logger = new LogForwarder(callback);
            }

            @Override
            public void setUser(String userId, String mobile) throws RemoteException {
                BleWakeUpService.this.userId = userId;
                BleWakeUpService.this.mobile = mobile;

                // commit writes synchronously, so the values are on disk before the call returns,
                // and onCreate reads them back after the service is recreated.
                prefs.edit()
                        .putString("userId", userId)
                        .putString("mobile", mobile)
                        .commit();
            }

            @Override
            public void setVehicleIds(String[] vids) throws RemoteException {
                // Stored as a string set, so duplicate ids collapse and their order is not kept
                // across a restart.
                BleWakeUpService.this.vendorIds = vids;

                prefs.edit()
                        .putStringSet("vids", new HashSet<>(Arrays.asList(vids)))
                        .commit();
            }

            @Override
            public void setTargetIds(String[] ids) throws RemoteException {
                // Held in memory only, so the ids are lost when the service is recreated.
                targetIds = ids;
            }

            @Override
            public void removeDevice(String device) throws RemoteException {
                BleWakeUpService.this.removeDevice(device);
            }

            @Override
            public void clearTargetIds() throws RemoteException {
                targetIds = null;
            }

            @Override
            public void stopWakeUp() throws RemoteException {
                // Uses the same monitor as restartScan and onStartCommand, so a stop cannot
                // interleave with a start or a batch of results.
                synchronized (BleWakeUpService.this) {
                    // Set even when no scan is registered, so onDestroy will not register one
                    // afterwards.
                    stopped = true;
                    if (!scanning) {
                        return;
                    }
                    scanning = false;
                    Logger.logDebug("BLE scan", "stop");
                    bluetoothManager.getAdapter()
                            .getBluetoothLeScanner()
                            .stopScan(scanPendingIntent);
                }
            }

            @Override
            public int startWakeUp() throws RemoteException {
                synchronized (BleWakeUpService.this) {
                    stopped = false;
                    // restartScan returns GATT_SUCCESS at once when a scan is already registered,
                    // so repeated starts are harmless.
                    return restartScan();
                }
            }
        };

        bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // Only advertisements carrying the 16-bit UUID fff0, written in the 128-bit base form,
        // pass the system-side filter.
        scanFilter = new ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString("0000fff0-0000-1000-8000-00805f9b34fb"))
                .build();

        // The settings report every match at once without batching (report delay 0) and at the
        // highest duty cycle. setLegacy(false) lets extended advertisements be reported as well.
        scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                .setLegacy(false)
                .setReportDelay(0)
                .build();

        // stopScan only finds the registered scan through this same PendingIntent identity, that
        // is, the same request code 1, component and action. That identity must stay the same
        // wherever the intent is built. It is mutable because the system adds the scan results to
        // it, which Android 12 and later allow only for a mutable PendingIntent.
        scanPendingIntent = PendingIntent.getForegroundService(getApplicationContext(), 1, new Intent(getApplicationContext(), BleWakeUpService.class).setAction("ACTION_SCAN_RESULT"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel id "kpp-ble" must match the one used in startForegroundNotification.
        // IMPORTANCE_NONE keeps the required notification silent.
        notificationManager.createNotificationChannel(new NotificationChannel("kpp-ble", "发现车辆", NotificationManager.IMPORTANCE_NONE));

        prefs = getSharedPreferences("kpp_ble_wake", MODE_PRIVATE);
        // Restores the ids saved by setVehicleIds. An empty stored set gives an empty array.
        vendorIds = prefs
                .getStringSet("vids", Collections.emptySet())
                .toArray(new String[0]);

        userId = prefs.getString("userId", null);
        mobile = prefs.getString("mobile", null);

        // Registered on the application context and unregistered in onDestroy.
        getApplication().registerReceiver(this.stateReceiver, new IntentFilter() {{
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        }});
    }

    /**
     * Makes sure startForeground runs only once per instance.
     */
    private boolean foregroundStarted = false;
    /**
     * Runs at the top of every onStartCommand. A service started through a foreground-service
     * PendingIntent must call startForeground soon after starting, or the system stops it.
     */
    private synchronized void startForegroundNotification() {
        if(!foregroundStarted) {
            startForeground(1, new Notification.Builder(BleWakeUpService.this, "kpp-ble")
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setSmallIcon(BleWakeUpService.this.getApplicationInfo().icon)
                    .build());
            foregroundStarted = true;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    synchronized public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNotification();
        // A null intent (a sticky restart) or one without an action stops this start and is not
        // redelivered.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("ACTION_SCAN_RESULT")) {
                // -1 means no error extra was attached, which is the only case whose results are
                // read.
                int errCode  = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, -1);
                int callbackType = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, -1);
                List<ScanResult> scanResults = (List<ScanResult>) intent.getSerializableExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);

                if (errCode == -1 && scanResults != null) {
                    // The label lets one match end the whole batch, so each delivered intent leads
                    // to at most one handleDeviceFound.
                    SC_OVER:
                    for (ScanResult scanResult : scanResults) {

                        // Parses the raw advertisement bytes for their service UUIDs, because the
                        // result itself is not asked for them.
                        List<ParcelUuid> parcelUuids = ScanRecordParser.parse(scanResult.getScanRecord().getBytes()).serviceUuids;
                        if (parcelUuids != null) {
                            for (ParcelUuid uuid : parcelUuids) {
                                // Characters 4 to 8 of the canonical UUID string hold the 16-bit
                                // part. For "0000fff0-0000-…" that gives "fff0".
                                if (uuid.toString().substring(4, 8).equals("fff0")) {
                                    String deviceName = scanResult.getScanRecord().getDeviceName();
                                    // Only the first fff0 UUID of a result is looked at. Both
                                    // breaks leave the UUID loop, and matching goes on with the
                                    // next result.
                                    if (deviceName != null && deviceName.length() >= 9) {
                                        // The signal must be stronger than -90 dBm, so a result at
                                        // exactly -90 is dropped.
                                        if (scanResult.getRssi() > -90) {
                                            // For example, the name "AB123456789" (11 characters)
                                            // gives the id "123456789".
                                            String deviceId = deviceName.substring(deviceName.length() - 9);

                                            // Client targets win over stored vehicle ids. An id in
                                            // both lists is handled by this loop with the same
                                            // target string.
                                            if (targetIds != null) {
                                                for (String target : targetIds) {
                                                    if (target.substring(target.length() - 9).equals(deviceId)) {
                                                        handleDeviceFound(target, startId, scanResult);
                                                        break SC_OVER;
                                                    }
                                                }
                                            }

                                            for (String target : vendorIds) {
                                                if (target.substring(target.length() - 9).equals(deviceId)) {
                                                    handleDeviceFound(target, startId, scanResult);
                                                    break SC_OVER;
                                                }
                                            }

                                        }
                                        break;
                                    } else {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // stopSelf(startId) stops the service only if no later start has arrived.
            stopSelf(startId);
            return Service.START_NOT_STICKY;
        }
        // If the process is killed, the system restarts the service with a null intent, which then
        // stops itself through the branch above.
        return Service.START_STICKY;
    }

    @Override
    synchronized public void onDestroy() {
        kppServiceLock.lock();
        // In-flight targets are forgotten here, so a sighting after the service restarts connects
        // again.
        pendingDevices.clear();
        unbindKppService();
        getApplication().unregisterReceiver(stateReceiver);
        // The scan is delivered through a PendingIntent rather than a callback, so it stays
        // registered after this instance is destroyed. A later match restarts the service. A scan
        // the client stopped stays stopped.
        if (!stopped) {
            // Restarting here puts a scan back in place with the system, so later matches can
            // start the service again.
            restartScan();
        }
        super.onDestroy();
    }

    public void removeDevice(String device) {
        // Removes one occurrence. The client calls this when a connect ends, and handleDeviceFound
        // calls it when starting the connect failed.
        pendingDevices.remove(device);
    }

    private ServiceConnection connection = null;
    private KppManager kppService = null;
    private ReentrantLock kppServiceLock = new ReentrantLock();

    /**
     * Returns GATT_SUCCESS without doing anything if a scan is already registered, and -1 if
     * Bluetooth is off. Otherwise it returns the startScan result. startWakeUp goes through this.
     */
    private synchronized int restartScan() {
        // After a restart the new instance starts with scanning false, while the system may still
        // hold the old PendingIntent scan. The stopScan below drops that scan before the new one
        // is registered.
        if (scanning) return BluetoothGatt.GATT_SUCCESS;
        // When Bluetooth is off the result is -1 and scanning stays false. stateReceiver tries
        // again on STATE_ON.
        if (bluetoothManager.getAdapter().isEnabled()) {
            bluetoothManager.getAdapter()
                    .getBluetoothLeScanner()
                    .stopScan(scanPendingIntent);
            int res = bluetoothManager.getAdapter()
                    .getBluetoothLeScanner()
                    .startScan(Arrays.asList(scanFilter), scanSettings, scanPendingIntent);
            if (res == BluetoothGatt.GATT_SUCCESS) {
                Logger.logDebug("Ble scan", "Ble start scan success");
                scanning = true;
            } else Logger.logDebug("Ble scan", "Ble start scan failure" + res);
            return res;
        }
        return -1;
    }

    /**
     * Restored from preferences in onCreate, so they survive the service being recreated.
     */
    String userId;
    String mobile;

    /**
     * When already bound, returns a promise that already holds kppService. Otherwise it binds
     * KPPService with BIND_AUTO_CREATE and resolves once KppServiceConnection reports the
     * connection. kppServiceLock is taken before the bind and released on connect or failure.
     */
    private Promise<KppManager> connectKppService() {
        synchronized (this) {
            if (kppService == null) {
                kppServiceLock.lock();
                return new Promise<>(new Resolver<KppManager>() {
                    @Override
                    public void start(ResultCallback<KppManager> callback) throws Exception {

                        Intent intent = new Intent(BleWakeUpService.this, KPPService.class);

                        try {
                            // When bindService returns false, the failure is reported at once. An
                            // exception thrown here is only printed, and the callback is not
                            // called.
                            if (!bindService(intent, new KppServiceConnection(new ResultCallback<KppManager>() {
                                @Override
                                public void onFailure(Exception exception) {
                                    kppServiceLock.unlock();
                                    callback.onFailure(exception);
                                }

                                @Override
                                public void onSuccess(KppManager data) {
                                    callback.onSuccess(data);
                                }
                            }), Context.BIND_AUTO_CREATE)) {
                                kppServiceLock.unlock();
                                callback.onFailure(new Exception("Bind service failed"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            return Promise.ofValue(kppService);
        }
    }

    /**
     * Each bind gets its own instance. The connection field records the current one, so callbacks
     * from a replaced binding change nothing.
     */
    class KppServiceConnection implements ServiceConnection {

        private final BleWakeUpService service;

        private final ResultCallback<KppManager> callback;

        public KppServiceConnection(ResultCallback<KppManager> callback) {
            this.service = BleWakeUpService.this;
            this.callback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            synchronized (this.service) {
                this.service.kppServiceLock.unlock();
                // A second sighting on the main thread binds again while the first bind is pending
                // (the lock is reentrant); the earlier binding is let go, so only one stays.
                if (this.service.connection != null) {
                    this.service.unbindService(this.service.connection);
                }
                this.service.connection = this;
                this.service.kppService = KppManager.KppManagerStub.asInterface(iBinder);
            }
            this.callback.onSuccess(this.service.kppService);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            synchronized (this.service) {
                if (this.service.connection == this) {
                    // Clearing the pending set when KPP goes away lets every target be tried again
                    // on its next sighting.
                    this.service.pendingDevices.clear();
                    this.service.kppService = null;
                    this.service.connection = null;
                }
            }
        }

        @Override
        public void onBindingDied(ComponentName name) {
            synchronized (this.service) {
                if (this.service.connection == this) {
                    this.service.pendingDevices.clear();
                    this.service.kppService = null;
                    this.service.connection = null;
                }
            }
        }
    }
    /**
     * Unbinds only when a connection was recorded.
     */
    private void unbindKppService() {
        synchronized (this) {
            if (connection != null) {
                unbindService(connection);
                kppServiceLock.unlock();
            }
        }
    }

    /**
     * Called while onStartCommand holds the monitor, with the target's full id from targetIds or
     * vendorIds.
     */
    private void handleDeviceFound(String target, int startId, ScanResult scanResult) {
        AtomicBoolean alreadyPending = new AtomicBoolean(false);
        for (String device : pendingDevices) {
            if (device.equals(target)) {
                alreadyPending.set(true);
            }
        }
        // A target already in flight ends this start instead of connecting a second time.
        if (alreadyPending.get()) {
            // 该设备正在连接中，不重复连接，等待结果

            stopSelf(startId);

            return;
        }
        // The target is added before the bind starts, so a sighting in a later batch sees it as
        // pending.
        pendingDevices.add(target);

        // The mapper runs on the bound KppManager. Its null result is not used.
        connectKppService()
                .then(new Mapper<KppManager, KppManager>() {
                    @Override
                    public KppManager onSuccess(KppManager data) throws Exception {

                        try {
                            // When KPP reports it is not locked, the service is treated as having
                            // just been revived: it is initialised with a wake-up callback that
                            // then passes the credential on. Otherwise the target, its MAC address and
                            // its advertised name are handed to connectDevice.
                            if (!data.isInitialized()) {
                                Logger.logger.logWarnMessage("BLE wakeup", "KPP service died and waken");
                                data.init(null, new WakeUpCallback(target, scanResult, data));
                            } else {
                                Logger.logDebug("BLE scan", "Start connect " + target);
                                data.connectDevice(target, scanResult.getDevice().getAddress(), scanResult.getScanRecord().getDeviceName());
                            }
                        } catch (RemoteException e) {
                            // No connect was started, so the target may be tried again.
                            Logger.logDebug("BLE scan", "Start connect failed " + target + ": " + e);
                            removeDevice(target);
                        }

                        return null;
                    }
                });

    }

    /**
     * Watches Bluetooth state and location provider changes so that scanning resumes once both are
     * enabled.
     */
    BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The default 0 matches no case, so a missing extra changes nothing.
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (blueState) {
                    case BluetoothAdapter.STATE_ON:
                        try {
                            // If the location setting cannot be read, the error is printed and no
                            // scan is started.
                            int locationMode = Settings.Secure.getInt(getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE);
                            if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
                                // 位置信息开启成功,重新启动扫描
                                restartScan();
                            }
                        } catch (Settings.SettingNotFoundException e) {
                            e.printStackTrace();
                        }
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        synchronized (BleWakeUpService.this) {
                            scanning = false;
                        }
                        // Target ids do not survive Bluetooth being switched off. The client has
                        // to set them again.
                        targetIds = null;
                        break;
                }
            }
            // The location branch checks Bluetooth itself, because this event does not tell
            // whether the adapter is on.
            if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                try {
                    if (Settings.Secure.getInt(getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF
                            && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        // 位置信息开启成功,重新启动扫描
                        restartScan();
                    }
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    };

}

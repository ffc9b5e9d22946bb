package app.dorletec;

import app.kpp.callback.stub.LogCallbackStub;
import app.scan.cache.ScanRecord;
import app.task.BlockingResult;
import app.task.Task;
import app.transport.BleManager;
import app.transport.callback.BleLogListener;
import app.transport.callback.LogEntry;
import app.transport.error.TransportException;
import app.transport.link.BleSession;
import app.transport.link.LinkConfig;
import app.transport.link.LinkDataListener;
import app.transport.link.LinkHandler;
import app.transport.link.LinkListener;
import app.transport.link.TransferCallback;
import kpp.callback.Promise;
import kpp.callback.ResultCallback;
import kpp.ipc.BleOtaStatusCallback;
import kpp.ipc.BleWakeService;
import kpp.ipc.CalibrationCallback;
import kpp.ipc.ConnectCallback;
import kpp.ipc.DataReceiver;
import kpp.ipc.DisconnectCallback;
import kpp.ipc.DownloadCalibrationData;
import kpp.ipc.KPPBleInitCallback;
import promise.timeout.TimeoutTimer;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.fennetix.ble_sdk.ble.data.BleDevice;
import com.fennetix.kppsdkv2.digitalkey.callback.BleEventInterface;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;
import com.fennetix.kppsdkv2.service.BleWakeUpService;
import com.fennetix.kppsdkv2.service.KPPService;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The BLE connection controller of KPPService: connects and pairs the vehicle a vehicle id names,
 * hands the link to the service's session managers, disconnects it, drives the background wake-up
 * scan, the BLE version check and the calibration writes.
 */
public class KeyManager implements LinkListener {
    public static final String TAG = "KeyManager";
    /**
     * The ATT MTU asked of every vehicle, so that most messages fit in one frame.
     */
    public static final int MTU = 247;

    public final KPPService service;
    /**
     * Bound to the main looper. Link sessions, version timeouts and DisconnectRetryTask all run on
     * this thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public BleWakeService remoteService;
    public boolean loggedIn = false;
    public String userId;
    public String mobile;
    public boolean running = false;
    public BleEventInterface bleEventInterface;
    /**
     * Set only in onLinkReady and cleared only in onDisconnected; while a new link is being set
     * up, connecting and deviceLink name different links.
     */
    public DeviceLink deviceLink;
    /**
     * The link being set up, until it is paired or has failed.
     */
    public DeviceLink connecting;
    public LinkDataListener dataListener;
    /**
     * The vehicle id the app asked to connect, and who hears how the connect went.
     */
    public String keyPrefix;
    public ConnectCallback connectCallback;
    public DisconnectCallback disconnectCallback;
    /**
     * BLE version listeners, by the firmware version the app knows.
     */
    public final Map<String, BleOtaStatusCallback> otaListeners = new ConcurrentHashMap<>();
    public DownloadCalibrationData downloadCallback;
    public Calibration calibration;
    /**
     * Receives the calibration data the app downloads and hands it to the running calibration.
     */
    public final DataReceiver calibrationSource = new DataReceiver.Stub() {
        @Override
        public void onReceiveData(String id, byte[] data) {
            // Read once into a local, so the check and the call see the same calibration even if
            // setCalibrationCallback replaces it in between.
            Calibration current = calibration;
            // Data arriving before the promise has started its step (result still null), or with
            // no calibration, is dropped with only a warning.
            if (current != null && current.result != null) {
                current.result.onSuccess(data);
            } else {
                service.logger.logWarnMessage(TAG, "Calibration data without a calibration: " + id);
            }
        }
    };

    /**
     * A calibration the app started: the controller writes the data, the callback hears the outcome.
     */
    public static class Calibration {
        public final KeyManager owner;
        public final CalibrationCallback callback;
        public ResultCallback<byte[]> result;

        public Calibration(KeyManager owner, CalibrationCallback callback) {
            this.owner = owner;
            this.callback = callback;
        }
    }

    public KeyManager(KPPService service) {
        this.service = service;
    }

    public static KPPService getKppService(KeyManager manager) {
        return manager.service;
    }

    public static Handler getHandler(KeyManager manager) {
        return manager.handler;
    }

    public static DeviceLink getDeviceLink(KeyManager manager) {
        return manager.deviceLink;
    }

    /**
     * Starts the controller: BLE must be there and on. Binds the wake-up service.
     */
    public void initBle(Application app, KPPBleInitCallback callback) {
        try {
            BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            // A missing BluetoothManager and a missing adapter both count as no BLE.
            if (adapter == null) {
                callback.onError(10001001, "BLE not support");
                return;
            }
            if (!adapter.isEnabled()) {
                callback.onError(10002001, "BLE not open");
                return;
            }
            // Set only after both checks pass, so a failed init leaves the controller stopped.
            running = true;
            service.initSession();
            bindWakeUpService(app);
            callback.onSuccess();
        } catch (RemoteException e) {
            // Reached when the app's callback has died. If it failed at onSuccess, the controller
            // is already running and the wake-up service is being bound.
            service.logger.logErrorMessage(TAG, "BLE init callback failed" + e);
        }
    }

    public boolean isConnected(Context context) {
        return deviceLink != null && deviceLink.isConnected();
    }

    public boolean isRunning(Context context) {
        return running;
    }

    public String getKeyPrefix() {
        return keyPrefix;
    }

    /**
     * Connects the vehicle with this id: at once when its address is known from an earlier scan,
     * else once the wake-up scan finds it (connectDevice).
     */
    public void setKeyCallback(String vehicleId, ConnectCallback callback) {
        // Both fields are replaced before connecting, and connects already under way report to
        // this callback when they finish.
        keyPrefix = vehicleId;
        connectCallback = callback;
        ScanRecord record = service.getScanRecord(vehicleId);
        if (record != null) {
            connect(vehicleId, record.mac, record.bluetoothName);
        } else {
            scanFor(vehicleId);
        }
    }

    /**
     * Hands the vehicle to the wake-up service as its scan target (once it is bound).
     */
    public void scanFor(String vehicleId) {
        // Before the wake-up service is bound this does nothing; onServiceConnected later scans
        // for keyPrefix.
        if (remoteService != null) {
            try {
                remoteService.setTargetIds(new String[]{vehicleId});
                remoteService.startWakeUp();
            } catch (RemoteException ignored) {
            }
        }
    }

    /**
     * A vehicle of the current id was found again: its entry is refreshed and it is connected
     * unless it already is.
     */
    public void updateKeyEntry(String vehicleId, String mac, String name) {
        service.putScanRecord(vehicleId, mac, name);
        // Unlike putKeyEntry, keyPrefix stays as it is.
        connect(vehicleId, mac, name);
    }

    /**
     * A vehicle was found: its entry is kept and it becomes the one connected (a link to it that
     * is up stays, as the wake-up scan goes on seeing the vehicle until the first heartbeat).
     */
    public void putKeyEntry(String vehicleId, String mac, String name) {
        service.putScanRecord(vehicleId, mac, name);
        keyPrefix = vehicleId;
        connect(vehicleId, mac, name);
    }

    /**
     * Connects and pairs the vehicle; once paired, the service's session managers get the link and
     * the pre-instruction sync starts, which then builds the secure session. A vehicle already
     * connected or connecting is left as it is.
     */
    public void connect(final String vehicleId, String mac, String name) {
        // A repeat connect to the address being set up is dropped without calling its callback;
        // the pending connect reports through connectCallback.
        if (connecting != null && mac.equals(connecting.bleDevice.getAddress())) {
            return;
        }
        // Already paired with this address: success is reported again and no new link is made.
        if (isConnected(service) && mac.equals(deviceLink.bleDevice.getAddress())) {
            try {
                if (connectCallback != null) {
                    connectCallback.onSuccess();
                }
            } catch (RemoteException ignored) {
            }
            return;
        }
        BluetoothManager manager = (BluetoothManager) service.getSystemService(Context.BLUETOOTH_SERVICE);
        // A malformed mac makes getRemoteDevice throw an IllegalArgumentException before
        // connecting is set.
        BleDevice bleDevice = new BleDevice(manager.getAdapter().getRemoteDevice(mac), 0, null, System.currentTimeMillis());
        // The vehicle id travels as the device alias; onLinkReady, onConnectFailed and
        // setTokenCallback read it back from there.
        bleDevice.setAlias(vehicleId);
        bleDevice.setDeviceName(name);
        final DeviceLink link = new DeviceLink(bleDevice);
        // Set before the transport starts, so a repeated call during setup takes the early return
        // above.
        connecting = link;
        // MTU 247 less the 3-byte ATT header leaves up to 244 bytes per write.
        BleSession session = new AuthDataSession(bleDevice, this, new LinkHandler(handler.getLooper()), new LinkConfig(vehicleId, MTU), 0) {
        };
        // Assigned at connect time; changing dataListener later does not reach this session.
        session.dataListener = dataListener;
        link.session = session;
        InitFailureHandler initCallback = new InitFailureHandler(this, false, link, bleDevice) {
            @Override
            public void onSuccess() {
                onLinkReady(link);
            }

            @Override
            public void onError(TransportException error) {
                // The base handler runs first. The link is then reported failed with code 7015001
                // and the transport's message.
                super.onError(error);
                onConnectFailed(link, new KPPException(7015001, "Connect failed: " + error.getMessage()));
            }
        };
        session.config.mtuCallback = new MtuChangeCallback(initCallback);
        // The app hears CONNECTING before the transport starts, so it sees CONNECTING and then
        // CONNECTED or CONNECT_FAIL.
        service.onBleEvent(mac, BleEventInterface.State.CONNECTING, null);
        try {
            if (connectCallback != null) {
                connectCallback.onConnecting();
            }
        } catch (RemoteException ignored) {
        }
        BleManager.Holder.INSTANCE.connect(service.getApplication(), session, initCallback);
    }

    public void onLinkReady(DeviceLink link) {
        connecting = null;
        link.connected = true;
        deviceLink = link;
        String vehicleId = link.bleDevice.getAlias();
        service.initSession();
        service.setDeviceLink(link);
        service.onBleEvent(link.bleDevice.getAddress(), BleEventInterface.State.CONNECTED, null);
        wakeUpDone(vehicleId);
        try {
            if (connectCallback != null) {
                connectCallback.onSuccess();
            }
        } catch (RemoteException ignored) {
        }
        // The session command (0xB2) asks nothing of the app and is built from the controller
        // alone, like the version check, so the controller sends it first on each paired link;
        // then the version check of each listener, then the instruction sync, which ends in the
        // secure session. The link sends one message at a time (a second send is rejected), so
        // they run in turn in one task, each waiting for its reply.
        service.addTask(new Task() {
            @Override
            public void execute() {
                runLinkTask(new SendSessionTask(KeyManager.this, new Promise<byte[]>()));
                // This iterates a live ConcurrentHashMap view: a listener bound during the loop
                // may or may not be checked, but never causes a ConcurrentModificationException.
                // getBytes uses the platform charset, UTF-8 on Android.
                for (Map.Entry<String, BleOtaStatusCallback> listener : otaListeners.entrySet()) {
                    runLinkTask(new CheckVersionTask(KeyManager.this, listener.getKey().getBytes(),
                            new Promise<byte[]>(), listener.getValue()));
                }
                // The sync, and the secure session it ends in, run on the controller's thread,
                // as the app's operations do.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skipped if the link dropped or was replaced while the tasks ran.
                        if (deviceLink == link) {
                            service.instructionManager.sendInstructionList();
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs a task of the link start; a failure it has reported already, and the start goes on.
     */
    public void runLinkTask(Task task) {
        try {
            task.execute();
        } catch (Exception e) {
            service.logger.logErrorMessage(TAG, "Link task failed: " + e);
        }
    }

    public void onConnectFailed(DeviceLink link, KPPException e) {
        // Cleared only while it still holds this link, so a newer connect that is still in
        // progress is left alone.
        if (connecting == link) {
            connecting = null;
        }
        service.onBleEvent(link.bleDevice.getAddress(), BleEventInterface.State.CONNECT_FAIL, e);
        wakeUpDone(link.bleDevice.getAlias());
        try {
            if (connectCallback != null) {
                connectCallback.onError(e);
            }
        } catch (RemoteException ignored) {
        }
    }

    /**
     * A link ended: the secure session and the session managers of that link go, the app hears it.
     */
    @Override
    public void onDisconnected(BleSession session) {
        DeviceLink link = deviceLink;
        // Sessions other than the paired one are ignored, such as a link that failed during setup.
        if (link == null || link.session != session) {
            return;
        }
        // Cleared first, so isConnected is already false for every step below and for the
        // callbacks they trigger.
        deviceLink = null;
        link.connected = false;
        // The secure session is stopped only if one was built.
        if (service.sessionHandler != null) {
            service.stopSecureSession();
        }
        service.releaseSession();
        service.clearInstructionDeviceLink();
        service.initSession();
        service.onBleEvent(link.bleDevice.getAddress(), BleEventInterface.State.DISCONNECTED, null);
        // Taken and cleared before the call, so a disconnect request is answered at most once.
        DisconnectCallback callback = disconnectCallback;
        disconnectCallback = null;
        try {
            if (callback != null) {
                callback.onSuccess();
            }
        } catch (RemoteException ignored) {
        }
        updateWakeUp();
    }

    /**
     * Disconnects the vehicle with this id.
     */
    public void setTokenCallback(String vehicleId, DisconnectCallback callback) {
        DeviceLink link = deviceLink;
        // An id that does not match, or is null, passes null, which disconnect answers with
        // 10004003.
        disconnect(link != null && vehicleId != null && vehicleId.equals(link.bleDevice.getAlias()) ? link : null, callback);
    }

    public DeviceLink getConnectedDevice() {
        return isConnected(service) ? deviceLink : null;
    }

    /**
     * Asks the vehicle to drop the link, falling back to the Android disconnect.
     */
    public void disconnect(DeviceLink link, DisconnectCallback callback) {
        if (link == null || !link.isConnected()) {
            try {
                if (callback != null) {
                    callback.onError(new KPPException(10004003, "Already disconnect"));
                }
            } catch (RemoteException ignored) {
            }
            return;
        }
        // Only one pending callback is held: a second disconnect before onDisconnected replaces
        // the first, which is then never answered.
        disconnectCallback = callback;
        handler.post(new DisconnectRetryTask(this, link));
    }

    public void reconnect(String address) {
        DeviceLink link = deviceLink;
        // Only the paired address is reconnected; any other address is ignored without notice.
        if (link != null && address != null && address.equals(link.bleDevice.getAddress())) {
            BleManager.Holder.INSTANCE.reconnect(link.bleDevice, new BleLogListener() {
                @Override
                public void onLog(LogEntry entry) {
                    service.logger.logDebugMessage(TAG, entry.message);
                }
            });
        }
    }

    /**
     * Stops the controller: the vehicle is disconnected and the wake-up scan stops.
     */
    public void stop() {
        running = false;
        DeviceLink link = getConnectedDevice();
        if (link != null) {
            // No callback is passed, so this disconnect is heard only through the BLE events.
            disconnect(link, null);
        }
        if (remoteService != null) {
            try {
                remoteService.stopWakeUp();
            } catch (RemoteException ignored) {
            }
        }
    }

    public void clearUser(Application app) {
        loggedIn = false;
        userId = null;
        mobile = null;
        if (remoteService != null) {
            try {
                remoteService.clearTargetIds();
            } catch (RemoteException ignored) {
            }
        }
    }

    public void onBleEventChanged(String address, BleEventInterface.State state, boolean notify) {
        if (notify && bleEventInterface != null) {
            bleEventInterface.onBleEvent(address, state, null);
        }
    }

    /**
     * The secure session holds: no need to scan for the vehicle while it is connected.
     */
    public void handleKeyReset() {
        if (remoteService != null) {
            try {
                remoteService.stopWakeUp();
            } catch (RemoteException ignored) {
            }
        }
    }

    public void bindWakeUpService(Application app) {
        if (remoteService != null) {
            return;
        }
        app.bindService(new Intent(app, BleWakeUpService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                remoteService = BleWakeService.Stub.asInterface(binder);
                try {
                    remoteService.setCallback(new LogCallbackStub(service.logHolder));
                    if (loggedIn) {
                        remoteService.setUser(userId, mobile);
                    }
                } catch (RemoteException ignored) {
                }
                updateWakeUp();
                // A vehicle the app asked for before the binding is looked for now.
                if (keyPrefix != null && !isConnected(service)) {
                    scanFor(keyPrefix);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Every caller checks remoteService for null, so until a rebind, scans and
                // removals do nothing. With BIND_AUTO_CREATE the system calls onServiceConnected
                // again if the service comes back.
                remoteService = null;
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * The auto-connect switch and list decide whether the wake-up service scans, and for which
     * vehicles.
     */
    public void updateWakeUp() {
        // Read once, so a service disconnect during this call cannot null the reference between
        // the check and its use.
        BleWakeService wakeService = remoteService;
        SharedPreferences prefs = service.dkdStore == null ? null : service.dkdStore.prefs;
        if (wakeService == null || prefs == null) {
            return;
        }
        try {
            // The switch is off by default. A missing list gives an empty target array, yet
            // startWakeUp still runs.
            if (prefs.getBoolean("autoConnect", false)) {
                Set<String> vehicles = prefs.getStringSet("autoConnectList", new HashSet<String>());
                wakeService.setVehicleIds(vehicles.toArray(new String[0]));
                wakeService.startWakeUp();
            } else {
                wakeService.stopWakeUp();
            }
        } catch (RemoteException ignored) {
        }
    }

    /**
     * A connect the wake-up scan may have started has finished.
     */
    public void wakeUpDone(String vehicleId) {
        if (remoteService != null) {
            try {
                remoteService.removeDevice(vehicleId);
            } catch (RemoteException ignored) {
            }
        }
    }

    /**
     * Listens for the vehicle's BLE firmware version, checked on each connect (and now, when
     * connected) against the version the app knows.
     */
    public void bindListener(String version, BleOtaStatusCallback callback) {
        // Keyed by version: a second listener for the same version replaces the first.
        // unbindListener removes whatever is stored under that version, whichever callback it is
        // given.
        otaListeners.put(version, callback);
        if (isConnected(service)) {
            checkVersion(version, callback);
        }
    }

    public void unbindListener(String version, BleOtaStatusCallback callback) {
        otaListeners.remove(version);
    }

    public void checkVersion(String version, BleOtaStatusCallback callback) {
        service.addTask(new CheckVersionTask(this, version.getBytes(), new Promise<byte[]>(), callback));
    }

    /**
     * The version request and the vehicle's ASCII reply both travel as frame type 50.
     */
    public static Promise<byte[]> sendVersionRequest(KeyManager manager, byte[] request) {
        DeviceLink link = manager.deviceLink;
        if (link == null) {
            // Not connected: an already rejected promise is returned and no timer is made.
            return Promise.ofError(new KPPException(7015001, "Ble not connect"));
        }
        final TimeoutTimer timer = new TimeoutTimer(manager.handler);
        Promise<byte[]> promise = link.session.send(50, request, 100L, timer);
        // The promise exists only after send returns, so it is set here; the timeout runnable
        // reads it only when it fires.
        timer.promise = promise;
        timer.onTimeout = new Runnable() {
            @Override
            public void run() {
                timer.promise.reject(new KPPException(7014001, "No response"));
            }
        };
        return promise;
    }

    public static void handleVersionResponse(KeyManager manager, byte[] response, BleOtaStatusCallback callback) throws RemoteException {
        // Decoded with the platform charset, UTF-8 on Android, to match getBytes on the request
        // side.
        String vehicleVersion = new String(response);
        for (Map.Entry<String, BleOtaStatusCallback> listener : manager.otaListeners.entrySet()) {
            // Matched by binder, not by proxy object. A callback unbound before the reply arrives
            // hears nothing.
            if (listener.getValue().asBinder() == callback.asBinder()) {
                // The match must be exact: "1.0" against "1.0.0", or a reply with trailing bytes,
                // counts as needing an update.
                if (listener.getKey().equals(vehicleVersion)) {
                    callback.alreadyUpToDate();
                } else {
                    callback.needUpdateOta(true);
                }
            }
        }
    }

    /**
     * Starts a calibration: the data the app downloads through downloadCallback is written to the
     * vehicle and the callback hears the outcome.
     */
    public void setCalibrationCallback(int number, CalibrationCallback callback) {
        Calibration current = new Calibration(this, callback);
        // Only the latest calibration is kept; data arriving after this goes to the new one.
        calibration = current;
        CalibrationStep step = new CalibrationStep(current);
        // The failure callback also hears a failed write (thrown by the success callback).
        new Promise<byte[]>(step).then(new CalibrationSuccessCallback(step)).catchError(new CalibrationFailureCallback(step));
    }

    /**
     * Writes calibration data to the vehicle as frame type 13 and waits for its ACK.
     */
    public static void handleCalibration(KeyManager manager, byte[] data) throws Exception {
        DeviceLink link = manager.deviceLink;
        if (link == null) {
            throw new KPPException(7015001, "Ble not connect");
        }
        final BlockingResult<Void> written = new BlockingResult<>();
        link.session.send(13, data, true, 100L, new TransferCallback() {
            @Override
            public void onProgress(int sent, int total, byte[] frame) {
            }

            @Override
            public void onSuccess() {
                written.setValue(null);
            }

            @Override
            public void onFailure(TransportException failure) {
                // The transport's own error is replaced by this fixed code and message.
                written.setError(new KPPException(7014001, "Write calibration failed"));
            }
        });
        // Blocks the calling thread until onSuccess or onFailure has set written.
        written.get();
    }
}

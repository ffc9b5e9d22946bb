/*
 * Performs the SDK setup when SdkInitTask runs it. It binds ByteUtils to the app context and the
 * "KppData" preferences, creates the DKD store, and starts the native library. It then builds
 * fresh DkListManager and KeyManager objects, routes link data to the app's data receiver, settles
 * the device id and loads the scan record cache. A failure in native init or in device-id handling
 * is thrown as KPPException with SDK_INIT_ERROR, which SdkInitResolver passes to the app
 * unchanged. The steps run in order because later ones read state that earlier ones set on
 * KPPService and ByteUtils.
 */
package com.fennetix.kppsdkv2.service;

import app.telteno.ByteUtils;
import app.transport.link.LinkDataListener;
import app.transport.link.BleSession;
import app.dorletec.AuthDataSession;
import app.dorletec.DeviceLink;
import app.dorletec.DkListManager;
import app.dorletec.KeyManager;
import app.scan.cache.ScanRecordCache;
import app.storage.prefs.DkdStore;
import kpp.callback.Action;
import kpp.callback.VoidCallback;
import app.task.TaskManager;
import app.task.TaskWorker;
import com.fennetix.dkfjava.api.DkfBase;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

import android.content.Context;
import android.os.RemoteException;

public class SdkInitStep implements Action {
    public final VoidCallback callback;
    public final SdkInitTask outer;

    public SdkInitStep(SdkInitTask sdkInitTask, VoidCallback callback) {
        this.outer = sdkInitTask;
        this.callback = callback;
    }

    @Override
    public void execute() throws KPPException {
        // ByteUtils fields are static and therefore shared across the process. They are set first
        // because the device-id preference reads and writes below go through ByteUtils.
        ByteUtils.appContext = this.outer.resolver.service.getApplicationContext();
        ByteUtils.preferences = ByteUtils.appContext.getSharedPreferences("KppData", Context.MODE_PRIVATE);
        this.outer.resolver.service.dkdStore = new DkdStore();
        this.outer.resolver.service.dkdStore.setContext(this.outer.resolver.service.getApplication());
        // Logging follows the stored "enableLog" flag, false when absent, until it is switched on
        // further down.
        this.outer.resolver.service.logger.enabled = ByteUtils.preferences.getBoolean("enableLog", false);
        try {
            // If native init throws, the method stops here, and the managers, device id and cache
            // below are left as they were.
            DkfBase.initialize(new byte[4]);
            this.outer.resolver.service.logger.logInfoMessage(KPPService.TAG, "Native init success!");
        } catch (Exception e) {
            this.outer.resolver.service.logger.logErrorMessage(KPPService.TAG, e.toString());
            throw new KPPException(KPPException.SDK_INIT_ERROR, e.getMessage());
        }
        this.outer.resolver.service.dkListManager = new DkListManager(this.outer.resolver.service);
        // Each run builds new managers, and the service then refers only to these, not to any from
        // an earlier init.
        this.outer.resolver.service.keyManager = new KeyManager(this.outer.resolver.service);
        KeyManager keyManager = this.outer.resolver.service.keyManager;
        // Forwards link data to the data receiver tagged with the current key prefix; with no
        // listener set the data is dropped.
        LinkDataListener dataListener = new LinkDataListener() {
            public void onData(byte[] data) {
                try {
                    if (KPPService.getDataReceiver(outer.resolver.service) != null) {
                        KPPService.getDataReceiver(outer.resolver.service).onReceiveData(outer.resolver.service.keyManager.getKeyPrefix(), data);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
        keyManager.dataListener = dataListener;
        // Hand the listener to an already open link as well
        DeviceLink deviceLink;
        BleSession transportLink;
        if ((deviceLink = keyManager.deviceLink) != null && (transportLink = deviceLink.session) != null) {
            ((AuthDataSession) transportLink).dataListener = dataListener;
        }
        // From here on logging is on whatever the "enableLog" value read above, so the device-id
        // messages are always written.
        this.outer.resolver.service.logger.enabled = true;
        try {
            // On the first run there is no "device_id" preference, so the id comes from
            // DkfBase.deviceIdGet() and is logged. Later runs take the stored string and skip the
            // native call.
            if (ByteUtils.getPreference("device_id") == null) {
                byte[] id = DkfBase.deviceIdGet();
                this.outer.resolver.service.logger.logInfoMessage(KPPService.TAG, "device id length is: " + id.length);
                KPPService.setClientId(this.outer.resolver.service, new String(id));
                this.outer.resolver.service.logger.logInfoMessage(KPPService.TAG, "device id is: " + KPPService.getClientId(this.outer.resolver.service));
            } else {
                KPPService.setClientId(this.outer.resolver.service, ByteUtils.getPreference("device_id"));
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            // Failure here ends init with 1001001, reported once by the resolver.
            throw new KPPException(KPPException.SDK_INIT_ERROR, e2.getMessage());
        }
        // Written back on both paths, so the preference matches the client id the service now
        // holds.
        ByteUtils.putPreference("device_id", KPPService.getClientId(this.outer.resolver.service));
        KPPService.setScanRecordCache(this.outer.resolver.service, new ScanRecordCache());
        // A new cache is created and loaded on every init, replacing the previous one.
        KPPService.getScanRecordCache(this.outer.resolver.service).load();
        // The task manager and its worker are created only once; repeated init keeps the existing
        // ones.
        if (KPPService.getTaskManager(this.outer.resolver.service) == null) {
            KPPService.setTaskManager(this.outer.resolver.service, new TaskManager());
            new TaskWorker(KPPService.getTaskManager(this.outer.resolver.service));
        }
    }
}

/*
 * Implements the KppManager IPC stub by forwarding each app call to the one KPPService instance
 * and to the managers it holds: keyManager for BLE, keys and calibration, sessionHandler for car
 * operations, instructionManager, credentialHelper and dkdStore. init installs the uauth router on
 * the service and the credential helper, and then, through ApiInitMapper, starts the SDK init that
 * SdkInitResolver runs. kppService.keyManager and dkdStore are objects that SdkInitStep creates
 * during that init. The calls therefore act on whatever that step last installed. Most methods
 * only delegate; the larger ones are init, setPreInstructionService, operateCar and writeData.
 */
package com.fennetix.kppsdkv2.service;

import app.telteno.ByteUtils;
import app.remote.auth.AuthService;
import app.remote.auth.RemoteUAuthApi;
import app.remote.auth.UAuthApiRouter;
import app.transport.error.TransportException;
import app.transport.link.TransferCallback;
import app.transport.util.HexUtil;
import kpp.ipc.AuthCallback;
import kpp.ipc.AuthenticateCallback2;
import kpp.ipc.BleEventInterface2;
import kpp.ipc.BleOtaStatusCallback;
import kpp.ipc.BleWakeCallback;
import kpp.ipc.CalibrationCallback;
import kpp.ipc.CarOperationCallback;
import kpp.ipc.ConnectCallback;
import kpp.ipc.DataReceiver;
import kpp.ipc.DisconnectCallback;
import kpp.ipc.DkdInterface;
import kpp.ipc.DkListInterface;
import kpp.ipc.DkRevokeReqCallback;
import kpp.ipc.DkShareReqCallback;
import kpp.ipc.DownloadCalibrationData;
import kpp.ipc.KppManager;
import kpp.ipc.KPPBleInitCallback;
import kpp.ipc.KPPSdkInitCallback2;
import kpp.ipc.KPPUpdateDkListCallback;
import kpp.ipc.PreInstructionService;
import kpp.ipc.RequestInstructionListCallback;
import kpp.ipc.TrustedCertListCallback;
import kpp.ipc.WriteDataCallback;
import app.dorletec.ChangeReferenceTask;
import app.dorletec.AuthManager;
import app.dorletec.DorleTecManager;
import app.dorletec.InstructionManager;
import app.dorletec.KeyManager;
import app.dorletec.OperationErrorHandler;
import app.dorletec.OperationResultHandler;
import app.dorletec.OpSuccessHandler;
import app.dorletec.SyncCallback;
import app.dorletec.SwitchableLogger;
import app.kpp.callback.stub.BleEventForwarder;
import kpp.callback.Promise;
import kpp.callback.Recoverer;
import com.fennetix.dkfjava.api.DkfBase;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;
import com.fennetix.uauth.RemoteAuthenticatorType;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.LinkedHashSet;

public class KppManagerStubImpl extends KppManager.KppManagerStub {
    /**
     * The single service that every call here reads or writes; it owns the managers, stores and
     * sessions that the calls below reach through it.
     */
    public final KPPService kppService;

    public KppManagerStubImpl(KPPService kppService) {
        this.kppService = kppService;
    }

    @Override
    public void init(RemoteUAuthApi api, KPPSdkInitCallback2 callback2) {
        // A new router is built when no session exists yet or when the caller passes an api. If
        // init is called again with a null api, the router already set is kept.
        if (KPPService.getUauthSession(kppService) == null || api != null) {
            KPPService.setUauthSession(kppService, new UAuthApiRouter(api, KPPService.getLocalAuthService(kppService)));
        }
        final KPPSdkInitCallback2 callback = callback2;
        AuthManager credentialHelper = kppService.credentialHelper;
        AuthService session = KPPService.getUauthSession(kppService);
        Promise promise;
        // While the helper's task runner is locked the update goes through a promise
        if (credentialHelper.taskQueue.getFinished()) {
            promise = new Promise<>(new ChangeReferenceTask(credentialHelper, session));
        } else {
            credentialHelper.uauthClient = session;
            promise = Promise.ofValue(null);
        }
        // On success ApiInitMapper starts SDK init with the same callback. On failure the
        // Recoverer reports SDK_INIT_ERROR to the app, with the cause attached.
        promise.chain(
                new ApiInitMapper(this, callback),
                new Recoverer() {
                    @Override
                    public Object onFailure(Exception exception) throws Exception {
                        callback.onError(
                                new KPPException(
                                        KPPException.SDK_INIT_ERROR,
                                        "Set uauth api failed",
                                        exception));
                        return null;
                    }
                });
    }

    @Override
    public void setLogCallback(BleWakeCallback bleWakeCallback) {
        kppService.setLogCallback(bleWakeCallback);
    }

    @Override
    public void setDkdInterface(DkdInterface authCallback) {
        kppService.setDkdInterface(authCallback);
    }

    @Override
    public void initBle(KPPBleInitCallback bleInitCallback) {
        kppService.keyManager.initBle(kppService.getApplication(), bleInitCallback);
    }

    @Override
    public void login(String userId, String mobile, AuthCallback authCallback) throws RemoteException {
        kppService.login(kppService.getApplicationContext(), userId, mobile, authCallback);
    }

    @Override
    public void logout() throws RemoteException {
        KPPService.logoutOf(kppService);
    }

    @Override
    public void setAuthenticator(RemoteAuthenticatorType remoteAuthenticatorType, boolean enable, AuthenticateCallback2 cb) throws RemoteException {
        // Passes the current uauth session, which is the router that init may have just replaced.
        kppService.setAuthenticator(KPPService.getUauthSession(kppService), remoteAuthenticatorType.getAuthenticatorType(), enable, cb);
    }

    @Override
    public void setPreInstructionService(PreInstructionService preInstruction) throws RemoteException {
        InstructionManager manager = kppService.instructionManager;
        manager.remote = preInstruction;
        Handler handler = manager.handler;
        // The handler is created once, on the manager's work thread looper. On later calls the
        // pending periodic task is removed first, so the post below does not leave two copies
        // queued.
        if (handler == null) {
            manager.handler = new Handler(manager.workThread.getLooper());
        } else {
            handler.removeCallbacks(manager.periodicForwardTask);
        }
        try {
            // A null service is only logged. The periodic task is still posted below, and any
            // SyncCallback set on an earlier call stays in place.
            if (manager.remote == null) {
                manager.service.logger.logErrorMessage(InstructionManager.TAG, "PreInstructionInterface is not implemented");
            } else {
                manager.callback = new SyncCallback(manager);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // postDelayed takes milliseconds, so the first periodicForwardTask run comes 600000 ms,
        // ten minutes, after this call.
        manager.handler.postDelayed(manager.periodicForwardTask, 600000L);
    }

    @Override
    public void setDkListInterface(DkListInterface cardOpsListener) {
        kppService.dkListManager.cardManager = cardOpsListener;
    }

    @Override
    public void setBleEventInterface(BleEventInterface2 bleEventInterface) {
        // Stored wrapped in a BleEventForwarder, not as the raw interface; a new call replaces the
        // previous forwarder.
        kppService.keyManager.bleEventInterface = new BleEventForwarder(bleEventInterface);
    }

    @Override
    public boolean isConnected() {
        return kppService.keyManager.isConnected(kppService.getApplication());
    }

    @Override
    public boolean isRunning() {
        return kppService.keyManager.isRunning(kppService.getApplication());
    }

    @Override
    public void updateDkList(KPPUpdateDkListCallback callback) {
        kppService.updateDkList(callback);
    }

    @Override
    public void connect(String keyPrefix, ConnectCallback connectCallback) {
        // Only hands the prefix and the callback to KeyManager.setKeyCallback; this method does
        // nothing else.
        kppService.keyManager.setKeyCallback(keyPrefix, connectCallback);
    }

    @Override
    public void connectDevice(String keyPrefix, String keyString, String name) throws RemoteException {
        // keyPrefix must not be null, since equals is called on it.
        String currentPrefix = kppService.keyManager.getKeyPrefix();
        // Example: with current prefix "AB", "AB2" updates the existing entry, while "AB4" or
        // "XY1" adds a new one through putKeyEntry.
        if (keyPrefix.equals(currentPrefix + "1")
                || keyPrefix.equals(currentPrefix + "2")
                || keyPrefix.equals(currentPrefix + "3")) {
            kppService.keyManager.updateKeyEntry(keyPrefix, keyString, name);
        } else {
            kppService.keyManager.putKeyEntry(keyPrefix, keyString, name);
        }
    }

    @Override
    public void disconnect(String keyPrefix, DisconnectCallback tokenCallback) {
        kppService.keyManager.setTokenCallback(keyPrefix, tokenCallback);
    }

    @Override
    public boolean isCredentialBound(RemoteAuthenticatorType remoteAuthenticatorType) throws RemoteException {
        // Uses credentialHelper.uauthClient, the client that init installs, and not the service's
        // uauth session field.
        return kppService.credentialHelper.uauthClient.isCredentialBound(remoteAuthenticatorType.getAuthenticatorType(), 2);
    }

    @Override
    public boolean removeCredentialBinding(RemoteAuthenticatorType remoteAuthenticatorType) throws RemoteException {
        return kppService.credentialHelper.uauthClient.removeCredentialBinding(remoteAuthenticatorType.getAuthenticatorType(), 2);
    }

    @Override
    public String getDeviceId() throws RemoteException {
        try {
            // The native bytes are decoded with the platform default charset. Any exception
            // returns null instead of a RemoteException.
            return new String(DkfBase.deviceIdGet());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void setAutoConnect(boolean autoConnect) throws RemoteException {
        try {
            // commit writes synchronously, so updateWakeUp runs after the new flag is stored. Any
            // exception is swallowed, so the caller gets no sign that the write failed.
            SharedPreferences.Editor editor = kppService.dkdStore.prefs.edit();
            editor.putBoolean("autoConnect", autoConnect);
            editor.commit();
            kppService.keyManager.updateWakeUp();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void setAutoConnectList(String[] dataList) throws RemoteException {
        try {
            // The LinkedHashSet drops duplicates: ["A","B","A"] is stored as {"A","B"}. A null
            // array throws inside the try and is ignored, leaving the stored list unchanged.
            LinkedHashSet<String> set = new LinkedHashSet<>(Arrays.asList(dataList));
            SharedPreferences.Editor editor = kppService.dkdStore.prefs.edit();
            editor.putStringSet("autoConnectList", set);
            editor.commit();
            kppService.keyManager.updateWakeUp();
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean isInitialized() throws RemoteException {
        // Reports whether the task runner that SdkInitResolver runs the init task on has finished.
        return kppService.taskRunner.getFinished();
    }

    @Override
    public void operateCar(byte[] data, CarOperationCallback callback) throws RemoteException {
        DorleTecManager dorleTecManager = kppService.sessionHandler;
        // The callback is stored before any check so every error path below reports through it,
        // except the busy refusal, after which the running operation keeps its own callback.
        CarOperationCallback running = dorleTecManager.listener;
        dorleTecManager.listener = callback;
        if (dorleTecManager.secureSession.isVehicleInit()) {
            dorleTecManager.onOperationError(new KPPException(KPPException.UNINITIALIZED, "Vehicle is not init"));
        } else if (!TextUtils.isEmpty(ByteUtils.getFirstDeviceName()) && dorleTecManager.deviceLink != null) {
            if (dorleTecManager.secureSession.isHasOperation()) {
                dorleTecManager.listener = running;
                callback.onError(new KPPException(KPPException.OPERATE_BUSY, "Last operation is not finished"));
            } else {
                // The busy flag is set before any dispatch path. A second operateCar that arrives
                // while data is parked or authentication is pending therefore gets OPERATE_BUSY.
                dorleTecManager.secureSession.setHasOperation(true);
                // While a secure session is being built, the data is only stored, and no send or
                // authentication starts from this call.
                if (dorleTecManager.secureSession.isBuildingSecureSession()) {
                    Log.d("DorleTecManager", "building secure session");
                    dorleTecManager.secureSession.setOperationData(data);
                } else if (dorleTecManager.secureSession.isSkEndReady()) {
                    String authType = dorleTecManager.kppService.readAuthType();
                    dorleTecManager.authenticate(dorleTecManager.authService, dorleTecManager.sessionKey, authType)
                            .then(new OpSuccessHandler(dorleTecManager, data, callback));
                } else {
                    SwitchableLogger logger = dorleTecManager.kppService.logger;
                    // The hex dump is built only when logging is enabled.
                    if (logger.enabled) {
                        logger.delegate.logDebugMessage("DorleTecManager", "Start operateCar:" + HexUtil.toHex(data));
                    }
                    // Without a secure session the data is parked and sent once the session is
                    // built.
                    if (dorleTecManager.secureSession.hasSecureSession()) {
                        // The result handler and the error handler both hold the caller's
                        // callback, so the outcome reaches this caller and not a later one.
                        DorleTecManager.sendOperation(dorleTecManager, data).chain(
                                new OperationResultHandler(dorleTecManager, callback),
                                new OperationErrorHandler(dorleTecManager, callback));
                    } else {
                        dorleTecManager.secureSession.setOperationData(data);
                        dorleTecManager.connectSecureSession();
                    }
                }
            }
        } else {
            dorleTecManager.onOperationError(new KPPException(KPPException.NO_BLE_CONNECT, "Ble not connect"));
        }
    }

    @Override
    public String getVehicleId() throws RemoteException {
        // The same prefix that connectDevice compares incoming prefixes against.
        return kppService.keyManager.getKeyPrefix();
    }

    @Override
    public boolean isSecureSessionReady() throws RemoteException {
        DorleTecManager dorleTecManager = kppService.sessionHandler;
        // A missing session handler counts as not ready, not as an error.
        return dorleTecManager != null && dorleTecManager.isSecureSessionReady();
    }

    @Override
    public void generateShareRequest(String carKey, long validFrom, long validTo, long roleSn, String extraInfo, int userInfo, int requestCode, DkShareReqCallback callback) throws RemoteException {
        kppService.generateShareRequest(kppService.getApplication(), carKey, validFrom, validTo, roleSn, extraInfo, userInfo, requestCode, callback);
    }

    @Override
    public void generateRevokeRequest(String carKey, int keyCount, DkRevokeReqCallback callback) throws RemoteException {
        kppService.generateRevokeRequest(kppService.getApplication(), carKey, keyCount, callback);
    }

    @Override
    public void clearUserData(String requestId) throws RemoteException {
        kppService.removeUserData(requestId);
    }

    @Override
    public void destroy() throws RemoteException {
        KPPService.logoutAndRelease(kppService);
    }

    @Override
    public void setTrustedCertList(String[] certList, TrustedCertListCallback callback) throws RemoteException {
        // Only KPPException is caught. Any other exception from installCertChain, or a
        // RemoteException from the callback, propagates to the IPC caller. The success log comes
        // after the app has been told.
        try {
            KPPService.installCertChain(kppService, certList);
            callback.onSuccess();
            kppService.logger.logDebugMessage(KPPService.TAG, "set trusted certList success");
        } catch (KPPException kppException) {
            kppService.logger.logErrorMessage(KPPService.TAG, kppException.getDescription());
            callback.onError(kppException);
            kppService.logger.logErrorMessage(KPPService.TAG, "set trusted certList fail" + kppException.getDescription());
        }
    }

    @Override
    public void removeListener(String keyPrefix, BleOtaStatusCallback callback) throws RemoteException {
        kppService.keyManager.unbindListener(keyPrefix, callback);
    }

    @Override
    public void addListener(String keyPrefix, BleOtaStatusCallback callback) throws RemoteException {
        kppService.keyManager.bindListener(keyPrefix, callback);
    }

    @Override
    public void stopBle() throws RemoteException {
        kppService.keyManager.stop();
    }

    @Override
    public void setDownloadCalibrationData(DownloadCalibrationData downloadCallback) throws RemoteException {
        KeyManager keyManager = kppService.keyManager;
        // The callback is stored before registration, so it stays set even if registerCallback
        // throws the RemoteException that is ignored below.
        keyManager.downloadCallback = downloadCallback;
        try {
            downloadCallback.registerCallback(keyManager.calibrationSource);
        } catch (RemoteException ignored) {
        }
    }

    @Override
    public void requestInstructionList(final RequestInstructionListCallback requestInstructionListCallback) throws RemoteException {
        kppService.instructionManager.forwardVehicleInfo(requestInstructionListCallback);
    }

    @Override
    public void calibrate(int retryCount, CalibrationCallback callback) throws RemoteException {
        kppService.keyManager.setCalibrationCallback(retryCount, callback);
    }

    /**
     * Sends the payload through the current device link session. There is no check here that a
     * link exists before session is dereferenced.
     */
    @Override
    public void writeData(byte[] payload, final WriteDataCallback callback) throws RemoteException {
        // Frame type 0x0D: the vehicle acks it (type 0 is never acked, so every write failed).
        kppService.keyManager.deviceLink.session
                .send(13, payload, true, 100L, new TransferCallback() {
                    // Per-chunk progress is ignored; the app hears only the final success or
                    // failure.
                    @Override
                    public void onProgress(int current, int total, byte[] chunk) {
                    }

                    @Override
                    public void onSuccess() {
                        try {
                            callback.onSuccess();
                        } catch (RemoteException remoteException) {
                            remoteException.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(TransportException failure) {
                        try {
                            // The transport failure code goes only to logcat. The app receives the
                            // same fixed KPPException code on every failure.
                            Log.e(KPPService.TAG, "onWriteFailure: " + failure.code);
                            callback.onError(new KPPException(7014001, "Write failed"));
                        } catch (RemoteException remoteException) {
                            remoteException.printStackTrace();
                        }
                    }
                });
    }

    @Override
    public void setDataReceiver(DataReceiver dataReceiver) throws RemoteException {
        kppService.setDataReceiver(dataReceiver);
    }
}

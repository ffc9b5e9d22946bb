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
import app.dorletec.AuthDataSession;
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
import app.storage.prefs.DkdStore;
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

/**
 * Binder-side implementation of the KppManager interface; each call forwards to the owning
 * KPPService or one of its managers, so those must be initialized before most calls arrive.
 */
public class KppManagerStubImpl extends KppManager.KppManagerStub {
    public final KPPService kppService;

    public KppManagerStubImpl(KPPService kppService) {
        this.kppService = kppService;
    }

    @Override
    public void setCallbacks(RemoteUAuthApi api, KPPSdkInitCallback2 callback2) {
        // A new router is built when no session exists yet or a non-null api is supplied; a null
        // api with an existing session keeps the current one.
        if (KPPService.getUauthSession(kppService) == null || api != null) {
            KPPService.setUauthSession(kppService, new UAuthApiRouter(api, KPPService.getSecureChannel(kppService)));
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
        // On success the mapper starts SDK init; any failure is reported to the caller as error
        // 1001001 and swallowed.
        promise.chain(
                new ApiInitMapper(this, callback),
                new Recoverer() {
                    @Override
                    public Object onFailure(Exception exception) throws Exception {
                        callback.onError(
                                new com.fennetix.kppsdkv2.digitalkey.exception.KPPException(
                                        1001001,
                                        "Set uauth api failed",
                                        exception));
                        return null;
                    }
                });
    }

    @Override
    public void registerListener(BleWakeCallback bleWakeCallback) {
        kppService.setLogCallback(bleWakeCallback);
    }

    @Override
    public void registerStatusListener(DkdInterface authCallback) {
        kppService.setAuthCallback(authCallback);
    }

    @Override
    public void registerStateCallback(KPPBleInitCallback bleInitCallback) {
        kppService.keyManager.initBle(kppService.getApplication(), bleInitCallback);
    }

    @Override
    public void startAuthentication(String username, String password, AuthCallback authCallback) throws RemoteException {
        kppService.login(kppService.getApplicationContext(), username, password, authCallback);
    }

    @Override
    public void release() throws RemoteException {
        KPPService.logoutOf(kppService);
    }

    @Override
    public void registerAuthenticator(RemoteAuthenticatorType remoteAuthenticatorType, boolean enable, AuthenticateCallback2 cb) throws RemoteException {
        kppService.setAuthenticator(KPPService.getUauthSession(kppService), remoteAuthenticatorType.getAuthenticatorType(), enable, cb);
    }

    @Override
    public void setResultCallback(PreInstructionService preInstruction) throws RemoteException {
        // Installs the pre-instruction service and (re)arms a single timeout on the manager's
        // handler thread.
        InstructionManager manager = kppService.bleHandler;
        manager.remote = preInstruction;
        Handler handler = manager.handler;
        // The handler is created lazily on first use; later calls cancel the pending timeout so
        // only one is ever queued.
        if (handler == null) {
            manager.handler = new Handler(manager.workThread.getLooper());
        } else {
            handler.removeCallbacks(manager.periodicForwardTask);
        }
        try {
            if (manager.remote == null) {
                manager.service.logger.logErrorMessage(InstructionManager.TAG, "PreInstructionInterface is not implemented");
            } else {
                manager.callback = new SyncCallback(manager);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Timeout of 600000 ms, i.e. 10 minutes, restarted on every call.
        manager.handler.postDelayed(manager.periodicForwardTask, 600000L);
    }

    @Override
    public void setEventListener(DkListInterface cardOpsListener) {
        kppService.dkListManager.cardManager = cardOpsListener;
    }

    @Override
    public void setErrorListener(BleEventInterface2 bleEventInterface) {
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
    public void setConfigCallback(KPPUpdateDkListCallback callback) {
        kppService.updateDkList(callback);
    }

    @Override
    public void registerKeyCallback(String keyPrefix, ConnectCallback connectCallback) {
        kppService.keyManager.setKeyCallback(keyPrefix, connectCallback);
    }

    @Override
    public void saveCredential(String keyPrefix, String keyString, String name) throws RemoteException {
        String currentPrefix = kppService.keyManager.getKeyPrefix();
        // A prefix equal to the current key prefix with "1", "2" or "3" appended updates an
        // existing entry; any other prefix adds a new one. A null keyPrefix throws here.
        if (keyPrefix.equals(currentPrefix + "1")
                || keyPrefix.equals(currentPrefix + "2")
                || keyPrefix.equals(currentPrefix + "3")) {
            kppService.keyManager.updateKeyEntry(keyPrefix, keyString, name);
        } else {
            kppService.keyManager.putKeyEntry(keyPrefix, keyString, name);
        }
    }

    @Override
    public void registerTokenCallback(String keyPrefix, DisconnectCallback tokenCallback) {
        kppService.keyManager.setTokenCallback(keyPrefix, tokenCallback);
    }

    @Override
    public boolean isSupported(RemoteAuthenticatorType remoteAuthenticatorType) throws RemoteException {
        // Both checks pass the fixed value 2 alongside the authenticator type.
        return kppService.credentialHelper.uauthClient.isCredentialBound(remoteAuthenticatorType.getAuthenticatorType(), 2);
    }

    @Override
    public boolean isEnabled(RemoteAuthenticatorType remoteAuthenticatorType) throws RemoteException {
        return kppService.credentialHelper.uauthClient.removeCredentialBinding(remoteAuthenticatorType.getAuthenticatorType(), 2);
    }

    @Override
    public String getVersion() throws RemoteException {
        try {
            // Returns the native device id bytes decoded with the platform charset, or null if the
            // native call fails.
            return new String(DkfBase.deviceIdGet());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void setDebugMode(boolean debug) throws RemoteException {
        try {
            DkdStore preferences = kppService.preferences;
            String key = "autoConnect";
            // Writes synchronously with commit; any failure is ignored and the caller gets no
            // signal.
            SharedPreferences.Editor editor = preferences.prefs.edit();
            editor.putBoolean(key, debug);
            editor.commit();
            kppService.keyManager.updateWakeUp();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void deleteEntries(String[] dataList) throws RemoteException {
        try {
            DkdStore preferences = kppService.preferences;
            String key = "autoConnectList";
            // The list replaces the whole stored set; duplicates collapse while first-seen order
            // is kept. A null array throws and is silently ignored.
            LinkedHashSet<String> set = new LinkedHashSet<>(Arrays.asList(dataList));
            SharedPreferences.Editor editor = preferences.prefs.edit();
            editor.putStringSet(key, set);
            editor.commit();
            kppService.keyManager.updateWakeUp();
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean isLocked() throws RemoteException {
        return kppService.taskRunner.getFinished();
    }

    @Override
    public void processData(byte[] data, CarOperationCallback callback) throws RemoteException {
        DorleTecManager dorleTecManager = kppService.sessionHandler;
        // The callback is stored before any check so every error path below reports through it,
        // except the busy refusal, after which the running operation keeps its own callback.
        CarOperationCallback running = dorleTecManager.listener;
        dorleTecManager.listener = callback;
        // Checks run in order: vehicle init flag, BLE connection, busy flag, then session state.
        // Only one operation may be in flight.
        if (dorleTecManager.secureSession.isVehicleInit()) {
            dorleTecManager.onOperationError(new KPPException(10006001, "Vehicle is not init"));
        } else if (!TextUtils.isEmpty(ByteUtils.getFirstDeviceName()) && dorleTecManager.deviceLink != null) {
            if (dorleTecManager.secureSession.isHasOperation()) {
                dorleTecManager.listener = running;
                callback.onError(new KPPException(9001004, "Last operation is not finished"));
            } else {
                // Marked busy before dispatch; the handlers reached from here are expected to
                // clear it.
                dorleTecManager.secureSession.setHasOperation(true);
                if (dorleTecManager.secureSession.isBuildingSecureSession()) {
                    Log.d("DorleTecManager", "building secure session");
                    // While a session is being built the data is parked and sent once the session
                    // is ready, instead of being dropped.
                    dorleTecManager.secureSession.setOperationData(data);
                } else if (dorleTecManager.secureSession.isSkEndReady()) {
                    String authType = dorleTecManager.kppService.readAuthType();
                    dorleTecManager.authenticate(dorleTecManager.authService, dorleTecManager.sessionKey, authType)
                            .then(new OpSuccessHandler(dorleTecManager, data, callback));
                } else {
                    SwitchableLogger logger = dorleTecManager.kppService.logger;
                    String tag = "DorleTecManager";
                    String message = "Start operateCar:" + HexUtil.toHex(data);
                    if (logger.enabled) {
                        logger.delegate.logDebugMessage(tag, message);
                    }
                    // Without a secure session the data is parked and sent once the session is
                    // built.
                    if (dorleTecManager.secureSession.hasSecureSession()) {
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
            dorleTecManager.onOperationError(new KPPException(7015001, "Ble not connect"));
        }
    }

    @Override
    public String getSessionId() throws RemoteException {
        return kppService.keyManager.getKeyPrefix();
    }

    @Override
    public boolean hasPermission() throws RemoteException {
        DorleTecManager dorleTecManager = kppService.sessionHandler;
        return dorleTecManager != null && dorleTecManager.isSecureSessionReady();
    }

    @Override
    public void submitTransaction(String carKey, long validFrom, long validTo, long roleSn, String extraInfo, int userInfo, int requestCode, DkShareReqCallback callback) throws RemoteException {
        kppService.generateShareRequest(kppService.getApplication(), carKey, validFrom, validTo, roleSn, extraInfo, userInfo, requestCode, callback);
    }

    @Override
    public void fetchChallenge(String carKey, int keyCount, DkRevokeReqCallback callback) throws RemoteException {
        kppService.generateRevokeRequest(kppService.getApplication(), carKey, keyCount, callback);
    }

    @Override
    public void cancelRequest(String requestId) throws RemoteException {
        kppService.removeUserData(requestId);
    }

    @Override
    public void clearSessions() throws RemoteException {
        KPPService.logoutAndRelease(kppService);
    }

    @Override
    public void queryRecords(String[] certList, TrustedCertListCallback callback) throws RemoteException {
        // The success callback is invoked only after the chain installs without a KPPException;
        // other exceptions propagate to the binder.
        try {
            KPPService.installCertChain(kppService, certList);
            callback.onSuccess();
            KPPService kPPService = kppService;
            SwitchableLogger switchableLogger = kPPService.logger;
            String tag = KPPService.TAG;
            switchableLogger.logDebugMessage(tag, "set trusted certList success");
        } catch (KPPException kppException) {
            KPPService kPPService2 = kppService;
            SwitchableLogger switchableLogger2 = kPPService2.logger;
            String tag2 = KPPService.TAG;
            String description = kppException.getDescription();
            switchableLogger2.logErrorMessage(tag2, description);
            callback.onError(kppException);
            KPPService kPPService3 = kppService;
            SwitchableLogger switchableLogger3 = kPPService3.logger;
            String tag3 = KPPService.TAG;
            StringBuilder sb = new StringBuilder().append("set trusted certList fail");
            String description2 = kppException.getDescription();
            switchableLogger3.logErrorMessage(tag3, sb.append(description2).toString());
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
    public void stopService() throws RemoteException {
        kppService.keyManager.stop();
    }

    @Override
    public void setSecureChannel(DownloadCalibrationData downloadCallback) throws RemoteException {
        KeyManager keyManager = kppService.keyManager;
        keyManager.downloadCallback = downloadCallback;
        try {
            downloadCallback.registerCallback(keyManager.calibrationSource);
        } catch (RemoteException ignored) {
        }
    }

    @Override
    public void setPolicy(final RequestInstructionListCallback requestInstructionListCallback) throws RemoteException {
        kppService.bleHandler.forwardVehicleInfo(requestInstructionListCallback);
    }

    @Override
    public void setRetryHandler(int retryCount, CalibrationCallback callback) throws RemoteException {
        kppService.keyManager.setCalibrationCallback(retryCount, callback);
    }

    @Override
    public void sendPayload(byte[] payload, final WriteDataCallback callback) throws RemoteException {
        // Frame type 0x0D: the vehicle acks it (type 0 is never acked, so every write failed).
        ((AuthDataSession) kppService.keyManager.deviceLink.session)
                .send(13, payload, true, 100L, new TransferCallback() {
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
                            String tag = KPPService.TAG;
                            Log.e(tag, "onWriteFailure: " + failure.code);
                            // Every write failure maps to error 7014001; the specific code appears
                            // only in the log.
                            callback.onError(new com.fennetix.kppsdkv2.digitalkey.exception.KPPException(7014001, "Write failed"));
                        } catch (RemoteException remoteException) {
                            remoteException.printStackTrace();
                        }
                    }
                });
    }

    @Override
    public void setVerifier(DataReceiver dataReceiver) throws RemoteException {
        kppService.setStatusListener(dataReceiver);
    }
}

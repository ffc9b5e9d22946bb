/*
 * A single shared instance binds KPPService, and the binder proxy it receives is kept in
 * kppManager, which nearly every method then calls. Most methods wrap the app's callback in an
 * anonymous binder stub whose methods forward each service answer to the matching app method,
 * often under another name. init must have reached onServiceConnected before the other methods are
 * used. Two jobs span several calls: initDKD chains a login and setAuthenticator through the two
 * private callback classes at the end, and calibrate needs setDownloadCalibrationDataCallback
 * first and a DataReceiver registered by the service.
 */
package com.fennetix.kppsdkv2.digitalkey;

import app.dorletec.ChangePasswordListener;
import app.dorletec.DkListMessenger;
import app.dorletec.Logger;
import app.kpp.callback.stub.AuthenticateCallbackStub;
import app.kpp.callback.stub.BleEventCallbackStub;
import app.kpp.callback.stub.KppSdkInitCallbackStub;
import app.kpp.callback.stub.LogCallbackStub;
import app.kpp.callback.stub.LoginCallbackStub;
import app.kpp.callback.stub.PreInstructionStub;
import app.kpp.callback.stub.RootCACallbackAdapter;
import app.remote.auth.AuthServiceImpl;
import app.remote.auth.RemoteUAuthService;
import kpp.ipc.DataReceiver;
import kpp.ipc.DkListCallback;
import kpp.ipc.DkListInterface;
import kpp.ipc.DkdInterface;
import kpp.ipc.DownloadCalibrationData;
import kpp.ipc.Holder;
import kpp.ipc.KppManager;
import kpp.ipc.NoOpLog;
import kpp.ipc.RootCACallback2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.fennetix.kppsdkv2.digitalkey.callback.AuthenticateCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.BleEventInterface;
import com.fennetix.kppsdkv2.digitalkey.callback.BleOtaStatusCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.CalibrationCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.CarOperationCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.ChangePassWordCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.ConnectCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.DKDInterface;
import com.fennetix.kppsdkv2.digitalkey.callback.DKListInterface;
import com.fennetix.kppsdkv2.digitalkey.callback.DisconnectCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.DkRevokeReqCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.DkShareReqCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.DownLoadCalibrationDataCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.GetCalibrationDataCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.KPPBleInitCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.KPPDkdInitCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.KPPSdkInitCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.KPPUpdateDkListCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.LogInterface;
import com.fennetix.kppsdkv2.digitalkey.callback.LoginSdkCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.PreInstructionInterface;
import com.fennetix.kppsdkv2.digitalkey.callback.ReceiveDataInterface;
import com.fennetix.kppsdkv2.digitalkey.callback.RequestInstructionListCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.TrustedCertListCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.WriteDataCallback;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;
import com.fennetix.kppsdkv2.service.KPPService;
import com.fennetix.uauth.RemoteAuthenticatorType;
import com.fennetix.uauth.UAuthApi;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The SDK's entry for an app: binds KPPService and offers each of its jobs, turning the app's
 * callbacks into the binder callbacks the service answers.
 */
public class KPPManager {
    public static final String TAG = "KPPManager";
    /**
     * Created eagerly when the class loads, so getInstance hands every caller this same object and
     * its shared fields.
     */
    private static final KPPManager INSTANCE = new KPPManager();

    /**
     * Where the SDK's log lines go; the app's LogInterface once it sets one.
     */
    public LogInterface logger = new NoOpLog();
    /**
     * Null until onServiceConnected runs, and set back to null on disconnect. The methods below,
     * apart from init and changePassword, call it with no null check, so they throw
     * NullPointerException in those windows.
     */
    public KppManager kppManager;
    /**
     * Set only by setDownloadCalibrationDataCallback; calibrate calls it, so that setter must run
     * before any calibration.
     */
    public DownLoadCalibrationDataCallback calibrationDownloader;
    /**
     * Filled when the service calls registerCallback on the stub sent by
     * setDownloadCalibrationDataCallback; calibrate sends the downloaded data here.
     */
    public DataReceiver calibrationSource;

    public static KPPManager getInstance() {
        return INSTANCE;
    }

    /**
     * Binds KPPService and initialises the SDK; UAuth requests of the service come back to this
     * app's context.
     */
    public void init(final Context context, final KPPSdkInitCallback callback) {
        // bindService only starts the binding; onServiceConnected runs later on the main thread,
        // so init returns before the SDK is ready.
        boolean bound = context.bindService(new Intent(context, KPPService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Gives the local object when the service runs in this process, otherwise a proxy
                // that marshals each call.
                kppManager = KppManager.KppManagerStub.asInterface(binder);
                try {
                    // The SDK init result reaches the app through KppSdkInitCallbackStub; only a
                    // binder failure of this call is turned into SDK_INIT_ERROR here, with the
                    // RemoteException kept as cause.
                    kppManager.init(new RemoteUAuthService(new AuthServiceImpl(context)), new KppSdkInitCallbackStub(callback));
                } catch (RemoteException e) {
                    callback.onKppSdkInitFailure(new KPPException(KPPException.SDK_INIT_ERROR, "Init SDK failed", e));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The connection stays registered, so if the system brings the service back,
                // onServiceConnected runs again and calls init on the service a second time with
                // the same app callback.
                kppManager = null;
            }
        }, Context.BIND_AUTO_CREATE);
        // When binding fails, onServiceConnected never runs, so without this branch the app would
        // get no answer at all.
        if (!bound) {
            callback.onKppSdkInitFailure(new KPPException(KPPException.SDK_INIT_ERROR, "Bind KPPService failed"));
        }
    }

    public boolean isInitialized() throws RemoteException {
        return kppManager.isInitialized();
    }

    public void setLogInterface(LogInterface log) throws RemoteException {
        // The field is set before the remote call, so the local reference changes even when
        // setLogCallback then throws RemoteException.
        logger = log;
        kppManager.setLogCallback(new LogCallbackStub(new Holder<LogInterface>(log)));
    }

    public String getDeviceId() throws RemoteException {
        return kppManager.getDeviceId();
    }

    public void login(Context context, String userId, String mobile, LoginSdkCallback callback) throws RemoteException {
        // The service reports the login result through LoginCallbackStub; this call itself only
        // throws on a binder failure.
        kppManager.login(userId, mobile, new LoginCallbackStub(callback));
    }

    public void logout() throws RemoteException {
        kppManager.logout();
    }

    public void destroy() throws RemoteException {
        kppManager.destroy();
    }

    public void clearUserData(String userId) throws RemoteException {
        kppManager.clearUserData(userId);
    }

    public void setTrustedCertList(String[] certs, final TrustedCertListCallback callback) throws RemoteException {
        // The stub renames the service's onError to the app's onFailure, passing the KPPException
        // through unchanged.
        kppManager.setTrustedCertList(certs, new kpp.ipc.TrustedCertListCallback.Stub() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onError(KPPException e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Enables (binds a credential and enrols a DKD) or disables an authenticator, by its
     * UAuthApi.AuthenticatorType ordinal.
     */
    public void setAuthenticator(Context context, int authenticator, boolean enable, AuthenticateCallback callback) {
        try {
            // authenticator is an index into UAuthApi.AuthenticatorType.values(): 0 picks the
            // first constant, while a negative value or one at least the constant count throws
            // ArrayIndexOutOfBoundsException, which is not caught. Only a RemoteException becomes
            // a UAUTH_ERROR failure on the callback.
            kppManager.setAuthenticator(new RemoteAuthenticatorType(UAuthApi.AuthenticatorType.values()[authenticator]), enable, new AuthenticateCallbackStub(callback));
        } catch (RemoteException e) {
            callback.onFailure(new KPPException(KPPException.UAUTH_ERROR, "Set authenticator failed", e));
        }
    }

    /**
     * Logs in, then enables the authenticator, which enrols the DKD.
     */
    public void initDKD(Context context, String userId, String mobile, int authenticator, KPPDkdInitCallback callback) throws RemoteException {
        // Login success leads to setAuthenticator with enable true, and either step's failure ends
        // in onDKDInitFailure. Only a RemoteException from this first login call is thrown to the
        // caller.
        login(context, userId, mobile, new DkdInitLoginCallback(this, context, authenticator, callback));
    }

    public void setDKDInterface(final DKDInterface dkdInterface) throws RemoteException {
        // When the service asks to connect a DKD, the app gets onDKDEnroll with the id, and
        // RootCACallbackAdapter carries its answer back to the service's RootCACallback2.
        kppManager.setDkdInterface(new DkdInterface.DkdInterfaceStub() {
            @Override
            public void connect(String dkdId, RootCACallback2 callback) {
                dkdInterface.onDKDEnroll(dkdId, new RootCACallbackAdapter(callback));
            }
        });
    }

    public boolean isCredentialBound(int authenticator) throws RemoteException {
        // Same ordinal mapping as setAuthenticator, so an out-of-range index throws here too.
        return kppManager.isCredentialBound(new RemoteAuthenticatorType(UAuthApi.AuthenticatorType.values()[authenticator]));
    }

    public boolean removeCredentialBinding(int authenticator) throws RemoteException {
        return kppManager.removeCredentialBinding(new RemoteAuthenticatorType(UAuthApi.AuthenticatorType.values()[authenticator]));
    }

    public void changePassword(Context context, ChangePassWordCallback callback) {
        // Runs on AuthServiceImpl in this process and never touches kppManager, so it also works
        // before init has connected.
        new AuthServiceImpl(context).changePassword(2, new ChangePasswordListener(null, callback));
    }

    public void generateShareRequest(String vin, long beginTime, long endTime, long permission, String sharedMobile, int times, int authenticator, final DkShareReqCallback callback) throws RemoteException {
        // The request string produced by the service reaches the app through onSignSuccess, and a
        // failure through onSignFailure.
        kppManager.generateShareRequest(vin, beginTime, endTime, permission, sharedMobile, times, authenticator, new kpp.ipc.DkShareReqCallback.DkShareReqCallbackStub() {
            @Override
            public void onShareRequested(String request) {
                callback.onSignSuccess(request);
            }

            @Override
            public void onShareFailed(KPPException e) {
                callback.onSignFailure(e);
            }
        });
    }

    public void generateRevokeRequest(String id, int authenticator, final DkRevokeReqCallback callback) throws RemoteException {
        // Same mapping as the share request: the service's revoke request string goes to
        // onSignSuccess.
        kppManager.generateRevokeRequest(id, authenticator, new kpp.ipc.DkRevokeReqCallback.DkRevokeReqCallbackStub() {
            @Override
            public void onRevokeRequested(String request) {
                callback.onSignSuccess(request);
            }

            @Override
            public void onRevokeFailed(KPPException e) {
                callback.onSignFailure(e);
            }
        });
    }

    /**
     * Lets the app's DKListInterface download DK ids and DKs; its answers reach the service through
     * DkListMessenger on the main thread.
     */
    public void setDKListInterface(final DKListInterface dkListInterface) throws RemoteException {
        // A one-element array lets the handler and the stub below share the binder callback of the
        // latest request. Each register call overwrites it, so any answer, even one for an older
        // request, goes to the callback registered last.
        final DkListCallback[] current = new DkListCallback[1];
        // Replaces the static DkListMessenger.handler on every call. Message 33 carries fetched
        // ids in the bundle, 34 a fetch error, 35 an updated list and 36 an update error; any
        // other what value is ignored. A RemoteException from the service is swallowed, so that
        // answer is lost.
        DkListMessenger.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case 33:
                            // The ids come from the message bundle under "dkIds", not from msg.obj
                            // like the other three cases.
                            current[0].onFetched(msg.getData().getStringArrayList("dkIds"));
                            break;
                        case 34:
                            current[0].onFetchError((KPPException) msg.obj);
                            break;
                        case 35:
                            current[0].onUpdated((List<String>) msg.obj);
                            break;
                        case 36:
                            current[0].onUpdateError((KPPException) msg.obj);
                            break;
                    }
                } catch (RemoteException ignored) {
                }
            }
        };
        kppManager.setDkListInterface(new DkListInterface.DkListInterfaceStub() {
            @Override
            public void registerCallback(String certSn, DkListCallback callback) {
                current[0] = callback;
                // The app never sees the binder callback: it answers
                // DkListMessenger.dkListCallback, and the handler above then relays that answer to
                // current[0].
                dkListInterface.downLoadDKIdList(certSn, DkListMessenger.dkListCallback);
            }

            @Override
            public void registerListCallback(String certSn, List<String> ids, DkListCallback callback) {
                current[0] = callback;
                // Same pattern as registerCallback, but for fetching the DKs with the listed ids.
                dkListInterface.downLoadDKList(certSn, ids, DkListMessenger.dkListCallback);
            }
        });
    }

    public void updateDkList(final KPPUpdateDkListCallback callback) throws RemoteException {
        // The stub maps onUpdateSuccess and onUpdateError to the app's list update methods.
        kppManager.updateDkList(new kpp.ipc.KPPUpdateDkListCallback.Stub() {
            @Override
            public void onUpdateSuccess() {
                callback.onUpdateListSuccess();
            }

            @Override
            public void onUpdateError(KPPException e) {
                callback.onUpdateListFailure(e);
            }
        });
    }

    public void initBle(final KPPBleInitCallback callback) throws RemoteException {
        // The service reports failure as a code and message, rebuilt here into a KPPException for
        // the app.
        kppManager.initBle(new kpp.ipc.KPPBleInitCallback.Stub() {
            @Override
            public void onSuccess() {
                callback.BleInitSuccess();
            }

            @Override
            public void onError(int code, String message) {
                callback.BleInitFailure(new KPPException(code, message));
            }
        });
    }

    public void setBleEventInterface(BleEventInterface bleEventInterface) throws RemoteException {
        kppManager.setBleEventInterface(new BleEventCallbackStub(bleEventInterface));
    }

    public boolean isConnected() throws RemoteException {
        return kppManager.isConnected();
    }

    public boolean isRunning() throws RemoteException {
        return kppManager.isRunning();
    }

    /**
     * Connects the vehicle with this id.
     */
    public void connect(String vehicleId, final ConnectCallback callback) throws RemoteException {
        // The app gets connecting first, then success or Failure, as the service calls them.
        kppManager.connect(vehicleId, new kpp.ipc.ConnectCallback.Stub() {
            @Override
            public void onConnecting() {
                callback.connecting();
            }

            @Override
            public void onSuccess() {
                callback.success();
            }

            @Override
            public void onError(KPPException e) {
                callback.Failure(e);
            }
        });
    }

    /**
     * Connects a vehicle found by a scan: its id, address and advertised name.
     */
    public void connectDevice(String vehicleId, String address, String name) throws RemoteException {
        // Unlike connect, no callback is passed, so this call itself reports no result.
        kppManager.connectDevice(vehicleId, address, name);
    }

    public void disconnect(String vehicleId, final DisconnectCallback callback) throws RemoteException {
        // The stub maps onSuccess and onError to the app's success and Failure.
        kppManager.disconnect(vehicleId, new kpp.ipc.DisconnectCallback.DisconnectCallbackStub() {
            @Override
            public void onSuccess() {
                callback.success();
            }

            @Override
            public void onError(KPPException e) {
                callback.Failure(e);
            }
        });
    }

    public String getVehicleId() throws RemoteException {
        return kppManager.getVehicleId();
    }

    public void stopBle() throws RemoteException {
        kppManager.stopBle();
    }

    public void setAutoConnect(boolean autoConnect) throws RemoteException {
        kppManager.setAutoConnect(autoConnect);
    }

    public void setAutoConnectList(String[] vehicleIds) throws RemoteException {
        kppManager.setAutoConnectList(vehicleIds);
    }

    public boolean isSecureSessionReady() throws RemoteException {
        return kppManager.isSecureSessionReady();
    }

    public void operateCar(byte[] data, final CarOperationCallback callback) throws RemoteException {
        // Unlike writeData, success carries the response bytes the service received.
        kppManager.operateCar(data, new kpp.ipc.CarOperationCallback.Stub() {
            @Override
            public void onDataReceived(byte[] response) {
                callback.onOperationSuccess(response);
            }

            @Override
            public void onError(KPPException e) {
                callback.onOperationFailure(e);
            }
        });
    }

    public void writeData(byte[] data, final WriteDataCallback callback) throws RemoteException {
        // Success here carries no data, only that the write finished.
        kppManager.writeData(data, new kpp.ipc.WriteDataCallback.Stub() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onError(KPPException e) {
                callback.onFailure(e);
            }
        });
    }

    public void setReceiveDataInterface(final ReceiveDataInterface receiveDataInterface) throws RemoteException {
        // Each chunk of data the service pushes reaches the app together with its id string.
        kppManager.setDataReceiver(new DataReceiver.Stub() {
            @Override
            public void onReceiveData(String id, byte[] data) {
                receiveDataInterface.onReceiveData(id, data);
            }
        });
    }

    public void setPreInstructionInterface(PreInstructionInterface preInstructionInterface) throws RemoteException {
        // PreInstructionStub carries the service's calls to the app's PreInstructionInterface.
        kppManager.setPreInstructionService(new PreInstructionStub(preInstructionInterface));
    }

    public void requestInstructionList(final RequestInstructionListCallback callback) throws RemoteException {
        // The stub maps onSuccess and onError to the app's onSuccess and onFailure.
        kppManager.requestInstructionList(new kpp.ipc.RequestInstructionListCallback.Stub() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onError(KPPException e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Listens for whether the vehicle's BLE firmware is the given version.
     */
    public void addBleOtaStatusCallback(String version, final BleOtaStatusCallback callback) throws RemoteException {
        // The version string travels with the listener, so the service can answer about that
        // version.
        kppManager.addListener(version, otaStub(callback));
    }

    public void removeBleOtaStatusCallback(String version, BleOtaStatusCallback callback) throws RemoteException {
        kppManager.removeListener(version, otaStub(callback));
    }

    /**
     * Builds a new stub on each call, mapping onError to updateOtaFailure and the other two
     * methods by name.
     */
    private kpp.ipc.BleOtaStatusCallback otaStub(final BleOtaStatusCallback callback) {
        return new kpp.ipc.BleOtaStatusCallback.Stub() {
            @Override
            public void needUpdateOta(boolean needBleOta) {
                callback.needUpdateOta(needBleOta);
            }

            @Override
            public void alreadyUpToDate() {
                callback.alreadyUpToDate();
            }

            @Override
            public void onError(KPPException e) {
                callback.updateOtaFailure(e);
            }
        };
    }

    /**
     * The app's downloader of calibration data; the service registers where the data goes.
     */
    public void setDownloadCalibrationDataCallback(DownLoadCalibrationDataCallback downloader) throws RemoteException {
        // The downloader stays in this process; the service gets only a stub through which it
        // returns the DataReceiver that calibrate feeds.
        calibrationDownloader = downloader;
        kppManager.setDownloadCalibrationData(new DownloadCalibrationData.Stub() {
            @Override
            public void registerCallback(DataReceiver source) {
                calibrationSource = source;
            }
        });
    }

    /**
     * Calibrates the connected vehicle: the app downloads its calibration data, which the service
     * writes to the vehicle.
     */
    public void calibrate(final int number, final CalibrationCallback callback) throws RemoteException {
        // The service call goes first, then onStart, then the download. On success the app gets
        // onSuccess with the same number, then onAllSuccess.
        kppManager.calibrate(number, new kpp.ipc.CalibrationCallback.Stub() {
            @Override
            public void onCalibrationSuccess() {
                callback.onSuccess(number);
                callback.onAllSuccess();
            }

            @Override
            public void onCalibrationFailure(KPPException e) {
                callback.onFailure(e);
            }
        });
        callback.onStart(number);
        // A remote call made after onStart was sent, so a RemoteException here leaves the app with
        // onStart and no end call.
        final String vehicleId = getVehicleId();
        // The downloader gets an empty id list and the vehicle id; the two vehicle list methods do
        // nothing here.
        calibrationDownloader.downloadCalibrationData(new GetCalibrationDataCallback() {
            @Override
            public void onGetVehicleListSuccess(List<Map<String, String>> list) {
            }

            @Override
            public void onGetVehicleListFailure(KPPException e) {
            }

            @Override
            public void onGetCalibrationDataSuccess(List<Map<String, String>> list) {
                try {
                    // The maps are sent as JSON array text, for example a single map a=1 becomes
                    // [{"a":"1"}], encoded with the platform default charset.
                    calibrationSource.onReceiveData(vehicleId, new JSONArray(list).toString().getBytes());
                } catch (RemoteException e) {
                    // Reports a failed handover to the app as a KPPException with the
                    // RemoteException as cause.
                    callback.onFailure(new KPPException(255, "Calibration data not delivered", e));
                }
            }

            @Override
            public void onGetCalibrationDataFailure(KPPException e) {
                callback.onFailure(e);
            }
        }, new ArrayList<String>(), vehicleId);
    }

    /**
     * First step of initDKD; it holds the context, authenticator index and app callback that the
     * second step needs.
     */
    private static class DkdInitLoginCallback extends LoginSdkCallback {
        public final Context context;
        public final int authenticatorId;
        public final KPPDkdInitCallback callback;

        public final KPPManager kppManager;

        public DkdInitLoginCallback(KPPManager kpp, Context context, int authenticatorId, KPPDkdInitCallback callback) {
            this.kppManager = kpp;
            this.context = context;
            this.authenticatorId = authenticatorId;
            this.callback = callback;
        }

        @Override
        public void onSuccess() {
            // Only a successful login moves on to enabling the authenticator; its result then goes
            // to DkdInitAuthenticateCallback.
            kppManager.setAuthenticator(context,
                    authenticatorId,
                    true,
                    new DkdInitAuthenticateCallback(this));
        }

        @Override
        public void onFailure(KPPException e) {
            // A login failure is logged and ends initDKD, so setAuthenticator never runs.
            Logger.logError(KPPManager.TAG, "Login failed: " + e.getDescription());
            callback.onDKDInitFailure(e);
        }
    }

    /**
     * Second step of initDKD; it reaches the app callback through the login step.
     */
    private static class DkdInitAuthenticateCallback extends AuthenticateCallback {

        public final DkdInitLoginCallback outer;

        public DkdInitAuthenticateCallback(DkdInitLoginCallback login) {
            outer = login;
        }

        @Override
        public void onSuccess() {
            // Success of this step is the success of the whole initDKD.
            outer.callback.onDKDInitSuccess();
        }

        @Override
        public void onFailure(KPPException exception) {
            // Logged under the manager's tag before the app is told.
            Logger.logError(KPPManager.TAG, "Set authenticator failed: " + exception.getDescription());
            outer.callback.onDKDInitFailure(exception);
        }
    }
}

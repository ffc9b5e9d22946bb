package kpp.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.remote.auth.RemoteUAuthApi;
import com.fennetix.uauth.RemoteAuthenticatorType;

/**
 * Binder contract for the key service. Every method is a synchronous cross-process call, so each
 * one can throw RemoteException if the remote process dies or the transaction fails.
 */
public interface KppManager extends IInterface {
    boolean hasPermission() throws RemoteException;
    void registerStateCallback(KPPBleInitCallback callback) throws RemoteException;
    void registerKeyCallback(String keyId, ConnectCallback callback) throws RemoteException;
    void registerAuthenticator(RemoteAuthenticatorType type, boolean enable, AuthenticateCallback2 callback) throws RemoteException;
    boolean isSupported(RemoteAuthenticatorType type) throws RemoteException;
    boolean isEnabled(RemoteAuthenticatorType type) throws RemoteException;
    boolean isRunning() throws RemoteException;
    boolean isConnected() throws RemoteException;
    void setConfigCallback(KPPUpdateDkListCallback callback) throws RemoteException;
    void setCallbacks(RemoteUAuthApi api, KPPSdkInitCallback2 callback) throws RemoteException;
    void startAuthentication(String handle, String extHash, AuthCallback callback) throws RemoteException;
    String getVersion() throws RemoteException;
    void setDebugMode(boolean enable) throws RemoteException;
    void queryRecords(String[] keyIds, TrustedCertListCallback callback) throws RemoteException;
    void deleteEntries(String[] keyIds) throws RemoteException;
    void setResultCallback(PreInstructionService callback) throws RemoteException;
    void setEventListener(DkListInterface callback) throws RemoteException;
    void setErrorListener(BleEventInterface2 callback) throws RemoteException;
    boolean isLocked() throws RemoteException;
    void registerTokenCallback(String keyId, DisconnectCallback callback) throws RemoteException;
    void saveCredential(String keyId, String token, String credentialPackage) throws RemoteException;
    void registerListener(BleWakeCallback callback) throws RemoteException;
    void processData(byte[] data, CarOperationCallback callback) throws RemoteException;
    String getSessionId() throws RemoteException;
    void clearSessions() throws RemoteException;
    void release() throws RemoteException;
    void submitTransaction(String keyId, long txId, long timestamp, long value, String recipient, int gasPrice, int gasLimit, DkShareReqCallback callback) throws RemoteException;
    void fetchChallenge(String txHash, int value, DkRevokeReqCallback callback) throws RemoteException;
    void sendPayload(byte[] data, WriteDataCallback callback) throws RemoteException;
    void setSecureChannel(DownloadCalibrationData callback) throws RemoteException;
    void setPolicy(RequestInstructionListCallback callback) throws RemoteException;
    void setVerifier(DataReceiver callback) throws RemoteException;
    void setRetryHandler(int retryCount, CalibrationCallback callback) throws RemoteException;
    void registerStatusListener(DkdInterface callback) throws RemoteException;
    void cancelRequest(String credentialId) throws RemoteException;
    void removeListener(String eventType, BleOtaStatusCallback listener) throws RemoteException;
    void addListener(String eventType, BleOtaStatusCallback listener) throws RemoteException;
    void stopService() throws RemoteException;

    /**
     * Server-side base class. A concrete service extends this and implements the methods.
     * onTransact unpacks each incoming Parcel and dispatches to them.
     */
    abstract class KppManagerStub extends Binder implements KppManager {
        /**
         * Interface token. Clients write it at the start of every request and the stub checks it.
         * Both sides must use the same string exactly, or every call is rejected.
         */
        private static final String DESCRIPTOR = "com.fennetix.kppsdkv2.IKPPManager";

        /**
         * Registers this object under DESCRIPTOR. This lets queryLocalInterface find it when the
         * client runs in the same process.
         */
        public KppManagerStub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Returns null for a null binder. It returns the object itself when the binder is local to
         * this process, and a proxy otherwise.
         */
        public static KppManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A same-process caller gets the implementation directly, so its calls skip parceling
            // and the transaction codes entirely.
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && (iInterface instanceof KppManager)) {
                return (KppManager) iInterface;
            }
            // Any other binder is wrapped without checking its descriptor. A mismatch only shows
            // up when enforceInterface fails on the first call.
            return new KppManagerProxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            int callbackCode;
            int result;

            switch (code) {
                // Answers a descriptor query from the framework with the interface name.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case 1: { // setCallbacks(RemoteUAuthApi, KPPSdkInitCallback2)
                    // Throws SecurityException if the request does not start with this interface's
                    // token, before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    RemoteUAuthApi authApi = RemoteUAuthApi.RemoteUAuthApiStub.asInterface(data.readStrongBinder());
                    KPPSdkInitCallback2 initCallback = KPPSdkInitCallback2.Stub.asInterface(data.readStrongBinder());
                    setCallbacks(authApi, initCallback);
                    reply.writeNoException();
                    return true;
                }

                case 2: { // registerListener(BleWakeCallback)
                    data.enforceInterface(DESCRIPTOR);
                    BleWakeCallback bleCallback = BleWakeCallback.LogServiceStub.asInterface(data.readStrongBinder());
                    registerListener(bleCallback);
                    reply.writeNoException();
                    return true;
                }

                case 3: { // registerStatusListener(DkdInterface)
                    data.enforceInterface(DESCRIPTOR);
                    DkdInterface dkdInterface = DkdInterface.DkdInterfaceStub.asInterface(data.readStrongBinder());
                    registerStatusListener(dkdInterface);
                    reply.writeNoException();
                    return true;
                }

                case 4: { // registerStateCallback(KPPBleInitCallback)
                    data.enforceInterface(DESCRIPTOR);
                    KPPBleInitCallback bleInitCallback = KPPBleInitCallback.Stub.asInterface(data.readStrongBinder());
                    registerStateCallback(bleInitCallback);
                    reply.writeNoException();
                    return true;
                }

                case 5: { // startAuthentication(String, String, AuthCallback)
                    data.enforceInterface(DESCRIPTOR);
                    String authToken = data.readString();
                    String sessionId = data.readString();
                    AuthCallback authCallback = AuthCallback.LoginServiceStub.asInterface(data.readStrongBinder());
                    startAuthentication(authToken, sessionId, authCallback);
                    reply.writeNoException();
                    return true;
                }

                case 6: { // release()
                    data.enforceInterface(DESCRIPTOR);
                    release();
                    reply.writeNoException();
                    return true;
                }

                case 7: { // registerAuthenticator(RemoteAuthenticatorType, boolean, AuthenticateCallback2)
                    data.enforceInterface(DESCRIPTOR);
                    RemoteAuthenticatorType authType = null;
                    // A leading int flags whether a parcelable follows. A value of 0 means the
                    // caller passed null, so the type stays null and nothing more is read for it.
                    if (data.readInt() != 0) {
                        authType = (RemoteAuthenticatorType) RemoteAuthenticatorType.CREATOR.createFromParcel(data);
                    }
                    // Booleans travel as ints, and any non-zero value counts as true.
                    boolean enable = data.readInt() != 0;
                    AuthenticateCallback2 authenticateCallback = AuthenticateCallback2.Stub.asInterface(data.readStrongBinder());
                    registerAuthenticator(authType, enable, authenticateCallback);
                    reply.writeNoException();
                    return true;
                }

                case 8: { // setResultCallback(PreInstructionService)
                    data.enforceInterface(DESCRIPTOR);
                    PreInstructionService preInstructionService = PreInstructionService.PreInstructionServiceStub.asInterface(data.readStrongBinder());
                    setResultCallback(preInstructionService);
                    reply.writeNoException();
                    return true;
                }

                case 9: { // setEventListener(DkListInterface)
                    data.enforceInterface(DESCRIPTOR);
                    DkListInterface dkListInterface = DkListInterface.DkListInterfaceStub.asInterface(data.readStrongBinder());
                    setEventListener(dkListInterface);
                    reply.writeNoException();
                    return true;
                }

                case 10: { // setErrorListener(BleEventInterface2)
                    data.enforceInterface(DESCRIPTOR);
                    BleEventInterface2 bleEventInterface = BleEventInterface2.Stub.asInterface(data.readStrongBinder());
                    setErrorListener(bleEventInterface);
                    reply.writeNoException();
                    return true;
                }

                case 11: { // isConnected()
                    data.enforceInterface(DESCRIPTOR);
                    boolean connected = isConnected();
                    reply.writeNoException();
                    // Written after writeNoException, because the proxy reads the exception header
                    // first and the result second.
                    result = connected ? 1 : 0;
                    reply.writeInt(result);
                    return true;
                }

                case 12: { // isRunning()
                    data.enforceInterface(DESCRIPTOR);
                    boolean running = isRunning();
                    reply.writeNoException();
                    result = running ? 1 : 0;
                    reply.writeInt(result);
                    return true;
                }

                case 13: { // setConfigCallback(KPPUpdateDkListCallback)
                    data.enforceInterface(DESCRIPTOR);
                    KPPUpdateDkListCallback updateDkListCallback = KPPUpdateDkListCallback.Stub.asInterface(data.readStrongBinder());
                    setConfigCallback(updateDkListCallback);
                    reply.writeNoException();
                    return true;
                }

                case 14: { // registerKeyCallback(String, ConnectCallback)
                    data.enforceInterface(DESCRIPTOR);
                    String keyId = data.readString();
                    ConnectCallback connectCallback = ConnectCallback.Stub.asInterface(data.readStrongBinder());
                    registerKeyCallback(keyId, connectCallback);
                    reply.writeNoException();
                    return true;
                }

                case 15: { // saveCredential(String, String, String)
                    data.enforceInterface(DESCRIPTOR);
                    String id = data.readString();
                    String pin = data.readString();
                    String biometric = data.readString();
                    saveCredential(id, pin, biometric);
                    reply.writeNoException();
                    return true;
                }

                case 16: { // registerTokenCallback(String, DisconnectCallback)
                    data.enforceInterface(DESCRIPTOR);
                    String keyId = data.readString();
                    DisconnectCallback disconnectCallback = DisconnectCallback.DisconnectCallbackStub.asInterface(data.readStrongBinder());
                    registerTokenCallback(keyId, disconnectCallback);
                    reply.writeNoException();
                    return true;
                }

                case 17: { // isSupported(RemoteAuthenticatorType)
                    data.enforceInterface(DESCRIPTOR);
                    RemoteAuthenticatorType supportedType = null;
                    if (data.readInt() != 0) {
                        supportedType = (RemoteAuthenticatorType) RemoteAuthenticatorType.CREATOR.createFromParcel(data);
                    }
                    boolean supported = isSupported(supportedType);
                    reply.writeNoException();
                    result = supported ? 1 : 0;
                    reply.writeInt(result);
                    return true;
                }

                case 18: { // isEnabled(RemoteAuthenticatorType)
                    data.enforceInterface(DESCRIPTOR);
                    RemoteAuthenticatorType enabledType = null;
                    if (data.readInt() != 0) {
                        enabledType = (RemoteAuthenticatorType) RemoteAuthenticatorType.CREATOR.createFromParcel(data);
                    }
                    boolean enabled = isEnabled(enabledType);
                    reply.writeNoException();
                    result = enabled ? 1 : 0;
                    reply.writeInt(result);
                    return true;
                }

                case 19: { // getVersion()
                    data.enforceInterface(DESCRIPTOR);
                    String version = getVersion();
                    reply.writeNoException();
                    reply.writeString(version);
                    return true;
                }

                case 20: { // setDebugMode(boolean)
                    data.enforceInterface(DESCRIPTOR);
                    boolean debugMode = data.readInt() != 0;
                    setDebugMode(debugMode);
                    reply.writeNoException();
                    return true;
                }

                case 21: { // deleteEntries(String[])
                    data.enforceInterface(DESCRIPTOR);
                    // createStringArray rebuilds a null array when the proxy wrote null, so the
                    // implementation can receive null.
                    String[] entryIds = data.createStringArray();
                    deleteEntries(entryIds);
                    reply.writeNoException();
                    return true;
                }

                case 22: { // isLocked()
                    data.enforceInterface(DESCRIPTOR);
                    boolean locked = isLocked();
                    reply.writeNoException();
                    result = locked ? 1 : 0;
                    reply.writeInt(result);
                    return true;
                }

                case 23: { // processData(byte[], CarOperationCallback)
                    data.enforceInterface(DESCRIPTOR);
                    // Reads a byte array with a length prefix. A null array written by the proxy
                    // comes back as null here.
                    byte[] inputData = data.createByteArray();
                    CarOperationCallback carCallback = CarOperationCallback.Stub.asInterface(data.readStrongBinder());
                    processData(inputData, carCallback);
                    reply.writeNoException();
                    return true;
                }

                case 24: { // getSessionId()
                    data.enforceInterface(DESCRIPTOR);
                    String sessionId = getSessionId();
                    reply.writeNoException();
                    reply.writeString(sessionId);
                    return true;
                }

                case 25: { // hasPermission()
                    data.enforceInterface(DESCRIPTOR);
                    boolean hasPerm = hasPermission();
                    reply.writeNoException();
                    result = hasPerm ? 1 : 0;
                    reply.writeInt(result);
                    return true;
                }

                // Wire order: a string, three longs, a string, two ints, then the callback binder.
                // The proxy must write in this same order.
                case 26: { // submitTransaction
                    data.enforceInterface(DESCRIPTOR);
                    String id = data.readString();
                    long txNonce = data.readLong();
                    long txValue = data.readLong();
                    long txGas = data.readLong();
                    String txTo = data.readString();
                    int gasPrice = data.readInt();
                    callbackCode = data.readInt(); // actually gasLimit
                    DkShareReqCallback shareCallback = DkShareReqCallback.DkShareReqCallbackStub.asInterface(data.readStrongBinder());

                    // The values are passed on in the order they were read. The interface
                    // parameter names are taken as they stand and may not match the local names.
                    submitTransaction(id, txNonce, txValue, txGas, txTo, gasPrice, callbackCode, shareCallback);
                    reply.writeNoException();
                    return true;
                }

                case 27: { // fetchChallenge
                    data.enforceInterface(DESCRIPTOR);
                    String challengeId = data.readString();
                    int type = data.readInt();
                    DkRevokeReqCallback revokeCallback = DkRevokeReqCallback.DkRevokeReqCallbackStub.asInterface(data.readStrongBinder());

                    fetchChallenge(challengeId, type, revokeCallback);
                    reply.writeNoException();
                    return true;
                }

                case 28: { // cancelRequest(String)
                    data.enforceInterface(DESCRIPTOR);
                    String requestId = data.readString();
                    cancelRequest(requestId);
                    reply.writeNoException();
                    return true;
                }

                case 29: { // clearSessions()
                    data.enforceInterface(DESCRIPTOR);
                    clearSessions();
                    reply.writeNoException();
                    return true;
                }

                case 30: { // queryRecords(String[], TrustedCertListCallback)
                    data.enforceInterface(DESCRIPTOR);
                    String[] certIds = data.createStringArray();
                    TrustedCertListCallback certCallback = TrustedCertListCallback.Stub.asInterface(data.readStrongBinder());
                    queryRecords(certIds, certCallback);
                    reply.writeNoException();
                    return true;
                }

                case 31: { // removeListener(String, BleOtaStatusCallback)
                    data.enforceInterface(DESCRIPTOR);
                    String eventType = data.readString();
                    BleOtaStatusCallback otaCallback = BleOtaStatusCallback.Stub.asInterface(data.readStrongBinder());
                    removeListener(eventType, otaCallback);
                    reply.writeNoException();
                    return true;
                }

                case 32: { // addListener(String, BleOtaStatusCallback)
                    data.enforceInterface(DESCRIPTOR);
                    String eventType = data.readString();
                    BleOtaStatusCallback otaCallback = BleOtaStatusCallback.Stub.asInterface(data.readStrongBinder());
                    addListener(eventType, otaCallback);
                    reply.writeNoException();
                    return true;
                }

                case 33: { // stopService()
                    data.enforceInterface(DESCRIPTOR);
                    stopService();
                    reply.writeNoException();
                    return true;
                }

                case 34: { // setSecureChannel(DownloadCalibrationData)
                    data.enforceInterface(DESCRIPTOR);
                    DownloadCalibrationData calibrationData = DownloadCalibrationData.Stub.asInterface(data.readStrongBinder());
                    setSecureChannel(calibrationData);
                    reply.writeNoException();
                    return true;
                }

                case 35: { // setPolicy(RequestInstructionListCallback)
                    data.enforceInterface(DESCRIPTOR);
                    RequestInstructionListCallback policyCallback = RequestInstructionListCallback.Stub.asInterface(data.readStrongBinder());
                    setPolicy(policyCallback);
                    reply.writeNoException();
                    return true;
                }

                case 36: { // setRetryHandler(int, CalibrationCallback)
                    data.enforceInterface(DESCRIPTOR);
                    int retryCount = data.readInt();
                    CalibrationCallback retryCallback = CalibrationCallback.Stub.asInterface(data.readStrongBinder());
                    setRetryHandler(retryCount, retryCallback);
                    reply.writeNoException();
                    return true;
                }

                case 37: { // sendPayload(byte[], WriteDataCallback)
                    data.enforceInterface(DESCRIPTOR);
                    byte[] payload = data.createByteArray();
                    WriteDataCallback writeCallback = WriteDataCallback.Stub.asInterface(data.readStrongBinder());
                    sendPayload(payload, writeCallback);
                    reply.writeNoException();
                    return true;
                }

                case 38: { // setVerifier(DataReceiver)
                    data.enforceInterface(DESCRIPTOR);
                    DataReceiver dataReceiver = DataReceiver.Stub.asInterface(data.readStrongBinder());
                    setVerifier(dataReceiver);
                    reply.writeNoException();
                    return true;
                }

                // Unknown codes go to Binder's default handling, which returns false for codes it
                // does not recognise.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side proxy. It turns each method into a Parcel transaction on the remote binder.
         * Its methods appear out of code order, but each one hard-codes the code that onTransact
         * expects.
         */
        private static class KppManagerProxy implements KppManager {
            /**
             * The remote service binder. All calls go through its transact.
             */
            public IBinder remote;

            public KppManagerProxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void setCallbacks(RemoteUAuthApi api, KPPSdkInitCallback2 callback) throws RemoteException {
                // Parcels come from a shared pool, so both must be recycled in the finally block
                // even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // Must be written first, because the stub calls enforceInterface before
                    // reading anything else.
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    // Null callbacks are sent as null binders. The stub then receives a null
                    // callback instead of failing.
                    data.writeStrongBinder(api != null ? api.asBinder() : null);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flag 0 makes this a blocking two-way call. The thread waits for the reply,
                    // so calls from the main thread stall while the service works.
                    this.remote.transact(1, data, reply, 0);
                    // Rethrows any exception the service reported through the reply, such as
                    // SecurityException from a token mismatch, in the calling process.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerListener(BleWakeCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void registerStatusListener(DkdInterface callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void registerStateCallback(KPPBleInitCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }


            @Override
            public void startAuthentication(String extra, String did, AuthCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    data.writeString(extra);
                    data.writeString(did);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(5, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void release() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    this.remote.transact(6, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void registerAuthenticator(RemoteAuthenticatorType authenticatorType, boolean isSoftware, AuthenticateCallback2 callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    // Writes the null flag the stub checks before it rebuilds the parcelable: 1
                    // followed by the object's fields, or just 0 for null.
                    if (authenticatorType != null) {
                        data.writeInt(1);
                        authenticatorType.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(isSoftware ? 1 : 0);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(7, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void setResultCallback(PreInstructionService callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(8, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void setEventListener(DkListInterface callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(9, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void setErrorListener(BleEventInterface2 callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(10, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public boolean isConnected() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    this.remote.transact(11, data, reply, 0);
                    reply.readException();
                    // Must be read only after readException, because a reported exception replaces
                    // the result in the reply.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isRunning() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    this.remote.transact(12, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setConfigCallback(KPPUpdateDkListCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(13, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void registerKeyCallback(String type, ConnectCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    data.writeString(type);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(14, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void saveCredential(String type, String signatureStr, String salt) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    data.writeString(type);
                    data.writeString(signatureStr);
                    data.writeString(salt);
                    this.remote.transact(15, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void registerTokenCallback(String id, DisconnectCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    data.writeString(id);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(16, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public boolean isSupported(RemoteAuthenticatorType type) throws RemoteException {
                // Starts false, so only a non-zero int in the reply yields true.
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    if (type != null) {
                        data.writeInt(1);
                        type.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(17, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isEnabled(RemoteAuthenticatorType type) throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    if (type != null) {
                        data.writeInt(1);
                        type.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(18, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getVersion() throws RemoteException {
                String result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    this.remote.transact(19, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setDebugMode(boolean isDebugModeEnabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    data.writeInt(isDebugModeEnabled ? 1 : 0);
                    this.remote.transact(20, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void deleteEntries(String[] certIds) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    // writeStringArray also handles a null array. The stub reads it with
                    // createStringArray.
                    data.writeStringArray(certIds);
                    this.remote.transact(21, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public boolean isLocked() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    this.remote.transact(22, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void processData(byte[] request, CarOperationCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // Alias of data, so recycling data in the finally block also releases this
                    // Parcel.
                    Parcel data2 = data;
                    data2.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    data2.writeByteArray(request);
                    data2.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(23, data2, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getSessionId() throws RemoteException {
                String result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    this.remote.transact(24, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean hasPermission() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    this.remote.transact(25, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The values are written in parameter order and must match the stub's read order for
             * code 26: a string, three longs, a string, two ints, then the binder.
             */
            @Override
            public void submitTransaction(String nonce, long startTime, long deadline, long expireTime, String keyId, int type, int detailType, DkShareReqCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    data.writeString(nonce);
                    data.writeLong(startTime);
                    data.writeLong(deadline);
                    data.writeLong(expireTime);
                    data.writeString(keyId);
                    data.writeInt(type);
                    data.writeInt(detailType);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(26, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void fetchChallenge(String nonce, int expireTime, DkRevokeReqCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    data.writeString(nonce);
                    data.writeInt(expireTime);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(27, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void sendPayload(byte[] payload, WriteDataCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    data.writeByteArray(payload);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Uses code 37, not the next number in file order. The code must stay equal to
                    // the stub's case for sendPayload.
                    this.remote.transact(37, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void setSecureChannel(DownloadCalibrationData callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(34, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }


            @Override
            public void setPolicy(RequestInstructionListCallback serviceCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    data.writeStrongBinder(serviceCallback != null ? serviceCallback.asBinder() : null);
                    this.remote.transact(35, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void setVerifier(DataReceiver serviceCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    data.writeStrongBinder(serviceCallback != null ? serviceCallback.asBinder() : null);
                    this.remote.transact(38, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            /**
             * The int is sent first and then the callback, matching the stub's reads for code 36.
             */
            @Override
            public void setRetryHandler(int nonce, CalibrationCallback serviceCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    data.writeInt(nonce);
                    data.writeStrongBinder(serviceCallback != null ? serviceCallback.asBinder() : null);
                    this.remote.transact(36, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void cancelRequest(String mac) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    data.writeString(mac);
                    this.remote.transact(28, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void clearSessions() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    this.remote.transact(29, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void queryRecords(String[] keyIds, TrustedCertListCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    data.writeStringArray(keyIds);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(30, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void removeListener(String type, BleOtaStatusCallback ecuRequestCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    data.writeString(type);
                    data.writeStrongBinder(ecuRequestCallback != null ? ecuRequestCallback.asBinder() : null);
                    this.remote.transact(31, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void addListener(String type, BleOtaStatusCallback ecuRequestCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    data.writeString(type);
                    data.writeStrongBinder(ecuRequestCallback != null ? ecuRequestCallback.asBinder() : null);
                    this.remote.transact(32, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopService() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    this.remote.transact(33, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

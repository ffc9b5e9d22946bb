/*
 * Defines a Binder interface through which one process drives a key and vehicle-connection service
 * running in another: sessions, BLE setup, connecting to and operating a vehicle, sharing and
 * revoking keys, calibration and listener registration. A caller obtains a KppManager from
 * KppManagerStub.asInterface, which returns the service object itself when it lives in the same
 * process and a KppManagerProxy otherwise. The proxy turns each call into a Parcel tagged with a
 * transaction code from 1 to 38 and sends it through IBinder.transact. The stub's onTransact
 * matches the code, reads the arguments back in the same order, calls the abstract implementation
 * and writes the reply. Both sides must agree on the descriptor string, on each code and on the
 * exact order and encoding of every argument.
 */
package kpp.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.remote.auth.RemoteUAuthApi;
import com.fennetix.uauth.RemoteAuthenticatorType;

/**
 * The contract shared by callers, the proxy and the service implementation; each method declares
 * RemoteException because a call may cross a process boundary and fail in transport.
 */
public interface KppManager extends IInterface {
    /**
     * Sent as transaction 25 with no arguments; the answer comes back as an int, and the proxy
     * treats any nonzero value as true.
     */
    boolean isSecureSessionReady() throws RemoteException;
    /**
     * Transaction 4; only the callback's binder is sent, so any outcome reaches the caller through
     * that callback rather than as a return value.
     */
    void initBle(KPPBleInitCallback callback) throws RemoteException;
    /**
     * Transaction 14; the id is written before the callback binder, and the stub reads them in
     * that same order.
     */
    void connect(String vehicleId, ConnectCallback callback) throws RemoteException;
    /**
     * Transaction 7; a null type is accepted and crosses as a single 0 flag with no parcelable
     * body, followed by the enable flag and the callback.
     */
    void setAuthenticator(RemoteAuthenticatorType type, boolean enable, AuthenticateCallback2 callback) throws RemoteException;
    /**
     * Transaction 17; the type uses the same 1/0 presence flag as setAuthenticator, and the reply
     * int is turned back into the boolean.
     */
    boolean isCredentialBound(RemoteAuthenticatorType type) throws RemoteException;
    /**
     * Transaction 18, encoded like isCredentialBound: presence flag, optional type body, then an
     * int result in the reply.
     */
    boolean removeCredentialBinding(RemoteAuthenticatorType type) throws RemoteException;
    boolean isRunning() throws RemoteException;
    boolean isConnected() throws RemoteException;
    /**
     * Transaction 13, carrying only the callback binder.
     */
    void updateDkList(KPPUpdateDkListCallback callback) throws RemoteException;
    /**
     * Transaction 1; both arguments travel as binders, so the service receives an object it can
     * call through for the auth API as well as a callback for the result.
     */
    void init(RemoteUAuthApi api, KPPSdkInitCallback2 callback) throws RemoteException;
    void login(String userId, String mobile, AuthCallback callback) throws RemoteException;
    /**
     * Transaction 19; the reply holds one string, which may be null.
     */
    String getDeviceId() throws RemoteException;
    void setAutoConnect(boolean autoConnect) throws RemoteException;
    /**
     * Transaction 30; the array is written with writeStringArray and rebuilt with
     * createStringArray, so a null array reaches the service as null.
     */
    void setTrustedCertList(String[] certs, TrustedCertListCallback callback) throws RemoteException;
    void setAutoConnectList(String[] vehicleIds) throws RemoteException;
    void setPreInstructionService(PreInstructionService callback) throws RemoteException;
    void setDkListInterface(DkListInterface callback) throws RemoteException;
    void setBleEventInterface(BleEventInterface2 callback) throws RemoteException;
    boolean isInitialized() throws RemoteException;
    void disconnect(String vehicleId, DisconnectCallback callback) throws RemoteException;
    void connectDevice(String vehicleId, String address, String name) throws RemoteException;
    void setLogCallback(BleWakeCallback callback) throws RemoteException;
    /**
     * Transaction 23; the bytes go into the parcel as given and the service rebuilds them with
     * createByteArray before the callback is read.
     */
    void operateCar(byte[] data, CarOperationCallback callback) throws RemoteException;
    String getVehicleId() throws RemoteException;
    void destroy() throws RemoteException;
    void logout() throws RemoteException;
    /**
     * Transaction 26, whose eight arguments must be written and read in this declared order;
     * changing the type or position of one of them shifts every later read on the service side.
     */
    void generateShareRequest(String vin, long beginTime, long endTime, long permission, String sharedMobile, int times, int authenticator, DkShareReqCallback callback) throws RemoteException;
    void generateRevokeRequest(String id, int authenticator, DkRevokeReqCallback callback) throws RemoteException;
    /**
     * Transaction 37, not the number after generateRevokeRequest's 27; the codes in this interface
     * do not follow declaration order.
     */
    void writeData(byte[] data, WriteDataCallback callback) throws RemoteException;
    void setDownloadCalibrationData(DownloadCalibrationData callback) throws RemoteException;
    void requestInstructionList(RequestInstructionListCallback callback) throws RemoteException;
    void setDataReceiver(DataReceiver callback) throws RemoteException;
    /**
     * Transaction 36; the int is passed to the service unchanged, ahead of the callback binder.
     */
    void calibrate(int number, CalibrationCallback callback) throws RemoteException;
    void setDkdInterface(DkdInterface callback) throws RemoteException;
    void clearUserData(String userId) throws RemoteException;
    /**
     * Transaction 31, the counterpart of addListener at 32; both send the event type string first
     * and the listener binder second.
     */
    void removeListener(String eventType, BleOtaStatusCallback listener) throws RemoteException;
    void addListener(String eventType, BleOtaStatusCallback listener) throws RemoteException;
    /**
     * Transaction 33 with no arguments and no result beyond the exception header.
     */
    void stopBle() throws RemoteException;

    /**
     * Service-side base class: a concrete subclass supplies the KppManager methods, and this class
     * turns incoming Binder transactions into calls on them. Because it is both the Binder and the
     * interface, an in-process caller can use it directly without any parceling.
     */
    abstract class KppManagerStub extends Binder implements KppManager {
        /**
         * Token written at the head of each outgoing call and checked at the head of each incoming
         * one; queryLocalInterface also looks objects up by it, so the proxy and stub must carry
         * the same string.
         */
        private static final String DESCRIPTOR = "com.fennetix.kppsdkv2.IKPPManager";

        public KppManagerStub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on this Binder
            // returns it and asInterface skips the proxy for callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Converts a binder, such as one from a service connection or a parcel, into a KppManager:
         * null yields null, a local stub is returned as itself, and any other binder is wrapped in
         * a new proxy on each call.
         */
        public static KppManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Non-null only when the binder lives in this process and was registered under this
            // descriptor.
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            // The instanceof check means a local object registered under the same descriptor but
            // not implementing KppManager falls through to a proxy instead of a failing cast.
            if (iInterface != null && (iInterface instanceof KppManager)) {
                return (KppManager) iInterface;
            }
            // A remote binder: each call on the returned proxy marshals its arguments and goes
            // through transact.
            return new KppManagerProxy(binder);
        }

        /**
         * Dispatches one incoming transaction: each numbered case checks the token, reads
         * arguments in the order the proxy wrote them, calls the implementation, writes a
         * no-exception header and, for methods with a result, the result itself. Returning true
         * tells Binder the code was handled.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Shared holder for the 1 or 0 that encodes a boolean result in the cases that return
            // one.
            int result;

            switch (code) {
                // Answers the framework's interface query with the descriptor; this is the one
                // case that reads no token.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case 1: { // init(RemoteUAuthApi, KPPSdkInitCallback2)
                    // Throws if the caller's token differs, so a parcel meant for another
                    // interface never reaches the argument reads below.
                    data.enforceInterface(DESCRIPTOR);
                    // Both binders are taken in the order the proxy wrote them: the auth API
                    // first, then the callback.
                    RemoteUAuthApi authApi = RemoteUAuthApi.RemoteUAuthApiStub.asInterface(data.readStrongBinder());
                    KPPSdkInitCallback2 initCallback = KPPSdkInitCallback2.Stub.asInterface(data.readStrongBinder());
                    init(authApi, initCallback);
                    // Writes the success header the proxy's readException expects; cases without a
                    // result write nothing after it.
                    reply.writeNoException();
                    return true;
                }

                case 2: { // setLogCallback(BleWakeCallback)
                    data.enforceInterface(DESCRIPTOR);
                    // The single binder written by setLogCallback, converted to the callback type
                    // before the call.
                    BleWakeCallback bleCallback = BleWakeCallback.LogServiceStub.asInterface(data.readStrongBinder());
                    setLogCallback(bleCallback);
                    reply.writeNoException();
                    return true;
                }

                case 3: { // setDkdInterface(DkdInterface)
                    data.enforceInterface(DESCRIPTOR);
                    // Same single-binder layout as the other setter cases, under code 3.
                    DkdInterface dkdInterface = DkdInterface.DkdInterfaceStub.asInterface(data.readStrongBinder());
                    setDkdInterface(dkdInterface);
                    reply.writeNoException();
                    return true;
                }

                case 4: { // initBle(KPPBleInitCallback)
                    data.enforceInterface(DESCRIPTOR);
                    // The only argument of initBle; the call returns as soon as the implementation
                    // returns, and any later outcome goes through this callback.
                    KPPBleInitCallback bleInitCallback = KPPBleInitCallback.Stub.asInterface(data.readStrongBinder());
                    initBle(bleInitCallback);
                    reply.writeNoException();
                    return true;
                }

                case 5: { // login(String, String, AuthCallback)
                    data.enforceInterface(DESCRIPTOR);
                    // userId is read before mobile because login writes them in that order; both
                    // are strings, so swapping them on one side would pass silently with the
                    // values exchanged.
                    String userId = data.readString();
                    String mobile = data.readString();
                    AuthCallback authCallback = AuthCallback.Stub.asInterface(data.readStrongBinder());
                    login(userId, mobile, authCallback);
                    reply.writeNoException();
                    return true;
                }

                case 6: { // logout()
                    // No arguments follow the token; the reply still carries the exception header
                    // the proxy waits for.
                    data.enforceInterface(DESCRIPTOR);
                    logout();
                    reply.writeNoException();
                    return true;
                }

                case 7: { // setAuthenticator(RemoteAuthenticatorType, boolean, AuthenticateCallback2)
                    data.enforceInterface(DESCRIPTOR);
                    RemoteAuthenticatorType authType = null;
                    // The proxy writes 1 before a present type and 0 for null, so a 0 here leaves
                    // authType null and reads no parcelable body.
                    if (data.readInt() != 0) {
                        // createFromParcel consumes the type's fields from the current position;
                        // the enable flag is read right after them.
                        authType = (RemoteAuthenticatorType) RemoteAuthenticatorType.CREATOR.createFromParcel(data);
                    }
                    // Any nonzero int counts as true; the proxy writes 1 or 0.
                    boolean enable = data.readInt() != 0;
                    AuthenticateCallback2 authenticateCallback = AuthenticateCallback2.Stub.asInterface(data.readStrongBinder());
                    setAuthenticator(authType, enable, authenticateCallback);
                    reply.writeNoException();
                    return true;
                }

                case 8: { // setPreInstructionService(PreInstructionService)
                    data.enforceInterface(DESCRIPTOR);
                    // Single binder under code 8, converted with the service stub's asInterface.
                    PreInstructionService preInstructionService = PreInstructionService.PreInstructionServiceStub.asInterface(data.readStrongBinder());
                    setPreInstructionService(preInstructionService);
                    reply.writeNoException();
                    return true;
                }

                case 9: { // setDkListInterface(DkListInterface)
                    data.enforceInterface(DESCRIPTOR);
                    // Single binder under code 9.
                    DkListInterface dkListInterface = DkListInterface.DkListInterfaceStub.asInterface(data.readStrongBinder());
                    setDkListInterface(dkListInterface);
                    reply.writeNoException();
                    return true;
                }

                case 10: { // setBleEventInterface(BleEventInterface2)
                    data.enforceInterface(DESCRIPTOR);
                    // Single binder under code 10.
                    BleEventInterface2 bleEventInterface = BleEventInterface2.Stub.asInterface(data.readStrongBinder());
                    setBleEventInterface(bleEventInterface);
                    reply.writeNoException();
                    return true;
                }

                case 11: { // isConnected()
                    data.enforceInterface(DESCRIPTOR);
                    // No arguments; only the result travels back.
                    boolean connected = isConnected();
                    reply.writeNoException();
                    // true goes out as 1 and false as 0; the proxy then reads any nonzero value as
                    // true.
                    result = connected ? 1 : 0;
                    reply.writeInt(result);
                    return true;
                }

                case 12: { // isRunning()
                    data.enforceInterface(DESCRIPTOR);
                    // Same shape as isConnected under code 12.
                    boolean running = isRunning();
                    reply.writeNoException();
                    result = running ? 1 : 0;
                    reply.writeInt(result);
                    return true;
                }

                case 13: { // updateDkList(KPPUpdateDkListCallback)
                    data.enforceInterface(DESCRIPTOR);
                    // Single callback binder under code 13.
                    KPPUpdateDkListCallback updateDkListCallback = KPPUpdateDkListCallback.Stub.asInterface(data.readStrongBinder());
                    updateDkList(updateDkListCallback);
                    reply.writeNoException();
                    return true;
                }

                case 14: { // connect(String, ConnectCallback)
                    data.enforceInterface(DESCRIPTOR);
                    // The first value written by connect, read into keyId and passed on as its
                    // vehicle id.
                    String keyId = data.readString();
                    ConnectCallback connectCallback = ConnectCallback.Stub.asInterface(data.readStrongBinder());
                    connect(keyId, connectCallback);
                    reply.writeNoException();
                    return true;
                }

                case 15: { // connectDevice(String, String, String)
                    data.enforceInterface(DESCRIPTOR);
                    // Three strings read in proxy order: vehicle id, address, name; the reply
                    // carries no result.
                    String vehicleId = data.readString();
                    String address = data.readString();
                    String name = data.readString();
                    connectDevice(vehicleId, address, name);
                    reply.writeNoException();
                    return true;
                }

                case 16: { // disconnect(String, DisconnectCallback)
                    data.enforceInterface(DESCRIPTOR);
                    // The id written by disconnect, read before its callback binder.
                    String keyId = data.readString();
                    DisconnectCallback disconnectCallback = DisconnectCallback.DisconnectCallbackStub.asInterface(data.readStrongBinder());
                    disconnect(keyId, disconnectCallback);
                    reply.writeNoException();
                    return true;
                }

                case 17: { // isCredentialBound(RemoteAuthenticatorType)
                    data.enforceInterface(DESCRIPTOR);
                    RemoteAuthenticatorType supportedType = null;
                    // Same presence-flag encoding as setAuthenticator; when the flag is 0 the
                    // implementation receives null.
                    if (data.readInt() != 0) {
                        supportedType = (RemoteAuthenticatorType) RemoteAuthenticatorType.CREATOR.createFromParcel(data);
                    }
                    // The boolean result is encoded as 1 or 0 below, after the exception header.
                    boolean supported = isCredentialBound(supportedType);
                    reply.writeNoException();
                    result = supported ? 1 : 0;
                    reply.writeInt(result);
                    return true;
                }

                case 18: { // removeCredentialBinding(RemoteAuthenticatorType)
                    data.enforceInterface(DESCRIPTOR);
                    RemoteAuthenticatorType enabledType = null;
                    // Presence flag then optional type body, as in the two cases above.
                    if (data.readInt() != 0) {
                        enabledType = (RemoteAuthenticatorType) RemoteAuthenticatorType.CREATOR.createFromParcel(data);
                    }
                    // Whatever removeCredentialBinding reports is sent back as 1 or 0.
                    boolean removed = removeCredentialBinding(enabledType);
                    reply.writeNoException();
                    result = removed ? 1 : 0;
                    reply.writeInt(result);
                    return true;
                }

                case 19: { // getDeviceId()
                    data.enforceInterface(DESCRIPTOR);
                    // The returned string may be null; readString on the proxy side gives it back
                    // as null.
                    String version = getDeviceId();
                    reply.writeNoException();
                    reply.writeString(version);
                    return true;
                }

                case 20: { // setAutoConnect(boolean)
                    data.enforceInterface(DESCRIPTOR);
                    // Decoded from the 1 or 0 written by setAutoConnect and passed to it as the
                    // auto-connect flag.
                    boolean debugMode = data.readInt() != 0;
                    setAutoConnect(debugMode);
                    reply.writeNoException();
                    return true;
                }

                case 21: { // setAutoConnectList(String[])
                    data.enforceInterface(DESCRIPTOR);
                    // createStringArray rebuilds the array: a null array from the proxy arrives as
                    // null, an empty one with length 0.
                    String[] entryIds = data.createStringArray();
                    setAutoConnectList(entryIds);
                    reply.writeNoException();
                    return true;
                }

                case 22: { // isInitialized()
                    data.enforceInterface(DESCRIPTOR);
                    // The initialised state, returned to the caller as 1 or 0.
                    boolean locked = isInitialized();
                    reply.writeNoException();
                    result = locked ? 1 : 0;
                    reply.writeInt(result);
                    return true;
                }

                case 23: { // operateCar(byte[], CarOperationCallback)
                    data.enforceInterface(DESCRIPTOR);
                    // The byte array is read exactly as writeByteArray wrote it, null included,
                    // before the callback binder.
                    byte[] inputData = data.createByteArray();
                    CarOperationCallback carCallback = CarOperationCallback.Stub.asInterface(data.readStrongBinder());
                    operateCar(inputData, carCallback);
                    reply.writeNoException();
                    return true;
                }

                case 24: { // getVehicleId()
                    data.enforceInterface(DESCRIPTOR);
                    // Result of getVehicleId, sent after the exception header.
                    String sessionId = getVehicleId();
                    reply.writeNoException();
                    reply.writeString(sessionId);
                    return true;
                }

                case 25: { // isSecureSessionReady()
                    data.enforceInterface(DESCRIPTOR);
                    // Result of isSecureSessionReady, encoded as 1 or 0 below.
                    boolean hasPerm = isSecureSessionReady();
                    reply.writeNoException();
                    result = hasPerm ? 1 : 0;
                    reply.writeInt(result);
                    return true;
                }

                case 26: { // generateShareRequest
                    data.enforceInterface(DESCRIPTOR);
                    // The read order here (string, three longs, string, two ints, binder) must
                    // match the proxy's writes; reading times before sharedMobile, for example,
                    // would take the string's bytes as an int.
                    String vin = data.readString();
                    long beginTime = data.readLong();
                    long endTime = data.readLong();
                    long permission = data.readLong();
                    String sharedMobile = data.readString();
                    int times = data.readInt();
                    int authenticator = data.readInt();
                    DkShareReqCallback shareCallback = DkShareReqCallback.DkShareReqCallbackStub.asInterface(data.readStrongBinder());

                    // The values are passed on in the order they were read.
                    generateShareRequest(vin, beginTime, endTime, permission, sharedMobile, times, authenticator, shareCallback);
                    reply.writeNoException();
                    return true;
                }

                case 27: { // generateRevokeRequest
                    data.enforceInterface(DESCRIPTOR);
                    // id then authenticator, then the callback binder, matching
                    // generateRevokeRequest's writes.
                    String id = data.readString();
                    int authenticator = data.readInt();
                    DkRevokeReqCallback revokeCallback = DkRevokeReqCallback.DkRevokeReqCallbackStub.asInterface(data.readStrongBinder());

                    generateRevokeRequest(id, authenticator, revokeCallback);
                    reply.writeNoException();
                    return true;
                }

                case 28: { // clearUserData(String)
                    data.enforceInterface(DESCRIPTOR);
                    // The single string written by clearUserData.
                    String requestId = data.readString();
                    clearUserData(requestId);
                    reply.writeNoException();
                    return true;
                }

                case 29: { // destroy()
                    data.enforceInterface(DESCRIPTOR);
                    // No arguments beyond the token.
                    destroy();
                    reply.writeNoException();
                    return true;
                }

                case 30: { // setTrustedCertList(String[], TrustedCertListCallback)
                    data.enforceInterface(DESCRIPTOR);
                    // The string array that setTrustedCertList writes first, followed by its
                    // callback binder.
                    String[] certIds = data.createStringArray();
                    TrustedCertListCallback certCallback = TrustedCertListCallback.Stub.asInterface(data.readStrongBinder());
                    setTrustedCertList(certIds, certCallback);
                    reply.writeNoException();
                    return true;
                }

                case 31: { // removeListener(String, BleOtaStatusCallback)
                    data.enforceInterface(DESCRIPTOR);
                    // Event type string then listener binder, the same layout addListener uses
                    // under code 32.
                    String eventType = data.readString();
                    BleOtaStatusCallback otaCallback = BleOtaStatusCallback.Stub.asInterface(data.readStrongBinder());
                    removeListener(eventType, otaCallback);
                    reply.writeNoException();
                    return true;
                }

                case 32: { // addListener(String, BleOtaStatusCallback)
                    data.enforceInterface(DESCRIPTOR);
                    // Same layout as removeListener, under code 32.
                    String eventType = data.readString();
                    BleOtaStatusCallback otaCallback = BleOtaStatusCallback.Stub.asInterface(data.readStrongBinder());
                    addListener(eventType, otaCallback);
                    reply.writeNoException();
                    return true;
                }

                case 33: { // stopBle()
                    data.enforceInterface(DESCRIPTOR);
                    // No arguments beyond the token.
                    stopBle();
                    reply.writeNoException();
                    return true;
                }

                case 34: { // setDownloadCalibrationData(DownloadCalibrationData)
                    data.enforceInterface(DESCRIPTOR);
                    // Single binder under code 34.
                    DownloadCalibrationData calibrationData = DownloadCalibrationData.Stub.asInterface(data.readStrongBinder());
                    setDownloadCalibrationData(calibrationData);
                    reply.writeNoException();
                    return true;
                }

                case 35: { // requestInstructionList(RequestInstructionListCallback)
                    data.enforceInterface(DESCRIPTOR);
                    // Single callback binder under code 35.
                    RequestInstructionListCallback policyCallback = RequestInstructionListCallback.Stub.asInterface(data.readStrongBinder());
                    requestInstructionList(policyCallback);
                    reply.writeNoException();
                    return true;
                }

                case 36: { // calibrate(int, CalibrationCallback)
                    data.enforceInterface(DESCRIPTOR);
                    // The int written by calibrate, passed on unchanged as its number argument.
                    int retryCount = data.readInt();
                    CalibrationCallback retryCallback = CalibrationCallback.Stub.asInterface(data.readStrongBinder());
                    calibrate(retryCount, retryCallback);
                    reply.writeNoException();
                    return true;
                }

                case 37: { // writeData(byte[], WriteDataCallback)
                    data.enforceInterface(DESCRIPTOR);
                    // Rebuilt from writeData's byte array before its callback binder; a null array
                    // arrives as null.
                    byte[] payload = data.createByteArray();
                    WriteDataCallback writeCallback = WriteDataCallback.Stub.asInterface(data.readStrongBinder());
                    writeData(payload, writeCallback);
                    reply.writeNoException();
                    return true;
                }

                case 38: { // setDataReceiver(DataReceiver)
                    data.enforceInterface(DESCRIPTOR);
                    // Single binder under code 38, the highest code in this dispatch.
                    DataReceiver dataReceiver = DataReceiver.Stub.asInterface(data.readStrongBinder());
                    setDataReceiver(dataReceiver);
                    reply.writeNoException();
                    return true;
                }

                default:
                    // Codes not listed go to Binder.onTransact, which handles the framework's own
                    // codes and returns false for the rest, telling the caller the transaction was
                    // not understood.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class KppManagerProxy implements KppManager {
            /**
             * The service's binder, set once by the constructor; every transaction of this proxy
             * goes through it.
             */
            public IBinder remote;

            public KppManagerProxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder rather than the proxy, so writing this proxy into a
                // parcel sends the service's own binder.
                return this.remote;
            }

            /**
             * Transaction 1. The steps here recur in each proxy method: obtain two parcels, write
             * the token and arguments, transact, check the exception header, read any result,
             * recycle.
             */
            @Override
            public void init(RemoteUAuthApi api, KPPSdkInitCallback2 callback) throws RemoteException {
                // Parcels come from a pool and go back through recycle in the finally block, so
                // both are released even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // Must come first: the stub's enforceInterface reads it before any argument.
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    // A null argument is sent as a null binder instead of being dereferenced.
                    data.writeStrongBinder(api != null ? api.asBinder() : null);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flag 0 makes the call synchronous: transact returns after the service side
                    // has filled the reply.
                    this.remote.transact(1, data, reply, 0);
                    // Rethrows an exception recorded in the reply by the service side; on success
                    // it only consumes the header written by writeNoException.
                    reply.readException();
                } finally {
                    // Reply is recycled before data; neither parcel may be touched after this
                    // block.
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 2 carries only the callback binder, null allowed.
             */
            @Override
            public void setLogCallback(BleWakeCallback callback) throws RemoteException {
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

            /**
             * Transaction 3, single binder.
             */
            @Override
            public void setDkdInterface(DkdInterface callback) throws RemoteException {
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

            /**
             * Transaction 4, single binder; the method returns once the service's initBle returns,
             * not when BLE setup finishes.
             */
            @Override
            public void initBle(KPPBleInitCallback callback) throws RemoteException {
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


            /**
             * Transaction 5: userId, then mobile, then the callback binder, the order the stub
             * reads them in.
             */
            @Override
            public void login(String userId, String mobile, AuthCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    data.writeString(userId);
                    data.writeString(mobile);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(5, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            /**
             * Transaction 6 with no arguments, yet it still writes the token and waits for the
             * reply header.
             */
            @Override
            public void logout() throws RemoteException {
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

            /**
             * Transaction 7. Example: a present type with enable true writes 1, the type's fields,
             * 1, then the binder; a null type with enable false writes 0, 0, then the binder.
             */
            @Override
            public void setAuthenticator(RemoteAuthenticatorType authenticatorType, boolean enable, AuthenticateCallback2 callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    // The 1/0 flag lets the stub tell a missing type from one whose fields are all
                    // empty.
                    if (authenticatorType != null) {
                        data.writeInt(1);
                        authenticatorType.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The boolean travels as an int because the stub decodes it with readInt.
                    data.writeInt(enable ? 1 : 0);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(7, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            /**
             * Transaction 8, single binder.
             */
            @Override
            public void setPreInstructionService(PreInstructionService callback) throws RemoteException {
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

            /**
             * Transaction 9, single binder.
             */
            @Override
            public void setDkListInterface(DkListInterface callback) throws RemoteException {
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

            /**
             * Transaction 10, single binder.
             */
            @Override
            public void setBleEventInterface(BleEventInterface2 callback) throws RemoteException {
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

            /**
             * Transaction 11; the result is read only after readException, so if the service side
             * failed, the exception is thrown before any int is read.
             */
            @Override
            public boolean isConnected() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    this.remote.transact(11, data, reply, 0);
                    reply.readException();
                    // Any nonzero value counts as true, matching the 1 the stub writes for true.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 12, same shape as isConnected.
             */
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

            /**
             * Transaction 13, single callback binder.
             */
            @Override
            public void updateDkList(KPPUpdateDkListCallback callback) throws RemoteException {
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

            /**
             * Transaction 14: vehicle id string, then callback binder.
             */
            @Override
            public void connect(String vehicleId, ConnectCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    data.writeString(vehicleId);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(14, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            /**
             * Transaction 15: three strings in the order vehicle id, address, name, with no
             * callback and no result.
             */
            @Override
            public void connectDevice(String vehicleId, String address, String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    data.writeString(vehicleId);
                    data.writeString(address);
                    data.writeString(name);
                    this.remote.transact(15, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            /**
             * Transaction 16: id string, then callback binder.
             */
            @Override
            public void disconnect(String id, DisconnectCallback callback) throws RemoteException {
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

            /**
             * Transaction 17. result starts false and is set only for a nonzero reply int, which
             * gives the same answer as readInt() != 0; a reply of 0 returns false.
             */
            @Override
            public boolean isCredentialBound(RemoteAuthenticatorType type) throws RemoteException {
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

            /**
             * Transaction 18, with the same presence flag and result handling as
             * isCredentialBound.
             */
            @Override
            public boolean removeCredentialBinding(RemoteAuthenticatorType type) throws RemoteException {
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

            /**
             * Transaction 19; the string is read after the exception header and may be null.
             */
            @Override
            public String getDeviceId() throws RemoteException {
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

            /**
             * Transaction 20; true is written as 1 and false as 0.
             */
            @Override
            public void setAutoConnect(boolean autoConnect) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    data.writeInt(autoConnect ? 1 : 0);
                    this.remote.transact(20, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Transaction 21; writeStringArray writes the length and then each string, and a null
             * array is allowed.
             */
            @Override
            public void setAutoConnectList(String[] vehicleIds) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    data.writeStringArray(vehicleIds);
                    this.remote.transact(21, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            /**
             * Transaction 22, returning the 1/0 result as a boolean.
             */
            @Override
            public boolean isInitialized() throws RemoteException {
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

            /**
             * Transaction 23: byte array, then callback binder.
             */
            @Override
            public void operateCar(byte[] request, CarOperationCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // data2 names the same parcel as data, so the finally block's data.recycle
                    // releases the one that was sent.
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

            /**
             * Transaction 24; the string result may be null.
             */
            @Override
            public String getVehicleId() throws RemoteException {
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

            /**
             * Transaction 25, returning the 1/0 result as a boolean.
             */
            @Override
            public boolean isSecureSessionReady() throws RemoteException {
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
             * Transaction 26: vin, beginTime, endTime, permission, sharedMobile, times,
             * authenticator, then the callback, exactly the sequence the stub reads.
             */
            @Override
            public void generateShareRequest(String vin, long beginTime, long endTime, long permission, String sharedMobile, int times, int authenticator, DkShareReqCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    // The three longs follow this string; a reader that skipped it would misread
                    // every later field.
                    data.writeString(vin);
                    data.writeLong(beginTime);
                    data.writeLong(endTime);
                    data.writeLong(permission);
                    data.writeString(sharedMobile);
                    data.writeInt(times);
                    data.writeInt(authenticator);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(26, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            /**
             * Transaction 27: id string, authenticator int, then callback binder.
             */
            @Override
            public void generateRevokeRequest(String id, int authenticator, DkRevokeReqCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    data.writeString(id);
                    data.writeInt(authenticator);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(27, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            /**
             * Transaction 37: byte array, then callback binder.
             */
            @Override
            public void writeData(byte[] payload, WriteDataCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    data.writeByteArray(payload);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Uses code 37, not the next number in file order. The code must stay equal to
                    // the stub's case for writeData.
                    this.remote.transact(37, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            /**
             * Transaction 34, single binder.
             */
            @Override
            public void setDownloadCalibrationData(DownloadCalibrationData callback) throws RemoteException {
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


            /**
             * Transaction 35, single callback binder.
             */
            @Override
            public void requestInstructionList(RequestInstructionListCallback serviceCallback) throws RemoteException {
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

            /**
             * Transaction 38, single binder.
             */
            @Override
            public void setDataReceiver(DataReceiver serviceCallback) throws RemoteException {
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
             * Transaction 36: the int first, then the callback binder.
             */
            @Override
            public void calibrate(int number, CalibrationCallback serviceCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    data.writeInt(number);
                    data.writeStrongBinder(serviceCallback != null ? serviceCallback.asBinder() : null);
                    this.remote.transact(36, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            /**
             * Transaction 28; the one string is the only argument.
             */
            @Override
            public void clearUserData(String userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(KppManagerStub.DESCRIPTOR);
                    data.writeString(userId);
                    this.remote.transact(28, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            /**
             * Transaction 29 with no arguments; it waits for the reply header like any other call.
             */
            @Override
            public void destroy() throws RemoteException {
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

            /**
             * Transaction 30; the array fills the slot the stub reads as the trusted cert list,
             * followed by the callback binder.
             */
            @Override
            public void setTrustedCertList(String[] keyIds, TrustedCertListCallback callback) throws RemoteException {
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

            /**
             * Transaction 31: event type string, then listener binder; a null listener is sent as
             * a null binder.
             */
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

            /**
             * Transaction 32, same layout as removeListener.
             */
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

            /**
             * Transaction 33 with no arguments and no result.
             */
            @Override
            public void stopBle() throws RemoteException {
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

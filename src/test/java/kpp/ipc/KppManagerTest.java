/*
 * Runs KppManager's binder interface end to end under Robolectric. A Service subclass of
 * KppManagerStub is wrapped by remote, so asInterface returns a proxy, and each manager call is
 * marshalled into a Parcel, transacted and dispatched to Service. Callback objects passed as
 * arguments are stubs wrapped the same way, so their answers travel back through parcels as well.
 * Service and the callbacks all append to the calls list through call, and each test compares that
 * list, in order, with what should have arrived.
 */
package kpp.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.remote.auth.RemoteUAuthApi;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;
import com.fennetix.uauth.RemoteAuthenticatorType;
import com.fennetix.uauth.UAuthApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Calls through KppManager's proxy reach the stub's implementation with arguments and reply intact. */
@RunWith(RobolectricTestRunner.class)
public class KppManagerTest {

    /**
     * Service and the callback stubs both append here in call order. JUnit 4 creates a fresh
     * instance for each test method, so each test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    /** A binder that is not local, so asInterface gives the Proxy and every call is parcelled. */
    static IBinder remote(IBinder local) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // The same data and reply Parcels go to the real stub, so whatever that stub
                // writes into reply is what the proxy reads back. The wrapping Binder has no
                // interface attached, so queryLocalInterface finds nothing.
                return local.transact(code, data, reply, flags);
            }
        };
    }

    /**
     * This is a field initializer, so each test gets a new Service behind a new proxy.
     */
    private final KppManager manager = KppManager.KppManagerStub.asInterface(remote(new Service()));

    private void call(String name, Object... args) {
        // deepToString prints the elements of nested arrays. A String[] {"VIN1","VIN2"} gives
        // "setAutoConnectList[[VIN1, VIN2]]", a byte[] {0x11, 0x55} gives [17, 85], and a call
        // with no arguments gives "logout[]".
        calls.add(name + Arrays.deepToString(args));
    }

    /** A small implementation: it records each call and answers the ones with a result. */
    private class Service extends KppManager.KppManagerStub {
        public boolean isSecureSessionReady() { return true; }
        public void initBle(KPPBleInitCallback cb) { }
        public void connect(String keyId, ConnectCallback cb) { }
        public void setAuthenticator(RemoteAuthenticatorType type, boolean enable, AuthenticateCallback2 cb) throws RemoteException {
            call("setAuthenticator", type.getAuthenticatorType(), enable);
            // The service answers through the callback proxy before returning, so the callback's
            // entry lands right after the setAuthenticator entry.
            cb.onAuthError(2004001, "uauth");
        }
        /**
         * Only FINGERPRINT answers true. The null check serves the test that passes null across
         * the binder.
         */
        public boolean isCredentialBound(RemoteAuthenticatorType type) { return type != null && type.getAuthenticatorType() == UAuthApi.AuthenticatorType.FINGERPRINT; }
        public boolean removeCredentialBinding(RemoteAuthenticatorType type) { return false; }
        public boolean isRunning() { return false; }
        public boolean isConnected() { return true; }
        public void updateDkList(KPPUpdateDkListCallback cb) { }
        public void init(RemoteUAuthApi api, KPPSdkInitCallback2 cb) { }
        public void login(String handle, String extHash, AuthCallback cb) { }
        public String getDeviceId() { return "device-1"; }
        public void setAutoConnect(boolean enable) { }
        public void setTrustedCertList(String[] keyIds, TrustedCertListCallback cb) { }
        /**
         * The cast keeps the array as a single varargs element instead of spreading it, so the
         * entry prints it nested.
         */
        public void setAutoConnectList(String[] keyIds) { call("setAutoConnectList", (Object) keyIds); }
        public void setPreInstructionService(PreInstructionService cb) { }
        public void setDkListInterface(DkListInterface cb) { }
        public void setBleEventInterface(BleEventInterface2 cb) { }
        public boolean isInitialized() { return false; }
        public void disconnect(String keyId, DisconnectCallback cb) { }
        public void connectDevice(String keyId, String token, String pkg) { }
        public void setLogCallback(BleWakeCallback cb) { }
        public void operateCar(byte[] data, CarOperationCallback cb) throws RemoteException {
            // Echoes the first request byte followed by 0x55, so a request of {0x11} comes back as
            // [17, 85]. The error that follows shows that an exception object crosses the binder
            // with its code and description.
            cb.onDataReceived(new byte[] {data[0], 0x55});
            cb.onError(new KPPException(9001004, "Last operation is not finished"));
        }
        public String getVehicleId() { return null; }
        public void destroy() { }
        public void logout() { call("logout"); }
        public void generateShareRequest(String vin, long begin, long end, long permission, String mobile, int times, int type, DkShareReqCallback cb) throws RemoteException {
            // Joins every argument with commas so the test can check that each long, int and
            // string survived marshalling in its place.
            cb.onShareRequested(vin + "," + begin + "," + end + "," + permission + "," + mobile + "," + times + "," + type);
        }
        public void generateRevokeRequest(String id, int type, DkRevokeReqCallback cb) { }
        public void writeData(byte[] data, WriteDataCallback cb) { }
        public void setDownloadCalibrationData(DownloadCalibrationData cb) { }
        public void requestInstructionList(RequestInstructionListCallback cb) { }
        public void setDataReceiver(DataReceiver cb) { }
        public void calibrate(int retryCount, CalibrationCallback cb) { }
        public void setDkdInterface(DkdInterface cb) { }
        public void clearUserData(String userId) { }
        public void removeListener(String id, BleOtaStatusCallback cb) { }
        public void addListener(String id, BleOtaStatusCallback cb) { }
        public void stopBle() { call("stopBle"); }
    }

    @Test
    public void callsWithoutArgumentsReachTheImplementation() throws Exception {
        manager.logout();
        manager.stopBle();
        manager.setAutoConnectList(new String[] {"VIN1", "VIN2"});
        assertEquals(Arrays.asList("logout[]", "stopBle[]", "setAutoConnectList[[VIN1, VIN2]]"), calls);
    }

    @Test
    public void returnValuesComeBack() throws Exception {
        assertEquals("device-1", manager.getDeviceId());
        assertTrue(manager.isConnected());
        assertFalse(manager.isRunning());
        assertTrue(manager.isSecureSessionReady());
        // A null string reply must come back as null.
        assertEquals(null, manager.getVehicleId());
    }

    @Test
    public void parcelableArgumentsArriveIntact() throws Exception {
        // The service sees only what RemoteAuthenticatorType writes and reads across the parcel.
        // FINGERPRINT must still read as FINGERPRINT, and PASSWORD must not.
        assertTrue(manager.isCredentialBound(new RemoteAuthenticatorType(UAuthApi.AuthenticatorType.FINGERPRINT)));
        assertFalse(manager.isCredentialBound(new RemoteAuthenticatorType(UAuthApi.AuthenticatorType.PASSWORD)));
        assertFalse(manager.isCredentialBound(null));
        // The callback is wrapped by remote too, so onAuthError crosses a second binder on its way
        // back from the service.
        manager.setAuthenticator(new RemoteAuthenticatorType(UAuthApi.AuthenticatorType.FINGERPRINT), true,
                AuthenticateCallback2.Stub.asInterface(remote(new AuthenticateCallback2.Stub() {
                    public void onSuccess() { call("onSuccess"); }
                    public void onAuthError(int code, String msg) { call("onAuthError", code, msg); }
                })));
        assertEquals(Arrays.asList("setAuthenticator[FINGERPRINT, true]", "onAuthError[2004001, uauth]"), calls);
    }

    @Test
    public void callbackBindersCarryTheAnswerBack() throws Exception {
        manager.operateCar(new byte[] {0x11}, CarOperationCallback.Stub.asInterface(remote(new CarOperationCallback.Stub() {
            public void onDataReceived(byte[] response) { call("onDataReceived", response); }
            public void onError(KPPException e) { call("onError", e.getCode(), e.getDescription()); }
        })));
        // Passing 1L, 2L, 3L, "138", 4 and 1 must come back as VIN1,1,2,3,138,4,1, which shows
        // that order and types survive marshalling.
        manager.generateShareRequest("VIN1", 1L, 2L, 3L, "138", 4, 1,
                DkShareReqCallback.DkShareReqCallbackStub.asInterface(remote(new DkShareReqCallback.DkShareReqCallbackStub() {
                    public void onShareRequested(String request) { call("onShareRequested", request); }
                    public void onShareFailed(KPPException e) { }
                })));
        assertEquals(Arrays.asList("onDataReceived[[17, 85]]", "onError[9001004, Last operation is not finished]",
                "onShareRequested[VIN1,1,2,3,138,4,1]"), calls);
    }
}

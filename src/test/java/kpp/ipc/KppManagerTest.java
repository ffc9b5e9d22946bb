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

    private final List<String> calls = new ArrayList<>();

    /** A binder that is not local, so asInterface gives the Proxy and every call is parcelled. */
    static IBinder remote(IBinder local) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
    }

    private final KppManager manager = KppManager.KppManagerStub.asInterface(remote(new Service()));

    private void call(String name, Object... args) {
        calls.add(name + Arrays.deepToString(args));
    }

    /** A small implementation: it records each call and answers the ones with a result. */
    private class Service extends KppManager.KppManagerStub {
        public boolean hasPermission() { return true; }
        public void registerStateCallback(KPPBleInitCallback cb) { }
        public void registerKeyCallback(String keyId, ConnectCallback cb) { }
        public void registerAuthenticator(RemoteAuthenticatorType type, boolean enable, AuthenticateCallback2 cb) throws RemoteException {
            call("registerAuthenticator", type.getAuthenticatorType(), enable);
            cb.onAuthError(2004001, "uauth");
        }
        public boolean isSupported(RemoteAuthenticatorType type) { return type != null && type.getAuthenticatorType() == UAuthApi.AuthenticatorType.FINGERPRINT; }
        public boolean isEnabled(RemoteAuthenticatorType type) { return false; }
        public boolean isRunning() { return false; }
        public boolean isConnected() { return true; }
        public void setConfigCallback(KPPUpdateDkListCallback cb) { }
        public void setCallbacks(RemoteUAuthApi api, KPPSdkInitCallback2 cb) { }
        public void startAuthentication(String handle, String extHash, AuthCallback cb) { }
        public String getVersion() { return "device-1"; }
        public void setDebugMode(boolean enable) { }
        public void queryRecords(String[] keyIds, TrustedCertListCallback cb) { }
        public void deleteEntries(String[] keyIds) { call("deleteEntries", (Object) keyIds); }
        public void setResultCallback(PreInstructionService cb) { }
        public void setEventListener(DkListInterface cb) { }
        public void setErrorListener(BleEventInterface2 cb) { }
        public boolean isLocked() { return false; }
        public void registerTokenCallback(String keyId, DisconnectCallback cb) { }
        public void saveCredential(String keyId, String token, String pkg) { }
        public void registerListener(BleWakeCallback cb) { }
        public void processData(byte[] data, CarOperationCallback cb) throws RemoteException {
            cb.onDataReceived(new byte[] {data[0], 0x55});
            cb.onError(new KPPException(9001004, "Last operation is not finished"));
        }
        public String getSessionId() { return null; }
        public void clearSessions() { }
        public void release() { call("release"); }
        public void submitTransaction(String vin, long begin, long end, long permission, String mobile, int times, int type, DkShareReqCallback cb) throws RemoteException {
            cb.onShareRequested(vin + "," + begin + "," + end + "," + permission + "," + mobile + "," + times + "," + type);
        }
        public void fetchChallenge(String id, int type, DkRevokeReqCallback cb) { }
        public void sendPayload(byte[] data, WriteDataCallback cb) { }
        public void setSecureChannel(DownloadCalibrationData cb) { }
        public void setPolicy(RequestInstructionListCallback cb) { }
        public void setVerifier(DataReceiver cb) { }
        public void setRetryHandler(int retryCount, CalibrationCallback cb) { }
        public void registerStatusListener(DkdInterface cb) { }
        public void cancelRequest(String userId) { }
        public void removeListener(String id, BleOtaStatusCallback cb) { }
        public void addListener(String id, BleOtaStatusCallback cb) { }
        public void stopService() { call("stopService"); }
    }

    @Test
    public void callsWithoutArgumentsReachTheImplementation() throws Exception {
        manager.release();
        manager.stopService();
        manager.deleteEntries(new String[] {"VIN1", "VIN2"});
        assertEquals(Arrays.asList("release[]", "stopService[]", "deleteEntries[[VIN1, VIN2]]"), calls);
    }

    @Test
    public void returnValuesComeBack() throws Exception {
        assertEquals("device-1", manager.getVersion());
        assertTrue(manager.isConnected());
        assertFalse(manager.isRunning());
        assertTrue(manager.hasPermission());
        assertEquals(null, manager.getSessionId());
    }

    @Test
    public void parcelableArgumentsArriveIntact() throws Exception {
        assertTrue(manager.isSupported(new RemoteAuthenticatorType(UAuthApi.AuthenticatorType.FINGERPRINT)));
        assertFalse(manager.isSupported(new RemoteAuthenticatorType(UAuthApi.AuthenticatorType.PASSWORD)));
        assertFalse(manager.isSupported(null));
        manager.registerAuthenticator(new RemoteAuthenticatorType(UAuthApi.AuthenticatorType.FINGERPRINT), true,
                AuthenticateCallback2.Stub.asInterface(remote(new AuthenticateCallback2.Stub() {
                    public void onSuccess() { call("onSuccess"); }
                    public void onAuthError(int code, String msg) { call("onAuthError", code, msg); }
                })));
        assertEquals(Arrays.asList("registerAuthenticator[FINGERPRINT, true]", "onAuthError[2004001, uauth]"), calls);
    }

    @Test
    public void callbackBindersCarryTheAnswerBack() throws Exception {
        manager.processData(new byte[] {0x11}, CarOperationCallback.Stub.asInterface(remote(new CarOperationCallback.Stub() {
            public void onDataReceived(byte[] response) { call("onDataReceived", response); }
            public void onError(KPPException e) { call("onError", e.getCode(), e.getDescription()); }
        })));
        manager.submitTransaction("VIN1", 1L, 2L, 3L, "138", 4, 1,
                DkShareReqCallback.DkShareReqCallbackStub.asInterface(remote(new DkShareReqCallback.DkShareReqCallbackStub() {
                    public void onShareRequested(String request) { call("onShareRequested", request); }
                    public void onShareFailed(KPPException e) { }
                })));
        assertEquals(Arrays.asList("onDataReceived[[17, 85]]", "onError[9001004, Last operation is not finished]",
                "onShareRequested[VIN1,1,2,3,138,4,1]"), calls);
    }
}

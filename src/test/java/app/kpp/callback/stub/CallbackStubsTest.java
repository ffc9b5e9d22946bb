/*
 * Checks that the SDK's callback stubs and forwarders translate between the app-facing callback
 * interfaces and their binder counterparts. Every call goes through a Proxy so it is parcelled
 * both ways: remote wraps a local Stub in a plain Binder that only forwards transactions, which
 * makes asInterface treat it as non-local. Each app-side callback appends a string to the shared
 * seen list, and each test compares that list with an expected one, so both the wording and the
 * order of entries are under test.
 */
package app.kpp.callback.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.fennetix.kppsdkv2.digitalkey.callback.AuthenticateCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.BleEventInterface;
import com.fennetix.kppsdkv2.digitalkey.callback.KPPSdkInitCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.LogInterface;
import com.fennetix.kppsdkv2.digitalkey.callback.LoginSdkCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.PreInstructionCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.PreInstructionInterface;
import com.fennetix.kppsdkv2.digitalkey.callback.RootCACallback;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kpp.ipc.AuthCallback;
import kpp.ipc.AuthenticateCallback2;
import kpp.ipc.BleEventInterface2;
import kpp.ipc.BleWakeCallback;
import kpp.ipc.Holder;
import kpp.ipc.KPPSdkInitCallback2;
import kpp.ipc.PreInstructionListener;
import kpp.ipc.PreInstructionService;
import kpp.ipc.RootCACallback2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallbackStubsTest {

    private final List<String> seen = new ArrayList<>();

    /** A binder that is not local, so asInterface gives the Proxy and every call is parcelled. */
    static IBinder remote(IBinder local) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Handing the same parcels to the wrapped binder means the Stub's onTransact reads
                // exactly what the Proxy wrote.
                return local.transact(code, data, reply, flags);
            }
        };
    }

    private RootCACallback2 rootCaRecorder() {
        // Shows how the app's RootCACallback calls arrive on the binder side: a success list
        // becomes onRootCaList, a failure onStatus, enrol success onWarning and enrol failure
        // onResult.
        return RootCACallback2.Stub.asInterface(remote(new RootCACallback2.Stub() {
            public void onRootCaList(String[] rootCas) { seen.add("rootCas " + Arrays.toString(rootCas)); }
            public void onStatus(int code, String msg) { seen.add("status " + code + " " + msg); }
            public void onWarning(String dkdCert) { seen.add("dkd " + dkdCert); }
            public void onResult(int code, String msg) { seen.add("enroll " + code + " " + msg); }
        }));
    }

    @Test
    public void resultStubsTurnCodesIntoKppExceptions() throws Exception {
        // LoginCallbackStub turns the code and message received over the binder into a
        // KPPException for the app's LoginSdkCallback; AuthenticateCallbackStub does the same for
        // onAuthError.
        AuthCallback login = AuthCallback.Stub.asInterface(remote(new LoginCallbackStub(new LoginSdkCallback() {
            public void onSuccess() { seen.add("login ok"); }
            public void onFailure(KPPException e) { seen.add("login " + e.getCode() + " " + e.getDescription()); }
        })));
        login.onSuccess();
        login.onFailure(2001001, "userId is null");

        AuthenticateCallback2 auth = AuthenticateCallback2.Stub.asInterface(remote(new AuthenticateCallbackStub(new AuthenticateCallback() {
            public void onSuccess() { seen.add("auth ok"); }
            public void onFailure(KPPException e) { seen.add("auth " + e.getCode() + " " + e.getDescription()); }
        })));
        auth.onAuthError(2004001, "Remove key from uauth failed");

        KPPSdkInitCallback2 init = KPPSdkInitCallback2.Stub.asInterface(remote(new KppSdkInitCallbackStub(new KPPSdkInitCallback() {
            public void onKppSdkInitFailure(KPPException e) { seen.add("init " + e.getCode() + " " + e.getDescription()); }
            public void onKppSdkInitSuccess() { seen.add("init ok"); }
            public void onGetRootCA(RootCACallback cb) {
                cb.onGetRootCASuccess(new String[] {"ca1", "ca2"});
                cb.onGetRootCAFailure(new KPPException(1002001, "no root CA"));
                cb.onEnrollSuccess("cert");
                cb.onEnrollFailure(new KPPException(2003001, "bad cert"));
            }
        })));
        // onError carries a parceled KPPException across; onResult hands over the remote
        // RootCACallback2, which the app reaches as the RootCACallback passed to onGetRootCA.
        init.onError(new KPPException(1001001, "Set uauth api failed"));
        init.onResult(rootCaRecorder());

        // The last four entries come from the four calls made inside onGetRootCA, each relayed
        // back through rootCaRecorder in the same order.
        assertEquals(Arrays.asList("login ok", "login 2001001 userId is null",
                "auth 2004001 Remove key from uauth failed", "init 1001001 Set uauth api failed",
                "rootCas [ca1, ca2]", "status 1002001 no root CA", "dkd cert", "enroll 2003001 bad cert"), seen);
    }

    @Test
    public void bleEventsAndLogsCrossTheBinder() {
        BleEventForwarder events = new BleEventForwarder(BleEventInterface2.Stub.asInterface(remote(
                new BleEventCallbackStub((mac, state, e) ->
                        seen.add(mac + " " + state + (e == null ? "" : " " + e.getCode() + " " + e.getDescription()))))));
        // BleEventForwarder sends each event over the binder; a null exception arrives as null, so
        // the second entry carries no code or description.
        events.onBleEvent("AA:BB", BleEventInterface.State.CONNECT_FAIL, new KPPException(7015001, "Ble not connect"));
        events.onBleEvent("AA:BB", BleEventInterface.State.CONNECTED, null);
        // The app's callback runs on the main thread, not on the binder thread.
        assertTrue(seen.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("AA:BB CONNECT_FAIL 7015001 Ble not connect", "AA:BB CONNECTED"), seen);

        // The holder starts empty and LogCallbackStub reads it on each call, so the first message,
        // sent before any LogInterface is set, is dropped.
        Holder<LogInterface> holder = new Holder<>(null);
        LogForwarder log = new LogForwarder(BleWakeCallback.LogServiceStub.asInterface(remote(new LogCallbackStub(holder))));
        log.logErrorMessage("T", "dropped");
        holder.value = (tag, msg) -> seen.add(tag + " " + msg);
        log.logErrorMessage("T", "m");
        log.log("T", "plain");
        // logErrorMessage arrives with an [ERROR  ] prefix while log passes the message as is;
        // subList skips the two BLE entries recorded earlier.
        assertEquals(Arrays.asList("T [ERROR  ] m", "T plain"), seen.subList(2, seen.size()));
    }

    @Test
    public void preInstructionRequestsReachTheAppAndItsAnswersComeBack() throws Exception {
        // PreInstructionStub turns each binder request into a call on the app's
        // PreInstructionInterface, and the app's callback answers travel back through the
        // PreInstructionListener proxy.
        PreInstructionService service = PreInstructionService.PreInstructionServiceStub.asInterface(remote(
                new PreInstructionStub(new PreInstructionInterface() {
                    public void getInstructionList(String vehicleId, PreInstructionCallback cb) {
                        HashMap<String, ArrayList<String>> map = new HashMap<>();
                        map.put(vehicleId, new ArrayList<>(Arrays.asList("i1", "i2")));
                        cb.onGetPreInstructionListSuccess(map);
                        cb.onGetPreInstructionListFailure(new KPPException(6001001, "no list"));
                    }

                    public void uploadInstructionResponseList(String vehicleId, List<String> responses, PreInstructionCallback cb) {
                        seen.add("upload " + vehicleId + " " + responses);
                        cb.onUploadInstructionListSuccess("order1");
                        cb.onUploadInstructionFailure(new KPPException(6002001, "upload timeout"));
                    }

                    public void forwardInstructionSuccess() { seen.add("forward ok"); }

                    public void forwardInstructionFailure(KPPException e) { seen.add("forward " + e.getCode() + " " + e.getDescription()); }
                })));
        PreInstructionListener listener = PreInstructionListener.Stub.asInterface(remote(new PreInstructionListener.Stub() {
            public void onListReceived(Map map) { seen.add("list " + map); }
            public void onError(int code, String msg) { seen.add("list " + code + " " + msg); }
            public void onSyncSuccess(String orderId) { seen.add("sync " + orderId); }
            public void onSyncFailure(int code, String msg) { seen.add("sync " + code + " " + msg); }
        }));

        // The map the app built arrives intact, and each KPPException from the app reaches the
        // listener as a code and message pair.
        service.getInstructionList("VIN1", listener);
        service.uploadInstructionResponseList("VIN1", Arrays.asList("r1", "r2"), listener);
        service.forwardInstructionSuccess();
        // On the binder side the failure is a code and message; the app receives it as a
        // KPPException.
        service.forwardInstructionFailure(6001001, "forward failed");

        assertEquals(Arrays.asList("list {VIN1=[i1, i2]}", "list 6001001 no list", "upload VIN1 [r1, r2]",
                "sync order1", "sync 6002001 upload timeout", "forward ok", "forward 6001001 forward failed"), seen);
    }
}

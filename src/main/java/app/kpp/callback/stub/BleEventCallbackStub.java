package app.kpp.callback.stub;

import kpp.ipc.BleEventInterface2;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.fennetix.kppsdkv2.digitalkey.callback.BleEventInterface;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

/**
 * Receives BLE events over IPC and replays them on the main thread to a local BleEventInterface.
 */
public class BleEventCallbackStub extends BleEventInterface2.Stub {

    public final BleEventInterface bleEventCallback;
    public final Handler handler;

    public BleEventCallbackStub(BleEventInterface bleEventCallback) {
        this.bleEventCallback = bleEventCallback;
        // Bound to the main looper, so every event posted below runs on the main thread, not the
        // binder thread.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onBleEvent(final String macAddress, final int stateIndex, final int errorCode, final String errorDescription) throws RemoteException {
        // Deliver the event to the callback on the main thread
        handler.post(new Runnable() {
            @Override
            public void run() {
                // stateIndex must be a valid ordinal of BleEventInterface.State; an index out of
                // range throws on the main thread. Code 0 with no description is how
                // BleEventForwarder sends "no exception", so it arrives as null.
                bleEventCallback
                        .onBleEvent(macAddress,
                                BleEventInterface.State.values()[stateIndex],
                                errorCode == 0 && errorDescription == null ? null : new KPPException(errorCode, errorDescription));
            }
        });
    }
}

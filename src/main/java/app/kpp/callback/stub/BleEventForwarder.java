/*
 * Adapts a local BleEventInterface onto the remote BleEventInterface2, flattening each event into
 * a MAC address, the state's ordinal and an error code with description; a RemoteException during
 * delivery is dropped and the event is lost.
 */
package app.kpp.callback.stub;

import kpp.ipc.BleEventInterface2;

import android.os.RemoteException;

import com.fennetix.kppsdkv2.digitalkey.callback.BleEventInterface;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

public class BleEventForwarder implements BleEventInterface {

    public final BleEventInterface2 remote;

    public BleEventForwarder(BleEventInterface2 remote) {
        this.remote = remote;
    }

    @Override
    public void onBleEvent(String macAddress, State state, KPPException kppException) {
        try {
            if (kppException == null) {
                // No exception is sent as code 0 with a null description, which
                // BleEventCallbackStub turns back into null; the ordinal only means the same state
                // if both sides share the State order.
                remote.onBleEvent(macAddress, state.ordinal(), 0, null);
            } else {
                remote.onBleEvent(macAddress, state.ordinal(), kppException.getCode(), kppException.getDescription());
            }
        } catch (RemoteException ignored) {
        }
    }
}

package kpp.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback for BLE events. The state travels as its BleEventInterface.State ordinal, the
 * exception as its code and description.
 */
public interface BleEventInterface2 extends IInterface {
    void onBleEvent(String mac, int stateOrdinal, int errorCode, String errorDescription) throws RemoteException;

    /**
     * Local side: an implementation extends this; onTransact unpacks each call and hands it on.
     */
    abstract class Stub extends Binder implements BleEventInterface2 {
        /** Interface token; the Proxy writes it first in every request and onTransact checks it. */
        private static final String DESCRIPTOR = "com.fennetix.kppsdkv2.BleEventInterface2";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when it lives in this process, and a
         * Proxy otherwise.
         */
        public static BleEventInterface2 asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof BleEventInterface2) {
                return (BleEventInterface2) iInterface;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case IBinder.FIRST_CALL_TRANSACTION: { // onBleEvent
                    // A request whose token is not DESCRIPTOR is rejected with SecurityException.
                    data.enforceInterface(DESCRIPTOR);
                    // The Proxy fixes the read order: mac, state ordinal, error code, description.
                    // Changing only one side shifts every later value.
                    String mac = data.readString();
                    int stateOrdinal = data.readInt();
                    int errorCode = data.readInt();
                    String errorDescription = data.readString();
                    onBleEvent(mac, stateOrdinal, errorCode, errorDescription);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Unknown codes go to Binder, which returns false for those it does not handle
                    // itself.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Remote side: each method is a two-way transaction on the remote binder.
         */
        private static class Proxy implements BleEventInterface2 {
            public IBinder remote;

            public Proxy(IBinder binder) {
                remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onBleEvent(String mac, int stateOrdinal, int errorCode, String errorDescription) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Written in the order onTransact reads them; either string may be null.
                    _data.writeString(mac);
                    _data.writeInt(stateOrdinal);
                    _data.writeInt(errorCode);
                    _data.writeString(errorDescription);
                    // This is the only method, so it uses FIRST_CALL_TRANSACTION. Flag 0 blocks
                    // until the remote onBleEvent returns.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION, _data, _reply, 0);
                    // Rethrows on this side an exception raised by the remote onBleEvent.
                    _reply.readException();
                } finally {
                    // Both parcels are recycled on every path, including a thrown RemoteException.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}

package kpp.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the app's DKD enrolment: enrol the DKD with the given id and answer through
 * the RootCACallback2.
 */
public interface DkdInterface extends IInterface {
    /**
     * Transaction FIRST_CALL_TRANSACTION. A null callback travels as a null binder.
     */
    void connect(String dkdId, RootCACallback2 callback) throws RemoteException;

    /**
     * Local side: an implementation extends this; onTransact unpacks each call and hands it on.
     */
    abstract class DkdInterfaceStub extends Binder implements DkdInterface {
        /** Interface token; the Proxy writes it first in every request and onTransact checks it. */
        private static final String DESCRIPTOR = "com.fennetix.kppsdkv2.DkdInterface";

        public DkdInterfaceStub() {
            // Registers this object under DESCRIPTOR, so same-process callers get it back from
            // asInterface.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when it lives in this process, and a
         * Proxy otherwise.
         */
        public static DkdInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof DkdInterface) {
                return (DkdInterface) iInterface;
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
                case IBinder.FIRST_CALL_TRANSACTION: { // connect
                    // Throws SecurityException unless the request carries this DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    String dkdId = data.readString();
                    // Reads dkdId, then the callback binder, in the order the Proxy wrote them.
                    RootCACallback2 callback = RootCACallback2.Stub.asInterface(data.readStrongBinder());
                    connect(dkdId, callback);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Other codes go to Binder. Unknown ones return false.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Remote side: each method is a two-way transaction on the remote binder.
         */
        private static class Proxy implements DkdInterface {
            public IBinder remote;

            public Proxy(IBinder binder) {
                remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void connect(String dkdId, RootCACallback2 callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(dkdId);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flags 0 make this two-way, so the caller waits until connect has returned on
                    // the service side.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION, _data, _reply, 0);
                    // Rethrows an exception that the service side wrote into the reply.
                    _reply.readException();
                } finally {
                    // Runs in finally, so both Parcels are recycled even when the call throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}

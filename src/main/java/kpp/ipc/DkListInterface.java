package kpp.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of the app's DK list source: the DK ids, and the DKs for given ids, of the DKD
 * certificate with the given serial number; the results come back through the DkListCallback.
 */
public interface DkListInterface extends IInterface {
    /**
     * Transaction FIRST_CALL_TRANSACTION. A null callback is sent as a null binder and arrives as
     * null on the service side.
     */
    void registerCallback(String certSn, DkListCallback callback) throws RemoteException;
    /**
     * Transaction FIRST_CALL_TRANSACTION + 1. A null dkIds list is written as null and read back
     * as null, while an empty list arrives empty.
     */
    void registerListCallback(String certSn, List<String> dkIds, DkListCallback callback) throws RemoteException;

    /**
     * Local side: an implementation extends this; onTransact unpacks each call and hands it on.
     */
    abstract class DkListInterfaceStub extends Binder implements DkListInterface {
        /** Interface token; the Proxy writes it first in every request and onTransact checks it. */
        private static final String DESCRIPTOR = "com.fennetix.kppsdkv2.DkListInterface";

        public DkListInterfaceStub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in the same process
            // returns it and calls skip the Parcel round trip.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when it lives in this process, and a
         * Proxy otherwise.
         */
        public static DkListInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof DkListInterface) {
                return (DkListInterface) iInterface;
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
                // Answers a query for the interface token, so no token check is made here.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case IBinder.FIRST_CALL_TRANSACTION: { // registerCallback
                    // Throws SecurityException if the request does not begin with this DESCRIPTOR,
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // Reads must follow the Proxy's write order: certSn, then the callback binder.
                    String certSn = data.readString();
                    DkListCallback callback = DkListCallback.DkListCallbackStub.asInterface(data.readStrongBinder());
                    registerCallback(certSn, callback);
                    // Writes the success marker that the Proxy's readException reads first.
                    reply.writeNoException();
                    return true;
                }
                case IBinder.FIRST_CALL_TRANSACTION + 1: { // registerListCallback
                    data.enforceInterface(DESCRIPTOR);
                    // Order here is certSn, the list, then the callback binder, matching
                    // registerListCallback in the Proxy.
                    String certSn = data.readString();
                    List<String> dkIds = data.createStringArrayList();
                    DkListCallback callback = DkListCallback.DkListCallbackStub.asInterface(data.readStrongBinder());
                    registerListCallback(certSn, dkIds, callback);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Other codes, such as ping or dump, go to Binder. Unknown codes return false.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Remote side: each method is a two-way transaction on the remote binder.
         */
        private static class Proxy implements DkListInterface {
            public IBinder remote;

            public Proxy(IBinder binder) {
                remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void registerCallback(String certSn, DkListCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(certSn);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flags 0 make this a two-way call, so the caller blocks until onTransact has
                    // run and replied.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION, _data, _reply, 0);
                    // Rethrows on this side an exception the remote side wrote into the reply.
                    _reply.readException();
                } finally {
                    // Runs in finally, so both pooled Parcels are returned even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerListCallback(String certSn, List<String> dkIds, DkListCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(certSn);
                    _data.writeStringList(dkIds);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}

/*
 * Returns the answers to a DK list request between processes over Android binder: a list of DK id
 * strings, a list of DK strings, or a KPPException for either request.
 * DkListCallbackStub.asInterface gives in-process callers the implementation itself and others a
 * Proxy that parcels each call and transacts it synchronously. The receiving onTransact verifies
 * the token, rebuilds the list or exception and invokes the matching method. The four methods
 * occupy FIRST_CALL_TRANSACTION offsets 0 to 3, which the Proxy and onTransact must keep in step.
 */
package kpp.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

import java.util.List;

/**
 * Binder callback through which the app answers the DK list source's requests: the DK id list or
 * the DK list, or the error of either.
 */
public interface DkListCallback extends IInterface {
    void onFetched(List<String> dkIds) throws RemoteException;
    void onFetchError(KPPException e) throws RemoteException;
    void onUpdated(List<String> dks) throws RemoteException;
    void onUpdateError(KPPException e) throws RemoteException;

    /**
     * Local side: an implementation extends this; onTransact unpacks each call and hands it on.
     */
    abstract class DkListCallbackStub extends Binder implements DkListCallback {
        /** Interface token; the Proxy writes it first in every request and onTransact checks it. */
        private static final String DESCRIPTOR = "com.fennetix.kppsdkv2.DkListCallback";

        public DkListCallbackStub() {
            // Attaching under DESCRIPTOR lets asInterface recognise this object as local. In that
            // case calls are plain method calls and lists are passed by reference, not copied.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when it lives in this process, and a
         * Proxy otherwise.
         */
        public static DkListCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            // True only for a binder in this process; a remote binder gives null here and is
            // wrapped in a Proxy.
            if (iInterface instanceof DkListCallback) {
                return (DkListCallback) iInterface;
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
                case IBinder.FIRST_CALL_TRANSACTION: { // onFetched
                    data.enforceInterface(DESCRIPTOR);
                    // Reads what writeStringList wrote: a null list arrives as null, an empty list
                    // as an empty list, and null elements stay null.
                    List<String> dkIds = data.createStringArrayList();
                    onFetched(dkIds);
                    reply.writeNoException();
                    return true;
                }
                case IBinder.FIRST_CALL_TRANSACTION + 1: { // onFetchError
                    data.enforceInterface(DESCRIPTOR);
                    // Flag 0 means the sender passed a null error; only a non-zero flag is
                    // followed by a parcelled KPPException.
                    KPPException e = null;
                    if (data.readInt() != 0) {
                        e = KPPException.CREATOR.createFromParcel(data);
                    }
                    onFetchError(e);
                    reply.writeNoException();
                    return true;
                }
                case IBinder.FIRST_CALL_TRANSACTION + 2: { // onUpdated
                    data.enforceInterface(DESCRIPTOR);
                    // Uses the same encoding as onFetched; only the transaction code, offset 2,
                    // tells an updated DK list apart from a fetched id list, since both are string
                    // lists.
                    List<String> dks = data.createStringArrayList();
                    onUpdated(dks);
                    reply.writeNoException();
                    return true;
                }
                case IBinder.FIRST_CALL_TRANSACTION + 3: { // onUpdateError
                    data.enforceInterface(DESCRIPTOR);
                    KPPException e = null;
                    if (data.readInt() != 0) {
                        e = KPPException.CREATOR.createFromParcel(data);
                    }
                    onUpdateError(e);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Other codes go to Binder, which covers framework codes and returns false for
                    // unknown ones.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Remote side: each method is a two-way transaction on the remote binder.
         */
        private static class Proxy implements DkListCallback {
            public IBinder remote;

            public Proxy(IBinder binder) {
                remote = binder;
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder, so passing this proxy in another binder call
                // forwards the original remote object.
                return remote;
            }

            @Override
            public void onFetched(List<String> dkIds) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringList(dkIds);
                    // This is a two-way call (flags 0): the caller's thread waits until the remote
                    // onFetched returns.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION, _data, _reply, 0);
                    // Rethrows locally any exception the remote stub reported in the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    // This sits in finally so both pooled parcels are recycled even if transact
                    // throws.
                    _data.recycle();
                }
            }

            @Override
            public void onFetchError(KPPException e) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The flag must come before the exception body, in the order onTransact reads
                    // them.
                    if (e != null) {
                        _data.writeInt(1);
                        e.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onUpdated(List<String> dks) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringList(dks);
                    // Offset 2 must match the onUpdated case in onTransact; a mismatch would hand
                    // the DK list to the wrong method.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onUpdateError(KPPException e) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (e != null) {
                        _data.writeInt(1);
                        e.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Offset 3 pairs with the onUpdateError case, keeping update failures separate
                    // from fetch failures at offset 1.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}

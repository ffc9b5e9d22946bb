/*
 * Carries the result of a car operation between processes over Android binder: the vehicle's reply
 * as a byte array, or a KPPException. Stub.asInterface hands back the implementation itself when
 * it lives in the caller's process. Otherwise it returns a Proxy that parcels each call, transacts
 * it to the remote binder and waits. On the far side, Stub.onTransact verifies the token, rebuilds
 * the arguments and calls the implementation. onDataReceived maps to FIRST_CALL_TRANSACTION and
 * onError to the code after it.
 */
package kpp.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

/**
 * Binder callback for a car operation: the vehicle's reply bytes, or the error.
 */
public interface CarOperationCallback extends IInterface {
    void onDataReceived(byte[] response) throws RemoteException;
    void onError(KPPException e) throws RemoteException;

    /**
     * Local side: an implementation extends this; onTransact unpacks each call and hands it on.
     */
    abstract class Stub extends Binder implements CarOperationCallback {
        /** Interface token; the Proxy writes it first in every request and onTransact checks it. */
        private static final String DESCRIPTOR = "com.fennetix.kppsdkv2.CarOperationCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when it lives in this process, and a
         * Proxy otherwise.
         */
        public static CarOperationCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Returns the object attached under DESCRIPTOR only for a binder in this process; for
            // a remote binder it yields null and a Proxy is built.
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof CarOperationCallback) {
                return (CarOperationCallback) iInterface;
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
                case IBinder.FIRST_CALL_TRANSACTION: { // onDataReceived
                    data.enforceInterface(DESCRIPTOR);
                    // Matches writeByteArray in the Proxy: a null array arrives as null and an
                    // empty one as a zero-length array, so the implementation must handle both.
                    byte[] response = data.createByteArray();
                    onDataReceived(response);
                    // Writes the no-exception marker that the Proxy's readException consumes
                    // before returning normally.
                    reply.writeNoException();
                    return true;
                }
                case IBinder.FIRST_CALL_TRANSACTION + 1: { // onError
                    data.enforceInterface(DESCRIPTOR);
                    KPPException e = null;
                    if (data.readInt() != 0) {
                        e = KPPException.CREATOR.createFromParcel(data);
                    }
                    onError(e);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Other codes, framework ones included, go to Binder, which returns false for
                    // codes it does not know.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Remote side: each method is a two-way transaction on the remote binder.
         */
        private static class Proxy implements CarOperationCallback {
            public IBinder remote;

            public Proxy(IBinder binder) {
                remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onDataReceived(byte[] response) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(response);
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION, _data, _reply, 0);
                    // Rethrows here any exception the remote stub wrote into the reply instead of
                    // the no-exception marker.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onError(KPPException e) throws RemoteException {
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
                    // Offset 1 must stay paired with the onError case in onTransact; changing one
                    // side alone would hand the parcel to the wrong decoder.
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

/*
 * Carries a login result across processes over Binder: Stub receives calls and hands them to an
 * implementation, and Proxy turns each method call into a transaction on a remote binder. The two
 * sides agree on the descriptor, on the codes FIRST_CALL_TRANSACTION for onSuccess and
 * FIRST_CALL_TRANSACTION + 1 for onFailure, and on the argument order, an int and then a string.
 * Both calls wait for a reply, so a failure thrown on the remote side comes back to the caller.
 */
package kpp.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback for a login: success, or an error code and description.
 */
public interface AuthCallback extends IInterface {
    void onSuccess() throws RemoteException;
    void onFailure(int errorCode, String errorDescription) throws RemoteException;

    /**
     * Local side: an implementation extends this; onTransact unpacks each call and hands it on.
     */
    abstract class Stub extends Binder implements AuthCallback {
        /** Interface token; the Proxy writes it first in every request and onTransact checks it. */
        private static final String DESCRIPTOR = "com.fennetix.kppsdkv2.AuthCallback";

        public Stub() {
            // Registering the descriptor lets queryLocalInterface find this object, so asInterface
            // within the same process skips the Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when it lives in this process, and a
         * Proxy otherwise.
         */
        public static AuthCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof AuthCallback) {
                return (AuthCallback) iInterface;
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
                // Answers a query for the interface descriptor with DESCRIPTOR.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case IBinder.FIRST_CALL_TRANSACTION: { // onSuccess
                    // Throws SecurityException if the request was not written with this
                    // descriptor's token.
                    data.enforceInterface(DESCRIPTOR);
                    onSuccess();
                    reply.writeNoException();
                    return true;
                }
                case IBinder.FIRST_CALL_TRANSACTION + 1: { // onFailure
                    data.enforceInterface(DESCRIPTOR);
                    // Read in the same order the Proxy writes them, an int and then a string; any
                    // other order would swap or garble the fields.
                    int errorCode = data.readInt();
                    String errorDescription = data.readString();
                    onFailure(errorCode, errorDescription);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Binder's default handles the system codes and returns false for any code it
                    // does not know.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Remote side: each method is a two-way transaction on the remote binder.
         */
        private static class Proxy implements AuthCallback {
            public IBinder remote;

            public Proxy(IBinder binder) {
                remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onSuccess() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes the call synchronous, so it blocks until the remote onTransact
                    // returns, and readException rethrows any exception the remote side wrote.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onFailure(int errorCode, String errorDescription) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(errorCode);
                    _data.writeString(errorDescription);
                    // The code must match the onFailure case in onTransact, and the write order
                    // must match its reads.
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

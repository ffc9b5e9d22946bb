/*
 * Carries four result calls over Binder: a string array, a single string and two
 * code-and-description pairs. The Stub decodes each incoming transaction by its code and calls the
 * matching abstract method. The Proxy encodes the same arguments in the same order and blocks
 * until the receiver replies, rethrowing any exception that reply reports. asInterface chooses
 * between the two: the local object within its own process, and a Proxy for any other binder.
 */
package kpp.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback for the app's answers: the root CA list or its error code, and the enrolled DKD
 * certificate or its error code.
 */
public interface RootCACallback2 extends IInterface {
    /**
     * When the call crosses processes, rootCas is a new array rebuilt from the parcel, or null if
     * a null array was sent.
     */
    void onRootCaList(String[] rootCas) throws RemoteException;
    /**
     * Same int-then-string layout as onResult; only the transaction code, +1 versus +3, tells the
     * two apart on the wire.
     */
    void onStatus(int errorCode, String errorDescription) throws RemoteException;
    void onWarning(String dkdCert) throws RemoteException;
    void onResult(int errorCode, String errorDescription) throws RemoteException;

    /**
     * Local side: an implementation extends this; onTransact unpacks each call and hands it on.
     */
    abstract class Stub extends Binder implements RootCACallback2 {
        /** Interface token; the Proxy writes it first in every request and onTransact checks it. */
        private static final String DESCRIPTOR = "com.fennetix.kppsdkv2.RootCACallback2";

        public Stub() {
            // Registers this object under DESCRIPTOR so asInterface can return it directly within
            // one process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when it lives in this process, and a
         * Proxy otherwise.
         */
        public static RootCACallback2 asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Within one process the caller's own array and strings reach the implementation,
            // since nothing is parceled.
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof RootCACallback2) {
                return (RootCACallback2) iInterface;
            }
            // Any other binder is wrapped unchecked; a wrong interface is caught only by the
            // receiver's enforceInterface.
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
                case IBinder.FIRST_CALL_TRANSACTION: { // onRootCaList
                    data.enforceInterface(DESCRIPTOR);
                    // Pairs with writeStringArray in the Proxy, which writes a count and then each
                    // element; a null array comes back as null.
                    String[] rootCas = data.createStringArray();
                    onRootCaList(rootCas);
                    reply.writeNoException();
                    return true;
                }
                case IBinder.FIRST_CALL_TRANSACTION + 1: { // onStatus
                    data.enforceInterface(DESCRIPTOR);
                    // errorCode is read before errorDescription, the order the Proxy writes them
                    // in.
                    int errorCode = data.readInt();
                    String errorDescription = data.readString();
                    onStatus(errorCode, errorDescription);
                    reply.writeNoException();
                    return true;
                }
                case IBinder.FIRST_CALL_TRANSACTION + 2: { // onWarning
                    data.enforceInterface(DESCRIPTOR);
                    // readString gives null when the sender passed a null certificate string.
                    String dkdCert = data.readString();
                    onWarning(dkdCert);
                    reply.writeNoException();
                    return true;
                }
                case IBinder.FIRST_CALL_TRANSACTION + 3: { // onResult
                    data.enforceInterface(DESCRIPTOR);
                    int errorCode = data.readInt();
                    String errorDescription = data.readString();
                    onResult(errorCode, errorDescription);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Codes not listed here fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Remote side: each method is a two-way transaction on the remote binder.
         */
        private static class Proxy implements RootCACallback2 {
            /**
             * The binder every transaction goes to; asBinder returns it.
             */
            public IBinder remote;

            public Proxy(IBinder binder) {
                remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onRootCaList(String[] rootCas) throws RemoteException {
                // Both parcels go back to the pool in the finally block, even when transact or
                // readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringArray(rootCas);
                    // Flags 0 make this a two-way call: it returns only after the receiver's
                    // onTransact has finished.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION, _data, _reply, 0);
                    // Rethrows an exception the receiver wrote into the reply; after
                    // writeNoException it returns quietly.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onStatus(int errorCode, String errorDescription) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(errorCode);
                    _data.writeString(errorDescription);
                    // The +1 must stay the onStatus case. Because onResult sends the identical
                    // int-then-string layout, a swapped code would still parse and would quietly
                    // reach the other method.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onWarning(String dkdCert) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(dkdCert);
                    // FIRST_CALL_TRANSACTION + 2 must match the onWarning case, which reads one
                    // string.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onResult(int errorCode, String errorDescription) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(errorCode);
                    _data.writeString(errorDescription);
                    // FIRST_CALL_TRANSACTION + 3 must match the onResult case in onTransact.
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

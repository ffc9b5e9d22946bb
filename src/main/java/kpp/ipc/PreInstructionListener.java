/*
 * Defines a Binder callback with four calls and the Stub and Proxy pair that carries them between
 * processes. A caller gets a PreInstructionListener from Stub.asInterface. When the binder is
 * remote, each Proxy method writes the interface token and its arguments into a Parcel, sends them
 * under a fixed transaction code and waits for the reply, then rethrows any exception that reply
 * reports. On the receiving side Stub.onTransact matches the code, checks the token, reads the
 * arguments in the order they were written and calls the method an implementation supplies. The
 * code numbers and the argument order belong to both halves and must change together.
 */
package kpp.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * Binder callback through which the app answers the pre-instruction service's requests: the
 * instruction list (vehicle id to instructions) or the upload result, or an error code and
 * description of either.
 */
public interface PreInstructionListener extends IInterface {
    /**
     * When the call crosses processes, the map that arrives is a HashMap rebuilt from the parcel.
     * Within one process it is the caller's own object.
     */
    void onListReceived(Map map) throws RemoteException;
    void onError(int errorCode, String errorDescription) throws RemoteException;
    /**
     * The transaction codes below are written out as literals, so reordering these declarations
     * does not change the wire numbering.
     */
    void onSyncSuccess(String message) throws RemoteException;
    void onSyncFailure(int errorCode, String errorDescription) throws RemoteException;

    /**
     * Local side: an implementation extends this; onTransact unpacks each call and hands it on.
     */
    abstract class Stub extends Binder implements PreInstructionListener {
        /** Interface token; the Proxy writes it first in every request and onTransact checks it. */
        private static final String DESCRIPTOR = "com.fennetix.kppsdkv2.PreInstructionListener";

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface on it returns
            // this object; that is what lets asInterface skip the Proxy within one process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when it lives in this process, and a
         * Proxy otherwise.
         */
        public static PreInstructionListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A binder that is a Stub in this process yields itself here, so its calls go straight
            // to the implementation with no parceling.
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof PreInstructionListener) {
                return (PreInstructionListener) iInterface;
            }
            // Any other binder is wrapped without checking its descriptor. A binder for a
            // different interface is only caught later, when the receiver's enforceInterface
            // rejects the token.
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            // A Stub is its own binder, whereas the Proxy returns the remote binder.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION:
                    // Answers the framework's descriptor query with the same token the Proxy
                    // writes.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case IBinder.FIRST_CALL_TRANSACTION: { // onListReceived
                    // Throws if the token the caller wrote differs from DESCRIPTOR, before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // The class loader lets map values of classes defined in this app be rebuilt.
                    // writeMap in the Proxy is the matching writer.
                    Map map = data.readHashMap(getClass().getClassLoader());
                    onListReceived(map);
                    // Reached only if the implementation returned normally. It writes the header
                    // that the Proxy's readException reads as no exception.
                    reply.writeNoException();
                    return true;
                }
                case IBinder.FIRST_CALL_TRANSACTION + 1: { // onError
                    data.enforceInterface(DESCRIPTOR);
                    // errorCode is read before errorDescription, the same order the Proxy's
                    // onError writes them in.
                    int errorCode = data.readInt();
                    String errorDescription = data.readString();
                    onError(errorCode, errorDescription);
                    reply.writeNoException();
                    return true;
                }
                case IBinder.FIRST_CALL_TRANSACTION + 2: { // onSyncSuccess
                    data.enforceInterface(DESCRIPTOR);
                    String message = data.readString();
                    onSyncSuccess(message);
                    reply.writeNoException();
                    return true;
                }
                case IBinder.FIRST_CALL_TRANSACTION + 3: { // onSyncFailure
                    data.enforceInterface(DESCRIPTOR);
                    int errorCode = data.readInt();
                    String errorDescription = data.readString();
                    onSyncFailure(errorCode, errorDescription);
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
        private static class Proxy implements PreInstructionListener {
            /**
             * The binder every transaction goes to; asBinder hands it back so the listener can
             * itself be written into another parcel.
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
            public void onListReceived(Map map) throws RemoteException {
                // Both parcels come from the platform pool and go back to it in the finally block,
                // even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token goes first because onTransact's enforceInterface reads it before
                    // the map.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeMap(map);
                    // Flags 0 make this a two-way call: transact blocks until the receiver's
                    // onTransact has returned and filled the reply.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION, _data, _reply, 0);
                    // Rethrows an exception the receiver wrote into the reply. After
                    // writeNoException it returns quietly.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onError(int errorCode, String errorDescription) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(errorCode);
                    _data.writeString(errorDescription);
                    // FIRST_CALL_TRANSACTION + 1 must stay equal to the onError case in
                    // onTransact; a different number would dispatch the arguments to another
                    // method.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onSyncSuccess(String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(message);
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onSyncFailure(int errorCode, String errorDescription) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(errorCode);
                    _data.writeString(errorDescription);
                    // onSyncFailure writes the same int-then-string layout as onError, so only the
                    // code, +3 versus +1, separates the two on the wire.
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

/*
 * Moves tag-and-message pairs from one process to another through seven methods, each with its own
 * transaction code and the same two-string payload. The stub here is LogServiceStub: its
 * asInterface returns the in-process implementation or wraps a remote binder in a Proxy. Its
 * onTransact checks the interface token, reads tag then message and calls the method the code
 * selects. Proxy does the reverse, writing the token, tag and message and sending a two-way
 * transaction. Because every payload has the same shape, only the transaction code tells the
 * methods apart, so the code-to-method mapping in onTransact and in Proxy must change together.
 */
package kpp.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder log sink: each call carries one log line, by level, to the side that owns the
 * LogInterface.
 */
public interface BleWakeCallback extends IInterface {
    /**
     * Uses code FIRST_CALL_TRANSACTION; the other six follow in declaration order, up to
     * FIRST_CALL_TRANSACTION + 6 for logAssertMessage.
     */
    void log(String tag, String message) throws RemoteException;
    void logVerboseMessage(String tag, String message) throws RemoteException;
    void logDebugMessage(String tag, String message) throws RemoteException;
    void logInfoMessage(String tag, String message) throws RemoteException;
    void logWarnMessage(String tag, String message) throws RemoteException;
    void logErrorMessage(String tag, String message) throws RemoteException;
    void logAssertMessage(String tag, String message) throws RemoteException;

    /**
     * Local side: an implementation extends this; onTransact unpacks each call and hands it on.
     */
    abstract class LogServiceStub extends Binder implements BleWakeCallback {
        /** Interface token; the Proxy writes it first in every request and onTransact checks it. */
        private static final String DESCRIPTOR = "com.fennetix.kppsdkv2.BleWakeCallback";

        public LogServiceStub() {
            // Attaching under DESCRIPTOR is what lets asInterface return this object itself to
            // same-process callers instead of wrapping it in a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when it lives in this process, and a
         * Proxy otherwise.
         */
        public static BleWakeCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // queryLocalInterface returns the interface attached in the constructor only when the
            // binder is a local stub; for a binder from another process it returns null, and a
            // Proxy is built.
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof BleWakeCallback) {
                return (BleWakeCallback) iInterface;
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
                    // Answers Binder's interface-descriptor query by writing DESCRIPTOR; no token
                    // is read or checked for it.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case IBinder.FIRST_CALL_TRANSACTION: { // log
                    // enforceInterface throws SecurityException when the request's token is not
                    // DESCRIPTOR, so a caller of another interface never reaches log.
                    data.enforceInterface(DESCRIPTOR);
                    // tag is read before message because the Proxy writes them in that order; a
                    // null written by the Proxy reads back as null.
                    String tag = data.readString();
                    String message = data.readString();
                    log(tag, message);
                    // The no-exception marker is what the Proxy's readException expects; if log
                    // throws, this line is skipped and the exception leaves onTransact instead.
                    reply.writeNoException();
                    return true;
                }
                // Same payload as log; only the code, one higher, routes it to logVerboseMessage.
                case IBinder.FIRST_CALL_TRANSACTION + 1: { // logVerboseMessage
                    data.enforceInterface(DESCRIPTOR);
                    String tag = data.readString();
                    String message = data.readString();
                    logVerboseMessage(tag, message);
                    reply.writeNoException();
                    return true;
                }
                case IBinder.FIRST_CALL_TRANSACTION + 2: { // logDebugMessage
                    data.enforceInterface(DESCRIPTOR);
                    String tag = data.readString();
                    String message = data.readString();
                    logDebugMessage(tag, message);
                    reply.writeNoException();
                    return true;
                }
                case IBinder.FIRST_CALL_TRANSACTION + 3: { // logInfoMessage
                    data.enforceInterface(DESCRIPTOR);
                    String tag = data.readString();
                    String message = data.readString();
                    logInfoMessage(tag, message);
                    reply.writeNoException();
                    return true;
                }
                case IBinder.FIRST_CALL_TRANSACTION + 4: { // logWarnMessage
                    data.enforceInterface(DESCRIPTOR);
                    String tag = data.readString();
                    String message = data.readString();
                    logWarnMessage(tag, message);
                    reply.writeNoException();
                    return true;
                }
                case IBinder.FIRST_CALL_TRANSACTION + 5: { // logErrorMessage
                    data.enforceInterface(DESCRIPTOR);
                    String tag = data.readString();
                    String message = data.readString();
                    logErrorMessage(tag, message);
                    reply.writeNoException();
                    return true;
                }
                case IBinder.FIRST_CALL_TRANSACTION + 6: { // logAssertMessage
                    data.enforceInterface(DESCRIPTOR);
                    String tag = data.readString();
                    String message = data.readString();
                    logAssertMessage(tag, message);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Codes beyond FIRST_CALL_TRANSACTION + 6 are left to Binder's default
                    // handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Remote side: each method is a two-way transaction on the remote binder.
         */
        private static class Proxy implements BleWakeCallback {
            /**
             * The binder that requests are sent to; asBinder returns it, so writing this Proxy
             * into another Parcel passes the original remote binder.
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
            public void log(String tag, String message) throws RemoteException {
                // These Parcels come from Parcel's pool and must be recycled, which the finally
                // block does even when transact throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(tag);
                    _data.writeString(message);
                    // Flags 0 make the call two-way: the thread blocks until the other side's
                    // onTransact finishes, so a slow log implementation delays the caller.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION, _data, _reply, 0);
                    // Rethrows an exception that the remote side reported in the reply; with a
                    // normal reply it only consumes the no-exception marker.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void logVerboseMessage(String tag, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(tag);
                    _data.writeString(message);
                    // Code FIRST_CALL_TRANSACTION + 1 must match the logVerboseMessage case in
                    // onTransact; swapping codes here would deliver messages to the wrong method
                    // with no error, since the payloads look the same.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void logDebugMessage(String tag, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(tag);
                    _data.writeString(message);
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void logInfoMessage(String tag, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(tag);
                    _data.writeString(message);
                    // For example, logInfoMessage sends code FIRST_CALL_TRANSACTION + 3, which is
                    // 4 because FIRST_CALL_TRANSACTION is 1, and the stub's + 3 case picks it up.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void logWarnMessage(String tag, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(tag);
                    _data.writeString(message);
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 4, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void logErrorMessage(String tag, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(tag);
                    _data.writeString(message);
                    // Code FIRST_CALL_TRANSACTION + 5 pairs with the logErrorMessage case, one
                    // below logAssertMessage.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 5, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void logAssertMessage(String tag, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(tag);
                    _data.writeString(message);
                    // This is the highest code in the interface; adding a method means taking
                    // FIRST_CALL_TRANSACTION + 7 on both sides.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 6, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}

/*
 * Carries four calls from a client to a pre-instruction service over Binder, using the same Stub
 * and Proxy scheme as PreInstructionListener. getInstructionList and uploadInstructionResponseList
 * send a PreInstructionListener along with their data. The Proxy writes the listener's binder, and
 * the Stub turns it back into a listener with PreInstructionListener.Stub.asInterface. Every
 * method returns void and the reply carries only the exception header, so any result can reach the
 * caller only through that listener. The two forward calls carry only a status. Transaction
 * numbers and argument order are shared between the Proxy and onTransact and must change together.
 */
package kpp.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of the app's pre-instruction service: fetch the instruction list, upload the
 * instruction responses (both answered through the PreInstructionListener), and the result of
 * forwarding the instructions.
 */
public interface PreInstructionService extends IInterface {
    /**
     * Returns once the service's method returns. The instruction list itself reaches the caller
     * only if the service calls the listener.
     */
    void getInstructionList(String vehicleId, PreInstructionListener callback) throws RemoteException;
    void uploadInstructionResponseList(String vehicleId, List<String> responseList, PreInstructionListener callback) throws RemoteException;
    void forwardInstructionSuccess() throws RemoteException;
    void forwardInstructionFailure(int errorCode, String errorDescription) throws RemoteException;

    /**
     * Local side: an implementation extends this; onTransact unpacks each call and hands it on.
     */
    abstract class PreInstructionServiceStub extends Binder implements PreInstructionService {
        /** Interface token; the Proxy writes it first in every request and onTransact checks it. */
        private static final String DESCRIPTOR = "com.fennetix.kppsdkv2.PreInstructionService";

        public PreInstructionServiceStub() {
            // Registers this object under DESCRIPTOR so that asInterface on it, within one
            // process, returns this object rather than a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when it lives in this process, and a
         * Proxy otherwise.
         */
        public static PreInstructionService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Within one process the callback object is passed to the service as is, with no
            // parceling.
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof PreInstructionService) {
                return (PreInstructionService) iInterface;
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
                case IBinder.FIRST_CALL_TRANSACTION: { // getInstructionList
                    // Throws if the caller's token differs from DESCRIPTOR, before vehicleId is
                    // read.
                    data.enforceInterface(DESCRIPTOR);
                    String vehicleId = data.readString();
                    // A null callback arrives as a null binder, and asInterface turns that back
                    // into null, so the service method must allow a null listener. A listener from
                    // another process becomes a PreInstructionListener Proxy.
                    PreInstructionListener callback = PreInstructionListener.Stub.asInterface(data.readStrongBinder());
                    getInstructionList(vehicleId, callback);
                    reply.writeNoException();
                    return true;
                }
                case IBinder.FIRST_CALL_TRANSACTION + 1: { // uploadInstructionResponseList
                    data.enforceInterface(DESCRIPTOR);
                    String vehicleId = data.readString();
                    // Pairs with writeStringList in the Proxy and builds a new ArrayList of the
                    // strings, or null when a null list was sent.
                    List<String> responseList = data.createStringArrayList();
                    // Read after the list because the Proxy writes the binder last.
                    PreInstructionListener callback = PreInstructionListener.Stub.asInterface(data.readStrongBinder());
                    uploadInstructionResponseList(vehicleId, responseList, callback);
                    reply.writeNoException();
                    return true;
                }
                case IBinder.FIRST_CALL_TRANSACTION + 2: { // forwardInstructionSuccess
                    data.enforceInterface(DESCRIPTOR);
                    // Only the token is checked here, because the Proxy sends no arguments for
                    // this call.
                    forwardInstructionSuccess();
                    reply.writeNoException();
                    return true;
                }
                case IBinder.FIRST_CALL_TRANSACTION + 3: { // forwardInstructionFailure
                    data.enforceInterface(DESCRIPTOR);
                    // errorCode is read before errorDescription, the order
                    // forwardInstructionFailure in the Proxy writes them in.
                    int errorCode = data.readInt();
                    String errorDescription = data.readString();
                    forwardInstructionFailure(errorCode, errorDescription);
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
        private static class Proxy implements PreInstructionService {
            /**
             * The service binder every call is sent to.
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
            public void getInstructionList(String vehicleId, PreInstructionListener callback) throws RemoteException {
                // Both parcels come from the platform pool and go back to it in the finally block,
                // even when transact throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(vehicleId);
                    // A null callback is sent as a null binder instead of failing on asBinder; the
                    // Stub turns it back into null.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flags 0 make this a two-way call that blocks until the service's onTransact
                    // has returned.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION, _data, _reply, 0);
                    // Rethrows an exception the service wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void uploadInstructionResponseList(String vehicleId, List<String> responseList, PreInstructionListener callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(vehicleId);
                    // Writes the count and then each string. vehicleId, then the list, then the
                    // binder is exactly the order onTransact reads.
                    _data.writeStringList(responseList);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void forwardInstructionSuccess() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the interface token is sent for this call.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void forwardInstructionFailure(int errorCode, String errorDescription) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(errorCode);
                    _data.writeString(errorDescription);
                    // FIRST_CALL_TRANSACTION + 3 must match the forwardInstructionFailure case in
                    // onTransact.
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

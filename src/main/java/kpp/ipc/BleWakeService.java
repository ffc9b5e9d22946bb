/*
 * Defines a Binder service with eight calls. One registers a BleWakeCallback; others pass a user
 * id and mobile string, two string arrays and a single device string, clear the targets, stop, and
 * start, which returns an int. Stub.asInterface gives callers either the in-process implementation
 * or a Proxy. Proxy methods write the interface token and arguments and send a two-way
 * transaction. Stub.onTransact checks the token, reads the arguments in the same order and calls
 * the method selected by the code, FIRST_CALL_TRANSACTION through FIRST_CALL_TRANSACTION + 7 in
 * declaration order.
 */
package kpp.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the BLE wake-up service: the log sink, the logged-in user, the vehicles to
 * wake up for, and starting and stopping the background scan.
 */
public interface BleWakeService extends IInterface {
    /**
     * Passed as a binder, not as data, so the receiver can call back into the caller's
     * BleWakeCallback; null is allowed and arrives as null.
     */
    void setCallback(BleWakeCallback callback) throws RemoteException;
    void setUser(String userId, String mobile) throws RemoteException;
    /**
     * A null array survives the trip as null, and an empty array as an empty array, because the
     * array form records the length before the elements.
     */
    void setVehicleIds(String[] vehicleIds) throws RemoteException;
    void setTargetIds(String[] ids) throws RemoteException;
    void removeDevice(String device) throws RemoteException;
    void clearTargetIds() throws RemoteException;
    void stopWakeUp() throws RemoteException;
    /**
     * The only call with a result; the int is carried back in the reply after the no-exception
     * marker.
     */
    int startWakeUp() throws RemoteException;

    /**
     * Local side: an implementation extends this; onTransact unpacks each call and hands it on.
     */
    abstract class Stub extends Binder implements BleWakeService {
        /** Interface token; the Proxy writes it first in every request and onTransact checks it. */
        private static final String DESCRIPTOR = "com.fennetix.kppsdkv2.BleWakeService";

        public Stub() {
            // Attaching under DESCRIPTOR lets asInterface hand this object directly to
            // same-process callers, so their calls skip Parcel marshalling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when it lives in this process, and a
         * Proxy otherwise.
         */
        public static BleWakeService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof BleWakeService) {
                return (BleWakeService) iInterface;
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
                case IBinder.FIRST_CALL_TRANSACTION: { // setCallback
                    data.enforceInterface(DESCRIPTOR);
                    // readStrongBinder returns the binder the Proxy wrote. asInterface turns it
                    // into the caller's own LogServiceStub when local, a Proxy when remote, or
                    // null when the Proxy sent null.
                    BleWakeCallback callback = BleWakeCallback.LogServiceStub.asInterface(data.readStrongBinder());
                    setCallback(callback);
                    reply.writeNoException();
                    return true;
                }
                case IBinder.FIRST_CALL_TRANSACTION + 1: { // setUser
                    data.enforceInterface(DESCRIPTOR);
                    // userId is read before mobile, the order setUser writes them; swapping either
                    // side would silently exchange the two values, since both are strings.
                    String userId = data.readString();
                    String mobile = data.readString();
                    setUser(userId, mobile);
                    reply.writeNoException();
                    return true;
                }
                case IBinder.FIRST_CALL_TRANSACTION + 2: { // setVehicleIds
                    data.enforceInterface(DESCRIPTOR);
                    // createStringArray allocates a new array from the length and elements in the
                    // Parcel, and returns null for a null array written by the Proxy.
                    String[] vehicleIds = data.createStringArray();
                    setVehicleIds(vehicleIds);
                    reply.writeNoException();
                    return true;
                }
                case IBinder.FIRST_CALL_TRANSACTION + 3: { // setTargetIds
                    data.enforceInterface(DESCRIPTOR);
                    String[] ids = data.createStringArray();
                    setTargetIds(ids);
                    reply.writeNoException();
                    return true;
                }
                case IBinder.FIRST_CALL_TRANSACTION + 4: { // removeDevice
                    data.enforceInterface(DESCRIPTOR);
                    // For example, removeDevice(null) writes a null string, so device reads back
                    // as null before removeDevice is called.
                    String device = data.readString();
                    removeDevice(device);
                    reply.writeNoException();
                    return true;
                }
                case IBinder.FIRST_CALL_TRANSACTION + 5: { // clearTargetIds
                    data.enforceInterface(DESCRIPTOR);
                    // No payload follows the token, so nothing is read before the call.
                    clearTargetIds();
                    reply.writeNoException();
                    return true;
                }
                case IBinder.FIRST_CALL_TRANSACTION + 6: { // stopWakeUp
                    data.enforceInterface(DESCRIPTOR);
                    stopWakeUp();
                    reply.writeNoException();
                    return true;
                }
                case IBinder.FIRST_CALL_TRANSACTION + 7: { // startWakeUp
                    data.enforceInterface(DESCRIPTOR);
                    // If startWakeUp throws, neither the marker nor the result is written;
                    // otherwise the marker must come before the int, because the Proxy calls
                    // readException before readInt.
                    int result = startWakeUp();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                default:
                    // Codes beyond FIRST_CALL_TRANSACTION + 7 fall to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Remote side: each method is a two-way transaction on the remote binder.
         */
        private static class Proxy implements BleWakeService {
            /**
             * The binder every transaction is sent to; it is also what asBinder hands out.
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
            public void setCallback(BleWakeCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the binder behind the callback: a local LogServiceStub sends itself,
                    // and a Proxy sends the remote binder it wraps, so the service receives the
                    // underlying binder or null.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flags 0: the caller waits for the service's onTransact to finish before this
                    // call returns.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setUser(String userId, String mobile) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(userId);
                    _data.writeString(mobile);
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setVehicleIds(String[] vehicleIds) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeStringArray writes the length first, -1 for null, then each element;
                    // createStringArray on the other side relies on that layout.
                    _data.writeStringArray(vehicleIds);
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setTargetIds(String[] ids) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same wire form as setVehicleIds; only code FIRST_CALL_TRANSACTION + 3 marks
                    // this as setTargetIds, so the two codes must not be swapped.
                    _data.writeStringArray(ids);
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void removeDevice(String device) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(device);
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 4, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void clearTargetIds() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 5, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stopWakeUp() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // For example, stopWakeUp is code FIRST_CALL_TRANSACTION + 6, which is 7
                    // because FIRST_CALL_TRANSACTION is 1.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 6, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int startWakeUp() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 7, _data, _reply, 0);
                    _reply.readException();
                    // Read inside try so the value is taken before finally recycles _reply;
                    // startWakeUp is code FIRST_CALL_TRANSACTION + 7, which is 8.
                    return _reply.readInt();
                } finally {
                    // Both Parcels are recycled on every path, including when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}

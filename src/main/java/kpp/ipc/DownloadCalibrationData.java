package kpp.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the app's calibration-data download. The service registers the receiver to
 * which the app delivers each downloaded data set (id and bytes).
 */
public interface DownloadCalibrationData extends IInterface {
    /**
     * Transaction FIRST_CALL_TRANSACTION. The receiver travels as a binder, so it stays callable
     * after this call returns for as long as a reference is kept.
     */
    void registerCallback(DataReceiver source) throws RemoteException;

    /**
     * Local side: an implementation extends this; onTransact unpacks each call and hands it on.
     */
    abstract class Stub extends Binder implements DownloadCalibrationData {
        /** Interface token; the Proxy writes it first in every request and onTransact checks it. */
        private static final String DESCRIPTOR = "com.fennetix.kppsdkv2.DownloadCalibrationData";

        public Stub() {
            // Registers this object under DESCRIPTOR, so a same-process asInterface returns it.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when it lives in this process, and a
         * Proxy otherwise.
         */
        public static DownloadCalibrationData asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof DownloadCalibrationData) {
                return (DownloadCalibrationData) iInterface;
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
                case IBinder.FIRST_CALL_TRANSACTION: { // registerCallback
                    // Throws SecurityException unless the request's token is this DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    DataReceiver source = DataReceiver.Stub.asInterface(data.readStrongBinder());
                    registerCallback(source);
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
        private static class Proxy implements DownloadCalibrationData {
            public IBinder remote;

            public Proxy(IBinder binder) {
                remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void registerCallback(DataReceiver source) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null source is written as a null binder.
                    _data.writeStrongBinder(source != null ? source.asBinder() : null);
                    // Flags 0 make this two-way, so the caller blocks until registerCallback has
                    // run remotely.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Runs in finally, so both Parcels are returned even if transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}

/*
 * Binder interface for reporting a single boolean initialization result across processes, built
 * the same way as the authenticator callback. Proxy encodes the boolean as an int and sends
 * transaction 1, and Stub decodes it and calls onInitResult. asInterface returns the local object
 * for an in-process binder and a Proxy otherwise.
 */
package app.remote.auth;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteInitCallback extends IInterface {
    abstract class Stub extends Binder implements RemoteInitCallback {

        public Stub() {
            this.attachInterface(this, "com.fennetix.uauth.RemoteInitCallback");
        }

        public static RemoteInitCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.fennetix.uauth.RemoteInitCallback");
                return (iin != null && iin instanceof RemoteInitCallback) ? (RemoteInitCallback) iin : new Proxy(obj);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                default:
                    return super.onTransact(code, data, reply, flags);
                case 1:
                    data.enforceInterface("com.fennetix.uauth.RemoteInitCallback");
                    // Any nonzero int is read as true, so only 0 means false. For example, 1 gives
                    // true and 0 gives false.
                    this.onInitResult(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case 1598968902:
                    reply.writeString("com.fennetix.uauth.RemoteInitCallback");
                    return true;
            }
        }

        private static class Proxy implements RemoteInitCallback {

            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onInitResult(boolean result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.fennetix.uauth.RemoteInitCallback");
                    // The boolean is written as the int 1 or 0, matching the read in onTransact.
                    _data.writeInt(result ? 1 : 0);
                    // Blocks until the receiving Stub has handled code 1.
                    this.remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Recycled in finally, so the pooled parcels are released even if transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    void onInitResult(boolean initSuccess) throws RemoteException;
}

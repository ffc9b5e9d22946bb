/*
 * Binder interface that carries an onComplete(code, parameters, message) result across processes.
 * Stub is the receiving side: it unpacks transaction 1 and calls onComplete. Proxy is the sending
 * side: it packs the same three values into a Parcel and transacts with the remote binder.
 * asInterface picks between them, returning the local object when the binder lives in this
 * process.
 */
package app.remote.auth;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteAuthenticatorCallback extends IInterface {
    abstract class Stub extends Binder implements RemoteAuthenticatorCallback {

        public Stub() {
            this.attachInterface(this, "com.fennetix.uauth.RemoteAuthenticatorCallback");
        }

        public static RemoteAuthenticatorCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                // queryLocalInterface yields the object only for a binder in this process; any
                // other binder is wrapped in a Proxy.
                IInterface iin = obj.queryLocalInterface("com.fennetix.uauth.RemoteAuthenticatorCallback");
                return (iin != null && iin instanceof RemoteAuthenticatorCallback) ? (RemoteAuthenticatorCallback) iin :
                        new Proxy(obj);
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
                    // Rejects a transaction whose interface token does not match the descriptor
                    // that Proxy writes.
                    data.enforceInterface("com.fennetix.uauth.RemoteAuthenticatorCallback");
                    // Reads in the order Proxy writes them: the int code, then parameters, then
                    // message. Changing the order on either side breaks the other.
                    this.onComplete(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                // Answers this code by writing the descriptor string to the reply, without reading
                // any data.
                case 1598968902:
                    reply.writeString("com.fennetix.uauth.RemoteAuthenticatorCallback");
                    return true;
            }
        }

        private static class Proxy implements RemoteAuthenticatorCallback {

            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onComplete(int code, String parameters, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.fennetix.uauth.RemoteAuthenticatorCallback");
                    _data.writeInt(code);
                    _data.writeString(parameters);
                    _data.writeString(message);
                    // Flags 0 make this a blocking call, handled by case 1 in Stub.onTransact.
                    this.remote.transact(1, _data, _reply, 0);
                    // Rethrows any exception that the receiving side wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    void onComplete(int code, String parameters, String message) throws RemoteException;
}

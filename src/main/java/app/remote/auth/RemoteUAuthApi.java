/*
 * Defines a Binder IPC contract for credential setup, binding, authentication, password change and
 * unbinding, with both ends of the wire in one place. A caller gets a RemoteUAuthApiProxy from
 * asInterface, which writes the interface token and the arguments into a Parcel and makes a
 * blocking transact call. On the receiving side, RemoteUAuthApiStub.onTransact checks the token,
 * reads the arguments in the same order, calls the subclass's method and writes the reply. Both
 * ends share DESCRIPTOR and the TRANSACTION_ codes, so any change to argument order or numbering
 * must be made on both sides.
 */
package app.remote.auth;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.fennetix.uauth.RemoteAuthenticatorType;

/**
 * Binder interface of the remote UAuth API.
 */
public interface RemoteUAuthApi extends IInterface {

    /**
     * The proxy call returns once the implementation's init returns, and the outcome is reported
     * separately through callback, possibly later. allowedScenes may be null, because Parcel int
     * arrays carry a null marker.
     */
    void init(String reference, int[] allowedScenes, RemoteInitCallback callback) throws RemoteException;
    void changeReference(String reference, int[] allowedScenes, RemoteInitCallback callback) throws RemoteException;


    /**
     * authType crosses the wire as a nullable parcelable preceded by a presence flag. The outcome
     * is reported to callback, not returned.
     */
    void bindCredential(String username, String password, int userId, RemoteAuthenticatorType authType, RemoteAuthenticatorCallback callback) throws RemoteException;
    void authenticate(String encryptedPayload, int userId, RemoteAuthenticatorType authType, RemoteAuthenticatorCallback callback) throws RemoteException;

    /**
     * Unlike the callback methods, this one answers synchronously: the boolean travels back in the
     * reply as an int.
     */
    boolean isCredentialBound(RemoteAuthenticatorType authenticatorType, int targetUser) throws RemoteException;


    void changePassword(int userId, RemoteAuthenticatorCallback callback) throws RemoteException;

    /**
     * Answered in the reply like isCredentialBound, with the same flag-prefixed authType encoding.
     */
    boolean removeCredentialBinding(RemoteAuthenticatorType authType, int targetUserId) throws RemoteException;

    /**
     * This is the receiving side: a concrete subclass supplies the seven methods, and onTransact
     * turns each incoming transaction into one of those calls. Because an instance is itself a
     * Binder, it can be handed to another process, which reaches it through a proxy.
     */
    abstract class RemoteUAuthApiStub extends Binder implements RemoteUAuthApi {

        /**
         * Written first into every request and checked by enforceInterface before any argument is
         * read. A mismatch makes enforceInterface throw SecurityException, so client and service
         * must agree on this exact string.
         */
        private static final String DESCRIPTOR = "com.fennetix.uauth.RemoteUAuthApi";

        public RemoteUAuthApiStub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface finds it.
            // In-process callers then get the object itself from asInterface instead of a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into a RemoteUAuthApi interface,
         * generating a proxy if needed.
         */
        public static RemoteUAuthApi asInterface(IBinder obj) {
            // A null binder yields null rather than a proxy, so callers must be ready for a null
            // API.
            if ((obj == null)) {
                return null;
            }
            // In the same-process case the binder is a stub that attached itself, so calls skip
            // parceling and run directly.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof RemoteUAuthApi))) {
                return ((RemoteUAuthApi) iin);
            }
            // In the cross-process case, or for a binder with no matching local interface, every
            // call is serialized through the proxy.
            return new RemoteUAuthApi.RemoteUAuthApiStub.RemoteUAuthApiProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder, so it returns itself; the proxy returns the remote
            // binder instead.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Dispatches on the code the proxy passed to transact. Each case mirrors one proxy
            // method and must read fields in exactly the order that method wrote them, because
            // Parcel has no field names.
            switch (code) {
                // Descriptor query used by Binder's getInterfaceDescriptor. It carries no token,
                // so enforceInterface is not called here.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_init: {
                    // Consumes and verifies the token the proxy wrote first. It must come before
                    // the argument reads so that the read position lines up with the first
                    // argument.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    int[] _arg1;
                    // createIntArray returns null when the proxy wrote a null array, so the
                    // implementation can receive a null allowedScenes.
                    _arg1 = data.createIntArray();
                    RemoteInitCallback _arg2;
                    // A null callback binder becomes a null callback. Otherwise this yields the
                    // caller's callback object, or a proxy to it when it lives in another process.
                    _arg2 = RemoteInitCallback.Stub.asInterface(data.readStrongBinder());
                    // The method runs on the binder thread that received the transaction, and the
                    // caller's transact stays blocked until it returns.
                    this.init(_arg0, _arg1, _arg2);
                    // Marks success so that the proxy's readException returns normally; init has
                    // no return value to write.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_changeReference: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    int[] _arg1;
                    _arg1 = data.createIntArray();
                    RemoteInitCallback _arg2;
                    _arg2 = RemoteInitCallback.Stub.asInterface(data.readStrongBinder());
                    this.changeReference(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_bindCredential: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    int _arg2;
                    _arg2 = data.readInt();
                    RemoteAuthenticatorType _arg3;
                    // Presence flag written by the proxy: 0 means the argument was null and
                    // nothing follows. Any other value means a RemoteAuthenticatorType body
                    // follows, which is read through its CREATOR.
                    if ((0 != data.readInt())) {
                        _arg3 = com.fennetix.uauth.RemoteAuthenticatorType.CREATOR.createFromParcel(data);
                    } else {
                        _arg3 = null;
                    }
                    RemoteAuthenticatorCallback _arg4;
                    _arg4 = RemoteAuthenticatorCallback.Stub.asInterface(data.readStrongBinder());
                    this.bindCredential(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_authenticate: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    RemoteAuthenticatorType _arg2;
                    if ((0 != data.readInt())) {
                        _arg2 = com.fennetix.uauth.RemoteAuthenticatorType.CREATOR.createFromParcel(data);
                    } else {
                        _arg2 = null;
                    }
                    RemoteAuthenticatorCallback _arg3;
                    _arg3 = RemoteAuthenticatorCallback.Stub.asInterface(data.readStrongBinder());
                    this.authenticate(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isCredentialBound: {
                    data.enforceInterface(DESCRIPTOR);
                    RemoteAuthenticatorType _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = com.fennetix.uauth.RemoteAuthenticatorType.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    int _arg1;
                    _arg1 = data.readInt();
                    // The answer is written after the no-exception marker as 1 for true and 0 for
                    // false; the proxy treats any nonzero int as true.
                    boolean _result = this.isCredentialBound(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_changePassword: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads userId before the callback binder, matching the write order in the
                    // proxy's changePassword.
                    int userId = data.readInt();
                    RemoteAuthenticatorCallback callback =
                            RemoteAuthenticatorCallback.Stub.asInterface(data.readStrongBinder());
                    this.changePassword(userId, callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeCredentialBinding: {
                    data.enforceInterface(DESCRIPTOR);
                    RemoteAuthenticatorType authType;
                    // Uses the same null-flag scheme as isCredentialBound, followed by the user
                    // id.
                    if ((0 != data.readInt())) {
                        authType = RemoteAuthenticatorType.CREATOR.createFromParcel(data);
                    } else {
                        authType = null;
                    }
                    int userId = data.readInt();
                    boolean removed = this.removeCredentialBinding(authType, userId);
                    reply.writeNoException();
                    reply.writeInt(removed ? 1 : 0);
                    return true;
                }
                default: {
                    // Codes not handled above go to Binder.onTransact, which covers the
                    // framework's own transactions and returns false for unknown codes.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * This is the client side. Each method packs its arguments into a pooled Parcel in the
         * order the stub reads them and makes a blocking transact with the method's code. It then
         * checks the reply for a thrown exception before reading any result.
         */
        private static class RemoteUAuthApiProxy implements RemoteUAuthApi {
            /**
             * Binder of the remote stub. Every transaction goes through it, and asBinder hands it
             * out unchanged.
             */
            public IBinder remote;

            public RemoteUAuthApiProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }


            @Override
            public void init(String reference, int[] allowedScenes, RemoteInitCallback callback)
                    throws RemoteException {
                // Both parcels come from the framework pool, and the finally block returns them
                // even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // Must come first, because the stub's enforceInterface reads and checks it
                    // before any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(reference);
                    _data.writeIntArray(allowedScenes);
                    // The callback is sent as its binder so the service can call back into this
                    // process; a null callback is sent as a null binder.
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    // Flags 0 makes a two-way call: the thread blocks until the service's
                    // onTransact finishes. A dead service process surfaces here as a
                    // RemoteException.
                    remote.transact(RemoteUAuthApiStub.TRANSACTION_init, _data, _reply, 0);
                    // Rethrows an exception the service side recorded in the reply; after
                    // writeNoException it returns quietly.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void changeReference(String reference, int[] allowedScenes, RemoteInitCallback callback)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(reference);
                    _data.writeIntArray(allowedScenes);
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    remote.transact(RemoteUAuthApiStub.TRANSACTION_changeReference, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }


            @Override
            public void bindCredential(String username, String password, int userId, RemoteAuthenticatorType authType, RemoteAuthenticatorCallback callback)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(username);
                    _data.writeString(password);
                    _data.writeInt(userId);
                    // authType is nullable: a flag of 1 comes before its fields, and a lone 0
                    // stands for null. The stub reads the flag the same way.
                    if ((authType != null)) {
                        _data.writeInt(1);
                        authType.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    // This code selects the stub case that reads username, password, userId, flag,
                    // type body and callback, in that order.
                    remote.transact(RemoteUAuthApiStub.TRANSACTION_bindCredential, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void authenticate(String encryptedPayload, int userId, RemoteAuthenticatorType authType, RemoteAuthenticatorCallback callback)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(encryptedPayload);
                    _data.writeInt(userId);
                    if ((authType != null)) {
                        _data.writeInt(1);
                        authType.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    remote.transact(RemoteUAuthApiStub.TRANSACTION_authenticate, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isCredentialBound(RemoteAuthenticatorType authenticatorType, int targetUser)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                // Assigned inside try so that the parcels are recycled before the value is
                // returned.
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((authenticatorType != null)) {
                        _data.writeInt(1);
                        authenticatorType.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(targetUser);
                    remote.transact(RemoteUAuthApiStub.TRANSACTION_isCredentialBound, _data, _reply, 0);
                    _reply.readException();
                    // readException must come first, because the boolean sits after the exception
                    // marker in the reply.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void changePassword(int userId, RemoteAuthenticatorCallback callback)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // userId goes before the callback binder, the order in which the stub's
                    // changePassword case reads them.
                    _data.writeInt(userId);
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    remote.transact(RemoteUAuthApiStub.TRANSACTION_changePassword, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean removeCredentialBinding(RemoteAuthenticatorType authType, int targetUserId)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((authType != null)) {
                        _data.writeInt(1);
                        authType.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(targetUserId);
                    remote.transact(RemoteUAuthApiStub.TRANSACTION_removeCredentialBinding, _data, _reply, 0);
                    _reply.readException();
                    // Same decoding as isCredentialBound: a nonzero int after the exception marker
                    // means the binding was removed.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

        }

        /**
         * Codes are consecutive from IBinder.FIRST_CALL_TRANSACTION, which is 1, so init is 1 and
         * removeCredentialBinding is 7. Proxy and stub share these constants, and inserting or
         * reordering a method changes which case the other end runs.
         */
        static final int TRANSACTION_init = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_changeReference = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_bindCredential = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_authenticate = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_isCredentialBound = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_changePassword = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_removeCredentialBinding = (IBinder.FIRST_CALL_TRANSACTION + 6);

    }

}

/*
 * Defines a Binder IPC interface with one call that delivers an id string and a byte array across
 * processes. Stub is the receiving side: it decodes incoming transactions and calls onReceiveData.
 * Proxy is the sending side and writes the same fields into a Parcel. asInterface chooses between
 * a local object and a Proxy.
 */
package kpp.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface DataReceiver
  extends IInterface
{
  public abstract void onReceiveData(String id, byte[] bytes)
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements DataReceiver
  {
    public Stub()
    {
      attachInterface(this, "com.fennetix.kppsdkv2.ReceiveDataInterface");
    }
    
    /**
     * Returns null for a null binder. A binder in this process that implements DataReceiver is
     * returned directly, which skips parcel marshalling; otherwise calls go through a new Proxy.
     */
    public static DataReceiver asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface("com.fennetix.kppsdkv2.ReceiveDataInterface");
      if ((localInterface != null) && ((localInterface instanceof DataReceiver))) {
        return (DataReceiver)localInterface;
      }
      return new Proxy(binder);
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    /**
     * INTERFACE_TRANSACTION answers with the descriptor. The first call transaction checks the
     * token, reads the id and then the bytes in the order Proxy writes them, and writes an empty
     * exception header on success. Other codes fall through to Binder's default handling.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      String str = "com.fennetix.kppsdkv2.ReceiveDataInterface";
      switch (code)
      {
      default: 
        return super.onTransact(code, data, reply, flags);
      case IBinder.INTERFACE_TRANSACTION: 
        reply.writeString(str);
        return true;
      case IBinder.FIRST_CALL_TRANSACTION: 
        data.enforceInterface(str);
        String id = data.readString();
        byte[] bytes = data.createByteArray();
        onReceiveData(id, bytes);
        reply.writeNoException();
        return true;
      }
    }
    
    private static class Proxy
      implements DataReceiver
    {
      public IBinder remote;
      
      public Proxy(IBinder binder)
      {
        remote = binder;
      }
      
      public IBinder asBinder()
      {
        return remote;
      }
      
      public void onReceiveData(String id, byte[] bytes)
        throws RemoteException
      {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          request.writeInterfaceToken("com.fennetix.kppsdkv2.ReceiveDataInterface");
          request.writeString(id);
          request.writeByteArray(bytes);
          // Flags 0 makes this a blocking two-way call; readException rethrows a failure reported
          // by the remote side.
          remote.transact(IBinder.FIRST_CALL_TRANSACTION, request, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          // Both parcels are recycled in finally, so the pooled objects go back even when transact
          // or readException throws.
          reply.recycle();
          request.recycle();
        }
      }
    }
  }
}

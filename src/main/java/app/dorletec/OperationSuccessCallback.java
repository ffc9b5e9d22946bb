/*
 * Mapper for a finished operation: it clears the secure session's has-operation flag, then passes
 * the vehicle's response bytes to the owner's listener.
 */
package app.dorletec;

import kpp.callback.Mapper;

public class OperationSuccessCallback implements Mapper {
  public final OpSuccessHandler owner;

  public OperationSuccessCallback(OpSuccessHandler handler)
  {
    owner = handler;
  }

  @Override
  public Object onSuccess(Object data)
    throws Exception
  {
    byte[] vehicleResponse = (byte[])data;
    owner.session.secureSession.setHasOperation(false);
    owner.listener.onDataReceived(vehicleResponse);
    return null;
  }
}

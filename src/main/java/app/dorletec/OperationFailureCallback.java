/*
 * Recoverer for a vehicle operation: it first clears the secure session's has-operation flag and
 * then reports the error to the owner's listener.
 */
package app.dorletec;

import kpp.callback.Recoverer;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

public class OperationFailureCallback implements Recoverer {
  public final OpSuccessHandler owner;

  public OperationFailureCallback(OpSuccessHandler handler)
  {
    owner = handler;
  }

  @Override
  public Object onFailure(Exception e)
    throws Exception
  {
    owner.session.secureSession.setHasOperation(false);
    if ((e instanceof KPPException))
    {
      owner.listener.onError((KPPException)e);
    } else {
      // Any error that is not a KPPException reaches the listener as code 9002003, and its message
      // is logged only while the logger is enabled.
      owner.listener.onError(new KPPException(9002003, "Operate failed"));
      SwitchableLogger logger = owner.session.kppService.logger;
      String tag = "DorleTecManager";
      String message = e.getMessage();
      if (logger.enabled) {
        logger.delegate.logErrorMessage(tag, message);
      }
    }

    return null;
  }
}

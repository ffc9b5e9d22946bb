/*
 * Resolver whose start reports failure after a delay: it posts a runnable on the owner's handler
 * that, 5000 ms later, fails the callback with code 513 and the stored error's message.
 */
package app.dorletec;

import kpp.callback.ResultCallback;
import kpp.callback.Resolver;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

public class DelayedFailureTask implements Resolver<Void> {
  public final KPPException error;
  public final DorleTecManager owner;

  public DelayedFailureTask(DorleTecManager manager, KPPException e)
  {
    owner = manager;
    error = e;
  }

  @Override
  public void start(ResultCallback<Void> callback)
    throws Exception
  {
    Runnable retry = new Runnable() {
      @Override
      public void run() {
        callback.onFailure(new KPPException(513, error.getMessage()));
      }
    };
    owner.handler.postDelayed(retry, 5000L);
  }
}

/*
 * Resolver that, when started, passes the stored exception straight to the callback's onFailure
 * with no delay.
 */
package app.dorletec;

import kpp.callback.ResultCallback;
import kpp.callback.Resolver;

public class FailureNotifyTask implements Resolver<Void> {
  public final Exception error;

  public FailureNotifyTask(DorleTecManager manager, Exception e)
  {
    error = e;
  }

  @Override
  public void start(ResultCallback<Void> callback)
    throws Exception
  {
    callback.onFailure(error);
  }
}

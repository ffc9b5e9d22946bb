/*
 * Resolver that completes its callback at once with a null success value when started.
 */
package app.dorletec;

import kpp.callback.ResultCallback;
import kpp.callback.Resolver;

public class ImmediateSuccessTask implements Resolver<Void> {

  public ImmediateSuccessTask(DorleTecManager manager)
  {
  }

  @Override
  public void start(ResultCallback<Void> callback)
    throws Exception
  {
    callback.onSuccess(null);
  }
}

package app.dorletec;

/**
 * Timeout hook: rejects whatever promise the latest request timer holds as pending.
 */
public class ForwardRunnable implements Runnable {
  public final DorleTecManager owner;

  public ForwardRunnable(DorleTecManager ta)
  {
    owner = ta;
  }

  @Override
  public void run()
  {
    owner.onRequestTimeout(owner.requestTimer.promise);
  }
}

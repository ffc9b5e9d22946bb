package app.dorletec;

/**
 * Timeout hook: rejects whatever promise the latest request timer holds as pending.
 */
public class RequestTimeoutRunnable implements Runnable {
  public final DorleTecManager owner;

  public RequestTimeoutRunnable(DorleTecManager manager)
  {
    owner = manager;
  }

  @Override
  public void run()
  {
    // requestTimer is read when the timeout fires, not when this runnable was built, so the
    // promise rejected is the one the timer holds at that moment.
    owner.onRequestTimeout(owner.requestTimer.promise);
  }
}

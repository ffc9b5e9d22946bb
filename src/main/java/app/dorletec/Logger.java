/*
 * Holds one process-wide LogInterface behind static helpers. Each helper forwards its tag and
 * message to whatever logger holds at call time, which is a no-op NoOpLog instance until
 * reassigned.
 */
package app.dorletec;

import com.fennetix.kppsdkv2.digitalkey.callback.LogInterface;

import kpp.ipc.NoOpLog;

public class Logger {
    public static final LogInterface defaultLogger = new NoOpLog();
    /**
     * Public and non-final so callers can swap in a real logger; defaultLogger keeps the no-op
     * instance for restoring it.
     */
    public static LogInterface logger = defaultLogger;

  public static void logDebug(String tag, String msg)
  {
    logger.logDebugMessage(tag, msg);
  }
  
  public static void logError(String tag, String msg)
  {
    logger.logErrorMessage(tag, msg);
  }
  
  public static void logInfo(String tag, String msg)
  {
    logger.logInfoMessage(tag, msg);
  }

  public static void logWarn(String tag, String msg)
  {
    logger.logWarnMessage(tag, msg);
  }
}

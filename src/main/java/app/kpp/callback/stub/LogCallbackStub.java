/*
 * Serves log calls arriving over IPC by passing each one unchanged, at the same level, to the
 * LogInterface currently held in a shared Holder. The holder is read on every call, so the target
 * can be set or replaced after construction; while it is empty, messages go to a fallback log
 * instead.
 */
package app.kpp.callback.stub;

import kpp.ipc.BleWakeCallback;
import kpp.ipc.Holder;
import kpp.ipc.NoOpLog;

import android.os.RemoteException;

import com.fennetix.kppsdkv2.digitalkey.callback.LogInterface;

public class LogCallbackStub extends BleWakeCallback.LogServiceStub {

    /**
     * One NoOpLog instance shared by every stub built with the one-argument constructor.
     */
    public static final LogInterface DEFAULT_LOG = new NoOpLog();

    /**
     * Kept as the holder itself rather than its value, so a log placed in it later takes effect on
     * the next message.
     */
    public final Holder<LogInterface> logProvider;
    public final LogInterface fallbackLog;

    public LogCallbackStub(Holder<LogInterface> logProvider) {
        this.logProvider = logProvider;
        fallbackLog = DEFAULT_LOG;
    }

    /**
     * fallbackLog must not be null: getLog returns it whenever the holder is empty, and the
     * following call would then throw.
     */
    public LogCallbackStub(Holder<LogInterface> logProvider, LogInterface fallbackLog) {
        this.logProvider = logProvider;
        this.fallbackLog = fallbackLog;
    }

    @Override
    public void log(String tag, String message) throws RemoteException {
        getLog().log(tag, message);
    }

    @Override
    public void logVerboseMessage(String tag, String message) throws RemoteException {
        getLog().logVerboseMessage(tag, message);
    }

    @Override
    public void logDebugMessage(String tag, String message) throws RemoteException {
        getLog().logDebugMessage(tag, message);
    }

    @Override
    public void logInfoMessage(String tag, String message) throws RemoteException {
        getLog().logInfoMessage(tag, message);
    }

    @Override
    public void logWarnMessage(String tag, String message) throws RemoteException {
        getLog().logWarnMessage(tag, message);
    }

    @Override
    public void logErrorMessage(String tag, String message) throws RemoteException {
        getLog().logErrorMessage(tag, message);
    }

    @Override
    public void logAssertMessage(String tag, String message) throws RemoteException {
        getLog().logAssertMessage(tag, message);
    }

    // Uses the fallback log while no log is set in the holder
    public final LogInterface getLog() {
        // Read once into a local so the null check and the returned value see the same reference
        // even if the holder changes meanwhile.
        LogInterface log = logProvider.value;
        if (log == null) {
            log = fallbackLog;
        }
        return log;
    }
}

/*
 * Sends each log message from a local LogInterface across IPC to a remote BleWakeCallback, one
 * remote method per level. If the remote call throws RemoteException, the same message goes at the
 * same level to fallbackLog, which here is always the shared NoOpLog instance, so the caller never
 * sees the delivery failure.
 */
package app.kpp.callback.stub;

import kpp.ipc.BleWakeCallback;
import kpp.ipc.NoOpLog;

import android.os.RemoteException;

import com.fennetix.kppsdkv2.digitalkey.callback.LogInterface;

public class LogForwarder implements LogInterface {

    /**
     * Shared by all forwarders; a separate instance from LogCallbackStub.DEFAULT_LOG, built the
     * same way.
     */
    public static final LogInterface DEFAULT_LOG = new NoOpLog();

    public final BleWakeCallback remote;
    public final LogInterface fallbackLog;

    /**
     * The only constructor, so fallbackLog is always DEFAULT_LOG.
     */
    public LogForwarder(BleWakeCallback remote) {
        this.remote = remote;
        fallbackLog = DEFAULT_LOG;
    }

    @Override
    public void log(String tag, String message) {
        try {
            // Only RemoteException is caught; any other exception from the remote call reaches the
            // code that logged.
            remote.log(tag, message);
        } catch (RemoteException e) {
            fallbackLog.log(tag, message);
        }
    }

    @Override
    public void logVerboseMessage(String tag, String message) {
        try {
            remote.logVerboseMessage(tag, message);
        } catch (RemoteException e) {
            fallbackLog.logVerboseMessage(tag, message);
        }
    }

    @Override
    public void logDebugMessage(String tag, String message) {
        try {
            remote.logDebugMessage(tag, message);
        } catch (RemoteException e) {
            fallbackLog.logDebugMessage(tag, message);
        }
    }

    @Override
    public void logInfoMessage(String tag, String message) {
        try {
            remote.logInfoMessage(tag, message);
        } catch (RemoteException e) {
            fallbackLog.logInfoMessage(tag, message);
        }
    }

    @Override
    public void logWarnMessage(String tag, String message) {
        try {
            remote.logWarnMessage(tag, message);
        } catch (RemoteException e) {
            fallbackLog.logWarnMessage(tag, message);
        }
    }

    @Override
    public void logErrorMessage(String tag, String message) {
        try {
            remote.logErrorMessage(tag, message);
        } catch (RemoteException e) {
            fallbackLog.logErrorMessage(tag, message);
        }
    }

    @Override
    public void logAssertMessage(String tag, String message) {
        try {
            remote.logAssertMessage(tag, message);
        } catch (RemoteException e) {
            fallbackLog.logAssertMessage(tag, message);
        }
    }
}

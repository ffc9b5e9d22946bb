package app.transport.callback;

/**
 * Receives the log lines of a BLE manager operation, such as a reconnect.
 */
public abstract class BleLogListener {
    /**
     * Called synchronously on the thread running the manager operation.
     */
    public abstract void onLog(LogEntry entry);
}

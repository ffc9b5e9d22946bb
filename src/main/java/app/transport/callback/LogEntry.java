package app.transport.callback;

/**
 * One log line handed to a BleLogListener.
 */
public class LogEntry {
    /**
     * Plain text, for example "Reconnect " followed by the device address.
     */
    public final String message;

    public LogEntry(String message) {
        this.message = message;
    }
}

package app.transport.error;

/**
 * The link was closed while a transfer was still running.
 */
public class ClosedException extends TransportException {
    /**
     * Code stays 0, because only the message is set.
     */
    public ClosedException(String message) {
        super(message);
    }
}

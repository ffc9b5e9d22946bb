package app.transport.error;

/**
 * No ACK came for a frame within the link's ACK timeout.
 */
public class TimeoutException extends TransportException {
    /**
     * Fixed message and code 0; the frame is not identified.
     */
    public TimeoutException() {
        super("No ack");
    }
}

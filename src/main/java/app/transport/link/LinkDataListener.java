package app.transport.link;

/**
 * Receives the packets from the vehicle that no pending request claims.
 */
public interface LinkDataListener {
    /**
     * Gets the bytes of a packet that no waiting request took.
     */
    void onData(byte[] data);
}

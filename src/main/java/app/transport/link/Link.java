package app.transport.link;

/**
 * A frame link over one GATT connection (mode 0: PacketTransport). The session feeds it what the
 * vehicle notifies and writes what it hands to its Listener.
 */
public interface Link {
    /**
     * The frame payload size, which is the ATT MTU less its 3-byte header, for example 20 at the
     * default MTU.
     */
    void setMtu(int mtu);

    void setListener(Listener listener);

    /**
     * The pairing key, used when the vehicle sends its pairing challenge.
     */
    void setKey(String key);

    boolean isAuthenticated();

    /**
     * BleSession's reply-waiting send asks for an ACK only for types 5, 7, 12 and 13.
     */
    void send(int type, byte[] data, boolean needAck, long delay, TransferCallback callback);

    /**
     * Called on the session's linkHandler for notifications that do not start with a pairing byte.
     */
    void onReceive(byte[] data);

    /**
     * A pairing message (first byte 0x80, 0x90, 0x09 or 0x20).
     */
    void onIndicate(byte[] data);

    /**
     * BleSession.close calls this once, before it closes the GATT connection.
     */
    void close();

    /**
     * The raw frame that asks the vehicle to drop the link.
     */
    byte[] buildDisconnect();

    interface Listener {
        /**
         * A send of this frame type was refused because another transfer is running.
         */
        void onRejected(byte type);

        /**
         * The link gave up waiting for a reply of this frame type.
         */
        void onStop(int type);

        void onPacket(byte type, byte[] data);

        /**
         * The answer to the vehicle's pairing challenge; raw is the whole challenge message.
         */
        int calResponseNum(byte[] raw, int random, byte[] key);

        /**
         * The vehicle accepted the pairing answer.
         */
        void onHandshakeAck();

        /**
         * Writes one frame; callback may be null.
         */
        void send(byte[] data, GattWriter.WriteCallback callback);
    }
}

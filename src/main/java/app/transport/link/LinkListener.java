package app.transport.link;

/**
 * Told, on the session's LinkHandler, when a session's link has ended.
 */
public interface LinkListener {
    /**
     * Gets the session whose link ended, so one listener can serve several sessions.
     */
    void onDisconnected(BleSession session);
}

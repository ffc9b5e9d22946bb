package app.transport.link;

import app.transport.callback.BleMtuCallback;

/**
 * How a session sets up its link: the pairing key (the vehicle id), the ATT MTU to request and who
 * is told how the request ended (may be null).
 */
public class LinkConfig {
    /**
     * The pairing key, the vehicle id; final, so it cannot change after construction.
     */
    public final String key;
    public final int mtu;
    /**
     * Not final: may be set after construction, and may stay null.
     */
    public BleMtuCallback mtuCallback;

    public LinkConfig(String key, int mtu) {
        this.key = key;
        this.mtu = mtu;
    }
}

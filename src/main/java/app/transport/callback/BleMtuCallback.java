package app.transport.callback;

import app.transport.error.TransportException;

/**
 * Told how the MTU request of a new link ended. On failure the link goes on with the default MTU.
 */
public abstract class BleMtuCallback {
    /**
     * The link then uses frames of DEFAULT_MTU less 3 bytes, which is 20.
     */
    public abstract void onSetMtuFailure(TransportException failure);

    /**
     * Optional; by default the negotiated MTU is ignored.
     */
    public void onMtuChanged(int mtu) {
    }
}

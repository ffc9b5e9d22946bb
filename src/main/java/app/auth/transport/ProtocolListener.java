package app.auth.transport;

import app.auth.session.AuthSession;
import app.transport.link.SessionBridge;

/**
 * Authentication callback of a connection.
 * It forwards authentication callbacks to the connection owner.
 */
public class ProtocolListener implements AuthSession.AuthCallback {

    public final Connection owner;

    public ProtocolListener(Connection owner) {
        this.owner = owner;
    }

    /** Resets the link receiver of the connection's listener, if there is one. */
    @Override
    public void onAuthFailed(String sourceName) {

        // The listener is cast to SessionBridge, so any other ConnectionCallbacks implementation
        // set here fails with a ClassCastException on the first message.
        if (this.owner.listener != null && ((SessionBridge) this.owner.listener).link.receiver != null) {
            ((SessionBridge) this.owner.listener).link.receiver.reset();
        }
    }

}

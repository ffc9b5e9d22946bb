package app.auth.transport;

import java.util.TimerTask;

/* Resend task
 * Recurring resend timer trigger
 *
 * Members:
 * - peer: owning peer instance
 */
public class ResendTask extends TimerTask {

    public final Peer peer;

    public ResendTask(Peer peer) {
        this.peer = peer;
    }

    @Override
    public void run() {

        // Runs on the peer's 100 ms timer, sending at most one packet per tick.
        this.peer.retryNext();
    }
}

package app.auth.transport;

import app.codec.PacketException;

import java.util.TimerTask;

/* Response timeout task
 * Request timeout watchdog timer
 *
 * Members:
 * - peer: owning peer instance
 * - id: session of the awaited response
 */
public class ResponseTimeoutTask extends TimerTask {

    public final Peer peer;
    public final int id;

    public ResponseTimeoutTask(Peer peer, int id) {

        this.peer = peer;
        this.id = id;
    }

    @Override
    public void run() {

        // The timer is removed before failing, so failSend can queue a retry without a stale
        // timeout still registered.
        this.peer.cancelTimeout(this.id);
        // Passing -1 as reliable makes failSend count this as a retry, allowed only for NORMAL
        // bundles.
        this.peer.failSend(this.id, -1, new PacketException(PacketException.TIME_OUT));
    }

}

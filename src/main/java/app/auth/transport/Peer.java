/*
 * Queues outgoing PacketBundles for one peer and drives their sending, response waiting and
 * retries. enqueue starts a ResendTask every 100 ms, which calls retryNext; each tick sends one
 * packet of the first unfinished bundle. A NORMAL bundle whose packets are all sent stays queued,
 * marked finished, while a one-second ResponseTimeoutTask waits. handleResponse or that timeout
 * then calls completeSend or failSend. failSend queues the bundle again to resume after the
 * reported packet, or fails the responder of the link for that bundle type. The resend timer stops
 * once no unfinished bundle remains, and the next enqueue starts it again.
 */
package app.auth.transport;

import app.codec.PacketException;
import app.codec.PacketList;
import app.packet.Packet;
import app.packet.PacketAssembler;
import app.packet.PacketBundle;
import app.packet.PacketType;
import app.transport.error.TransportException;
import app.transport.link.SessionBridge;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

/* Peer send queue
 * Packet queue and response tracking for one peer
 *
 * Members:
 * - name: peer identifier
 * - listener: peer callback receiver
 * - pending: pending send bundles
 * - timer: active send timer
 * - timeouts: pending response timers
 *
 * The queue is used from the link's thread and from the timer threads, so its methods are
 * synchronized.
 */
public class Peer {

    public interface PeerCallbacks {

        // owning connection

        Connection connection();
    }

    public String name;
    public PeerCallbacks listener;

    public PacketList<PacketBundle> pending;
    public Timer timer;
    public Map<Integer, Timer> timeouts;

    public Peer(String name, PeerCallbacks listener) {

        this.name = name;
        this.listener = listener;
        this.pending = new PacketList<PacketBundle>();
        this.timeouts = new HashMap<Integer, Timer>();
    }

    // enqueue

    public synchronized void enqueue(PacketBundle bundle, boolean addFirst) {

        // An empty bundle is ignored and does not start the timer.
        if (bundle.packets.size() == 0) {

            return;
        }

        if (addFirst) {

            this.pending.add(0, bundle);
        }
        else {

            this.pending.add(bundle);
        }

        // Only one resend timer runs per peer; the bundles added meanwhile are picked up by the
        // next tick.
        if (this.timer == null) {

            this.cancelTimer();

            this.timer = new Timer();
            this.timer.schedule(new ResendTask(this), 0L, 100L);
        }
    }

    // handle response

    public synchronized void handleResponse(PacketAssembler packet) {

        if (packet.type != PacketType.RESPONSE) {

            return;
        }

        // find pending session

        PacketBundle bundle = this.pending.findFirst(b -> b.session == packet.session);
        // A response for a session that is no longer queued, such as one already completed or
        // failed, is ignored.
        if (bundle == null) {

            return;
        }
        System.out.println(this.name + " receive ACK/NAK: " + packet);

        // cancel timeout

        this.cancelTimeout(bundle.session);

        // evaluate response

        if (packet.number != bundle.lastNumber()) {

            // The response's channel carries the peer's retry count. If this bundle's count is
            // higher, failSend keeps it and does not count a retry. For example, bundle 2 and
            // response 1 gives 2, while bundle 1 and response 1 gives -1, which counts as a retry.
            int reliable = bundle.reliable > packet.channel
                    ? bundle.reliable
                    : -1;
            this.failSend(bundle.session, reliable, new PacketException(PacketException.MISSING_PACKAGE, packet.number));
        }
        else {

            // The response named the bundle's last packet, so the whole bundle arrived.
            this.completeSend(bundle.session);
        }
    }

    // cancel timer

    public final void cancelTimer() {

        if (this.timer != null) {

            this.timer.cancel();
            this.timer = null;
        }
    }

    // retry next packet

    public final synchronized void retryNext() {

        // Finished bundles are skipped, so later bundles keep sending while a NORMAL bundle waits
        // for its response.
        PacketBundle bundle = this.pending.findFirst(b -> !b.finished);
        if (bundle == null) {

            // With nothing left to send the timer is cleared to null, so the next enqueue
            // schedules a new one.
            this.cancelTimer();
            return;
        }

        Packet packet = bundle.currentPacket();
        if (packet == null) {

            this.retryNext();
            return;
        }

        // send packet

        if (this.listener.connection().listener != null) {
            ((SessionBridge) this.listener.connection().listener).send(packet, this.name);
        }

        // advance number

        bundle.number++;
        if (bundle.currentPacket() == null) {

            // start timeout

            bundle.finished = true;
            // Number is pinned to the last packet so that the bundle keeps pointing at a real
            // packet once it is finished.
            bundle.number = bundle.lastNumber();

            // Only NORMAL bundles wait for a response; the others leave the queue once sent, so
            // a response is never matched to them by session.
            if (bundle.type == PacketType.NORMAL) {

                int session = bundle.session;

                Timer timeout = new Timer();
                // The timeout is stored under the session so that handleResponse and failSend can
                // cancel it.
                timeout.schedule(new ResponseTimeoutTask(this, session), 1000L);
                this.timeouts.put(session, timeout);
            }
            else {

                this.pending.remove(bundle);
            }
        }
    }

    // cancel timeout

    public final synchronized void cancelTimeout(int session) {

        Timer timeout = this.timeouts.get(session);
        if (timeout != null) {

            timeout.cancel();
            this.timeouts.remove(session);
        }
    }

    // failed to send

    public final synchronized void failSend(int session, int reliable, PacketException error) {

        int i = this.pending.indexOfFirst(b -> b.session == session);
        if (i == -1) {

            return;
        }
        // Removing the bundle before retrying means a late response or timeout for the same
        // session finds nothing to act on.
        PacketBundle bundle = this.pending.remove(i);

        System.out.println(this.name + " Send message fail: " + bundle + ", " + error);

        try {

            if (reliable != -1) {

                // The peer's count is taken over without checking the retry limit, and this path
                // also works for non-NORMAL bundles.
                bundle.reliable = reliable;
            }
            else {

                if (!(bundle.type == PacketType.NORMAL)) {
                    throw new PacketException(PacketException.CAN_NOT_RETRY);
                }
                // The retry limit is reached on the fourth counted failure: starting from 0 the
                // count goes 1, 2, 3, then 4 is over the limit and the send fails.
                int retries = bundle.reliable + 1;
                if (retries > 3) {
                    throw new PacketException(PacketException.OUT_OF_RETRY_TIMES);
                }
                bundle.reliable = retries;
                bundle.finished = false;
            }
            // Sending resumes after the packet named in the error; for example, a missing-packet
            // error at 2 restarts at 3.
            bundle.number = error.packetNumber + 1;

            PacketBundle newBundle = new PacketBundle(bundle);
            // The copy goes to the back of the queue and restarts the resend timer if it had
            // stopped; enqueue's lock is already held here.
            this.enqueue(newBundle, false);
        }
        catch (PacketException err) {

            System.out.println(this.name + " Send message fail: " + bundle + ", " + err);
            if (this.listener.connection().listener != null) {
                SessionBridge bridge = (SessionBridge) this.listener.connection().listener;
                if (bridge.link.receiver != null) {
                    bridge.link.receiver.cancelTimeout(0);
                }

                // Responders are keyed by the bundle type's ordinal, so a failure settles and
                // removes the single waiting responder for that type.
                bridge.link.responders.get(bundle.type.ordinal()).fail(new TransportException("didFailToSendMessage"));
                bridge.link.responders.remove(bundle.type.ordinal());
            }
        }
    }

    // complete send

    public final synchronized void completeSend(int session) {

        int i = this.pending.indexOfFirst(b -> b.session == session);
        if (i == -1) {

            return;
        }
        PacketBundle bundle = this.pending.remove(i);

        System.out.println(this.name + " Send message success: " + bundle);
        if (this.listener.connection().listener != null) {
            SessionBridge bridge = (SessionBridge) this.listener.connection().listener;

            // Success settles the responder of the same type ordinal and removes it, so one
            // responder serves one send of each type.
            bridge.link.responders.get(bundle.type.ordinal()).complete();
            bridge.link.responders.remove(bundle.type.ordinal());
        }
    }
}

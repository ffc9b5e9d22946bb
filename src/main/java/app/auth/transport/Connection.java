/*
 * Keeps one outgoing Peer and one incoming Channel for each key, created on first use, and wires
 * the two together. Assembled incoming messages are routed by type. CONTROL messages go to the
 * AuthSession together with the token queued for that key. RESPONSE messages settle the peer's
 * send queue. NORMAL messages are acknowledged at the front of the peer queue and then handed to
 * the SessionBridge listener. Failed assemblies produce a negative response. queueRequest
 * registers a guid and token, arms a five-second TimeoutTask on the session and sends a one-byte
 * request.
 */
package app.auth.transport;

import app.auth.session.AuthSession;
import app.auth.session.MessageType;
import app.auth.session.TimeoutTask;
import app.codec.PacketException;
import app.codec.PacketList;
import app.packet.PacketAssembler;
import app.packet.PacketBundle;
import app.packet.PacketType;
import app.transport.link.SessionBridge;

import java.util.Objects;
import java.util.Timer;

/* Transport connection
 * Peer management and packet transport connection coordination
 *
 * Members:
 * - listener: transport callback receiver
 * - peers: ordered peer collection
 * - channels: ordered channel collection
 * - protocol: authentication session
 * - pending: pending authentication requests
 */
public class Connection {

    /**
     * Pairs a request guid (key) with its token (value); a CONTROL message assembled on the
     * channel named by that guid is handed to the session with this token.
     */
    private class PendingRequest {
        public String key;
        public String value;
        public PendingRequest(String key, String value) { this.key = key; this.value = value; }
    }

    // supplied by the link layer as a SessionBridge
    public interface ConnectionCallbacks {
        // the peer accepted the pairing
        void onAuthSuccess();
    }

    public PacketList<Peer> peers;
    public PacketList<Channel> channels;
    public ConnectionCallbacks listener;

    public AuthSession protocol;
    public PacketList<PendingRequest> pending;

    public Connection() {
        this.peers = new PacketList<Peer>();
        this.channels = new PacketList<Channel>();
        this.listener = null;

        this.protocol = new AuthSession(new ProtocolListener(this));
        this.pending = new PacketList<PendingRequest>();
    }

    // dispatch

    public static void dispatch(Connection connection, PacketBundle bundle, String key, boolean addFirst) {

        // Goes through peerFor, so dispatching to an unknown key creates and registers a new peer.
        Peer peer = connection.peerFor(key);
        peer.enqueue(bundle, addFirst);
    }

    // enqueue

    public void sendBytes(byte[] payload, PacketType type, String key) {

        // The payload is only wrapped here; when its packets are sent depends on the peer's resend
        // timer.
        PacketBundle bundle = new PacketBundle(type, payload);
        Peer peer = this.peerFor(key);
        peer.enqueue(bundle, false);
    }

    // pending request

    public void queueRequest(String guid, String token) {
        // A request is treated as a duplicate when an equal guid was queued before.
        if (this.pending.indexOfFirst(b -> Objects.equals(b.key, guid)) == -1) {
            // Only the first token given for a guid is kept; later calls with the same guid leave
            // the stored token unchanged.
            PendingRequest request = new PendingRequest(guid, token);
            this.pending.add(request);
        }

        // State and timer are reset on every call, even for a duplicate guid; an earlier timer
        // stored under the same guid is cancelled first.
        synchronized (this.protocol) {
            this.protocol.authStates.put(guid, AuthSession.AuthState.NOT_AUTH);
            this.protocol.cancelTimer(guid);
            Timer timer = new Timer();
            // Runs once, five seconds from now; the timer is stored under the guid so a later call
            // can cancel it.
            timer.schedule(new TimeoutTask(this.protocol, guid), 5000L);
            this.protocol.timers.put(guid, timer);
        }

        // request message: type byte followed by an empty body
        byte[] body = new byte[0];
        byte[] message = new byte[body.length + 1];
        // The message type is encoded as its enum ordinal in a single byte.
        message[0] = (byte) MessageType.REQUEST.ordinal();
        System.arraycopy(body, 0, message, 1, body.length);
        ((ProtocolListener) this.protocol.callback).owner.sendBytes(message, PacketType.CONTROL, guid);
    }

    // peer / channel lookup

    public final Peer peerFor(String key) {

        // Peers are matched by name with Objects.equals, so a null key finds or creates a single
        // peer named null.
        Peer peer = this.peers.findFirst(b -> Objects.equals(b.name, key));
        if (peer == null) {

            // The callback only exposes the owning connection; the peer reads the connection's
            // listener through it when sending.
            peer = new Peer(key, new Peer.PeerCallbacks() {

                public Connection connection() {
                    return Connection.this;
                }
            });
            peers.add(peer);
        }
        return peer;
    }

    public final Channel channelFor(String key) {

        Channel channel = this.channels.findFirst(b -> Objects.equals(b.name, key));
        if (channel == null) {

            channel = new Channel(key, new Channel.ChannelCallbacks() {

                // assembled

                public void onAssembled(PacketAssembler packet) {
                    PendingRequest pendingRequest;

                    switch (packet.type) {
                        case CONTROL -> {
                            // The channel's own key is used as the guid, so a CONTROL message with
                            // no queued request for that key is dropped without notice.
                            pendingRequest = pending.findFirst(b -> Objects.equals(b.key, key));
                            if (pendingRequest != null) {
                                protocol.handleMessage(packet.payload, pendingRequest.key, pendingRequest.value);
                            }
                        }
                        case RESPONSE -> {
                            // Responses are matched against the send queue of the peer that has
                            // the same key as this channel.
                            Connection.this.peerFor(key).handleResponse(packet);
                        }

                        default -> {
                            // acknowledge
                            if (packet.type == PacketType.NORMAL) {

                                // The acknowledgement is built from the assembled packet and
                                // placed at the front of the queue, ahead of data already waiting.
                                PacketBundle bundle = new PacketBundle(packet);
                                Connection.dispatch(Connection.this, bundle, key, true);
                            }

                            // protocol layer
                            if (Connection.this.listener != null) {
                                ((SessionBridge) Connection.this.listener).deliver(packet, key);
                            }
                        }
                    }
                }

                // fail

                public void onFailed(PacketType type, int session, int reliable, PacketException error) {
                    // Every failure is logged, but only NORMAL failures are answered.
                    System.out.println(key + " did fail to receive response: " + error);

                    if (type == PacketType.NORMAL) {
                        // negative response
                        PacketBundle bundle = new PacketBundle(session, reliable, error.packetNumber);

                        // The negative response carries the session, the channel value received as
                        // reliable, and the error's packet number; it also goes to the front of
                        // the queue.
                        Connection.dispatch(Connection.this, bundle, key, true);
                    }
                }
            });
            this.channels.add(channel);
        }
        return channel;
    }

}

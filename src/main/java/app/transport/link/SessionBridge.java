package app.transport.link;

import app.auth.session.AuthSession;
import app.auth.session.MessageType;
import app.auth.transport.Connection;
import app.auth.transport.Peer;
import app.codec.PacketException;
import app.packet.Packet;
import app.packet.PacketAssembler;
import app.packet.PacketBundle;
import app.packet.PacketType;
import app.transport.error.ClosedException;
import app.transport.error.TransportException;
import app.transport.util.HexUtil;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import static app.transport.util.Log.logError;

/**
 * The link of mode 1: the packet stack of app.auth (a Connection with one peer and one channel,
 * the vehicle, and its AuthSession pairing) over the vehicle's control characteristic. The
 * BleSession is its Link.Listener: it writes the packets and feeds in what the vehicle notifies.
 * <p>
 * The message format: a frame type and its data travel as one message of the stack,
 * [type u8][data]; a send that wants an ACK goes as a NORMAL message (acked, NAKed and resent by
 * the stack), any other as a FAST one. The vehicle replies the same way.
 */
public class SessionBridge implements Link, Connection.ConnectionCallbacks {
    /**
     * The vehicle's key in the stack: its peer, its channel and its pairing.
     */
    public final String name = "vehicle";
    /**
     * Created and started in the constructor; close ends it with quitSafely.
     */
    public final HandlerThread thread;
    /**
     * The thread the stack's incoming packets are handled on and the transfers are told on.
     */
    public final Handler handler;
    /**
     * The stack's callbacks come to this bridge once the constructor sets connection.listener.
     */
    public final Connection connection = new Connection();
    public final LinkState link = new LinkState();
    public Listener listener;
    public String key;

    /**
     * What the stack reaches of the link: the pairing being waited for and the transfers waiting
     * for their end.
     */
    public static class LinkState {
        /**
         * Set while the pairing runs, null once the vehicle accepted it.
         */
        public volatile Receiver receiver;
        /**
         * The transfer of each packet type (by ordinal) still running: a NORMAL one ends with the
         * vehicle's ACK, a FAST one with its last write.
         */
        public final Map<Integer, Responder> responders = new ConcurrentHashMap<>();
    }

    /**
     * The pairing being waited for.
     */
    public class Receiver {
        /**
         * A message to the vehicle failed for good, so the link cannot carry the pairing: the
         * pairing's deadline is dropped and the pairing given up now.
         */
        public void cancelTimeout(int session) {
            logError("Message of session " + session + " not sent while pairing");
            // Dropped first so the pairing deadline does not run on after the pairing is given up.
            connection.protocol.cancelTimer(name);
            reset();
        }

        /**
         * The pairing failed or timed out: the vehicle is asked to drop the link, which ends the
         * session's setup with an error (as a wrong pairing answer does in mode 0).
         */
        public void reset() {
            // Cleared first: from here on no pairing is waited for.
            link.receiver = null;
            // Sent with no callback; the session's setup ends once the vehicle drops the link.
            listener.send(buildDisconnect(), null);
        }
    }

    /**
     * Tells a transfer's callback (may be null) how it ended, on the link's thread.
     */
    public class Responder {
        public final TransferCallback callback;

        public Responder(TransferCallback callback) {
            this.callback = callback;
        }

        public void complete() {
            if (callback != null) {
                // Posted so the callback runs on the link's thread, not the one that ended the
                // transfer.
                handler.post(callback::onSuccess);
            }
        }

        public void fail(final TransportException error) {
            if (callback != null) {
                handler.post(() -> callback.onFailure(error));
            }
        }
    }

    public SessionBridge() {
        thread = new HandlerThread("messageHandler");
        thread.start();
        handler = new Handler(thread.getLooper());
        connection.listener = this;
    }

    /**
     * The stack's packets (at most 180 bytes) do not depend on the frame size, but the link can
     * carry them once it is known: the pairing starts then (REQUEST, answered by SEED, RESPONSE
     * and RESULT), as the mode-0 vehicle starts its challenge then.
     */
    @Override
    public void setMtu(int mtu) {
        // The mtu value itself is not used. The receiver is set before the request is queued, so
        // the pairing counts as running from then on.
        handler.post(() -> {
            link.receiver = new Receiver();
            connection.queueRequest(name, key);
        });
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The pairing key, from which the answer to the vehicle's SEED is built.
     */
    @Override
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public boolean isAuthenticated() {
        // False before any pairing and while one runs; only the SUCCESS state counts.
        return connection.protocol.authStates.get(name) == AuthSession.AuthState.SUCCESS;
    }

    /**
     * Sends [type][data] as one message; the stack spaces its packets itself, so delay is not
     * used. One transfer of each packet type runs at a time; another is rejected, as in mode 0.
     */
    @Override
    public void send(int type, byte[] data, boolean needAck, long delay, TransferCallback callback) {
        final PacketType packetType = needAck ? PacketType.NORMAL : PacketType.FAST;
        // putIfAbsent checks and claims the slot in one step, so two sends of the same packet type
        // cannot both start. A rejected send's callback is never called; the session gets
        // onRejected instead. The slot stays taken until the transfer ends, and a FAST one is
        // freed in send(Packet, String).
        if (link.responders.putIfAbsent(packetType.ordinal(), new Responder(callback)) != null) {
            listener.onRejected((byte) type);
            return;
        }
        // Example: type 0x05 with data {1, 2} gives {0x05, 1, 2}; empty data gives the one-byte
        // message {type}.
        final byte[] message = new byte[data.length + 1];
        message[0] = (byte) type;
        System.arraycopy(data, 0, message, 1, data.length);
        // The copy is made before posting, so later changes to data by the caller do not reach
        // this send.
        handler.post(() -> connection.sendBytes(message, packetType, name));
    }

    /**
     * One packet notified on the control characteristic.
     */
    @Override
    public void onReceive(byte[] data) {
        try {
            // Runs on the calling thread, not posted. A malformed packet is logged and dropped,
            // and nothing is told the vehicle.
            connection.channelFor(name).receive(new Packet(data));
        } catch (PacketException e) {
            logError("Invalid packet " + HexUtil.toHex(data) + ": " + e);
        }
    }

    /**
     * Mode 1 has no separate pairing messages: everything the vehicle sends is a packet.
     */
    @Override
    public void onIndicate(byte[] data) {
        onReceive(data);
    }

    /**
     * Stops the stack's timers; the running transfers fail with ClosedException.
     */
    @Override
    public void close() {
        handler.post(() -> {
            link.receiver = null;
            connection.protocol.reset();
            Peer peer = connection.peerFor(name);
            synchronized (peer) {
                peer.cancelTimer();
                for (Timer timeout : peer.timeouts.values()) {
                    timeout.cancel();
                }
                peer.timeouts.clear();
                peer.pending.clear();
            }
            // This already runs on the link's thread, so the callbacks are called directly rather
            // than posted.
            for (Responder responder : link.responders.values()) {
                if (responder.callback != null) {
                    responder.callback.onFailure(new ClosedException("Closed"));
                }
            }
            link.responders.clear();
        });
        // quitSafely still runs messages already queued, so the cleanup posted above runs before
        // the thread ends. Anything posted after this is dropped.
        thread.quitSafely();
    }

    /**
     * The CONTROL packet DISCONNECT, which asks the vehicle to drop the link.
     */
    @Override
    public byte[] buildDisconnect() {
        // The byte is the enum's ordinal, so reordering MessageType changes what the vehicle
        // receives. A one-byte message fits in one packet, hence packets.get(0).
        byte[] message = new byte[]{(byte) MessageType.DISCONNECT.ordinal()};
        return new PacketBundle(PacketType.CONTROL, message).packets.get(0).toBytes();
    }

    /**
     * A complete NORMAL or FAST message of the vehicle: its frame type and data go to the session.
     */
    public void deliver(PacketAssembler packet, String key) {
        // An empty message has no frame type and is dropped. Example: payload {0x05, 1, 2} gives
        // type 0x05 and data {1, 2}.
        if (packet.payload.length > 0) {
            listener.onPacket(packet.payload[0], Arrays.copyOfRange(packet.payload, 1, packet.payload.length));
        }
    }

    /**
     * Writes one packet of the stack; the last packet of a FAST message (PacketBundle.split makes
     * packets of 172 data bytes) ends its transfer.
     */
    public void send(Packet packet, String key) {
        // Written with no callback, so a failed write is not reported to the transfer here.
        listener.send(packet.toBytes(), null);
        // Example: totalLength 400 ends at the packet numbered 3 (3 * 172 = 516 >= 400), not at 2
        // (344 < 400). A NORMAL transfer is not ended here.
        if (packet.type == PacketType.FAST && packet.number * 172 >= packet.totalLength) {
            Responder responder = link.responders.remove(PacketType.FAST.ordinal());
            if (responder != null) {
                responder.complete();
            }
        }
    }

    @Override
    public void onAuthSuccess() {
        // Cleared before the session is told, so the pairing no longer counts as running.
        link.receiver = null;
        listener.onHandshakeAck();
    }
}

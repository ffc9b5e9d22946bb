/*
 * Tracks the pairing state of each peer for a small control protocol. handleMessage reads a
 * one-byte type tag, checks the payload length and then either answers a seed with a response or
 * records a result. dealResult and TimeoutTask both end a pairing while holding the session lock,
 * and whichever runs first decides the outcome. The callback has to be a ProtocolListener, because
 * outgoing bytes and success notices go through its owner.
 */
package app.auth.session;

import app.codec.PacketException;
import app.codec.PacketUtils;
import app.packet.PacketType;
import app.auth.transport.ProtocolListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

public class AuthSession {
    /**
     * Holds the latest state for each peer id. It is written on a seed, a result or a timeout, and
     * reset replaces the whole map.
     */
    public Map<String, AuthState> authStates = new HashMap();
    public AuthCallback callback;

    /**
     * Holds the pending timeout for each peer id. TimeoutTask reads a missing entry as meaning the
     * result was already handled.
     */
    public Map<String, Timer> timers = new HashMap();

    public interface AuthCallback {
        // the pairing with this peer failed or timed out
        void onAuthFailed(String sourceName);
    }

    public enum AuthState {
        NOT_AUTH,
        IN_AUTH,
        SUCCESS,
        FAIL
    }

    public AuthSession(AuthCallback callback) {
        this.callback = callback;
    }

    public synchronized void reset() {
        this.authStates = new HashMap();
        // Cancelled timers never run their task again, so no peer can be marked FAIL after a
        // reset.
        for (Timer timer : this.timers.values()) {
            timer.cancel();
        }
        this.timers = new HashMap();
    }

    public void handleMessage(byte[] data, String peerId, String keyName) {
        try {
            if (data.length < 1) {
                throw new PacketException(PacketException.INVALID_DATA);
            }
            // The first byte is matched against MessageType ordinals. A tag with no matching
            // constant, such as 7 or any negative byte, leaves the loop and is rejected.
            byte tag = data[0];
            MessageType[] values = MessageType.values();
            for (MessageType msgType : values) {
                if (msgType.ordinal() == tag) {
                    // minimum payload length after the type byte
                    int minLen = 0;
                    // SEED and RESPONSE need at least 4 payload bytes, RESULT needs 1 and the
                    // others need none. For example, {3} fails because 1 < 1+1, while {3,0}
                    // passes.
                    switch (msgType.ordinal()) {
                        case 1:
                        case 2:
                            minLen = 4;
                            break;
                        case 3:
                            minLen = 1;
                            break;
                    }
                    if (data.length >= minLen + 1) {
                        byte[] leftBytes = Arrays.copyOfRange(data, 1, data.length);
                        switch (msgType.ordinal()) {
                            case 1:
                                synchronized (this) {
                                    // The peer is marked IN_AUTH before the reply goes out, and
                                    // the reply is a RESPONSE built from the key name and the seed
                                    // payload.
                                    this.authStates.put(peerId, AuthState.IN_AUTH);
                                }
                                byte[] sendBytes = PacketUtils.buildAuthKey(keyName, leftBytes);
                                sendBytes(peerId, sendBytes, MessageType.RESPONSE);
                                return;
                            case 2:
                            default:
                                return;
                            case 3:
                                dealResult(leftBytes, peerId);
                                return;
                        }
                    }
                    throw new PacketException(PacketException.INVALID_DATA);
                }
            }
            throw new PacketException(PacketException.INVALID_DATA);
        } catch (PacketException e) {
            System.out.println(peerId + " receive invalid auth data");
        }
    }

    private void sendBytes(String peerId, byte[] data, MessageType type) {
        // Builds the frame as [type ordinal][data...], which the listener's owner sends as a
        // CONTROL packet.
        byte[] sendBytes = new byte[data.length + 1];
        sendBytes[0] = (byte) type.ordinal();
        System.arraycopy(data, 0, sendBytes, 1, data.length);
        ((ProtocolListener) this.callback).owner.sendBytes(sendBytes, PacketType.CONTROL, peerId);
    }

    // Locked with TimeoutTask, so a timeout that fires at the same time does not overwrite the result.
    public final synchronized void dealResult(byte[] result, String peerId) {
        // A first result byte of 0 means success. Any other value means failure and notifies the
        // callback.
        cancelTimer(peerId);
        if (result[0] == 0) {
            this.authStates.put(peerId, AuthState.SUCCESS);
            System.out.println(peerId + " auth success");
            if (((ProtocolListener) this.callback).owner.listener != null) {
                ((ProtocolListener) this.callback).owner.listener.onAuthSuccess();
                return;
            }
            return;
        }
        this.authStates.put(peerId, AuthState.FAIL);
        System.out.println(peerId + " auth fail");
        this.callback.onAuthFailed(peerId);
    }

    public final synchronized void cancelTimer(String peerId) {
        Timer t = this.timers.get(peerId);
        if (t != null) {
            t.cancel();
            this.timers.remove(peerId);
        }
    }
}

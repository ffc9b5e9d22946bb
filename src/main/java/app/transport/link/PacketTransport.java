/*
 * Splits outgoing payloads into frames with a six-byte big-endian header (type, index, sequence,
 * length) and puts incoming frames back together into whole payloads. send and handshakeTransfer
 * queue the frames in a Transmission, which writes them through the listener on its own handler
 * thread, waits for acks where required and restarts on timeout. onReceive tracks a countdown
 * index in shared fields, acks sequenced types, and routes finished payloads to the listener or,
 * for ack frames, back into the running Transmission. onIndicate answers an authentication
 * challenge. The sending flag admits one outgoing transfer at a time.
 */
package app.transport.link;

import app.transport.error.ClosedException;
import app.transport.error.TimeoutException;
import app.transport.error.TransportException;
import app.transport.link.GattWriter.WriteCallback;
import app.transport.util.HexUtil;
import app.codes.PacketQueue;
import app.telteno.ByteUtils;

import android.os.Handler;
import android.os.HandlerThread;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import static app.transport.util.Log.logError;
import static app.transport.util.Log.logInfo;
import static app.transport.util.Log.logWarning;

public class PacketTransport implements Link {
    /**
     * Looper thread on which frames are written and Transmission steps run; it is started in the
     * constructor and stopped by close.
     */
    public final HandlerThread thread;
    public final Handler handler;
    public Listener listener;
    /**
     * The most recent transfer; each accepted send replaces it, and it stays in place after the
     * transfer ends, so a late ack still reaches it.
     */
    public Transmission transmission;
    /**
     * Payload bytes gathered so far for the message being reassembled; it is replaced with an
     * empty array at each start or single frame and set to null after a gap.
     */
    public byte[] receiveBuffer;
    /**
     * Countdown state for reassembly: the index of the last accepted frame, 1 when the frame being
     * handled completes the message, -1 after completion, and -2 after a gap, which discards
     * continuations until a new start or single frame.
     */
    public int expectedIndex;
    /**
     * Single-transfer gate: send or handshakeTransfer sets it, and it is cleared when the last
     * frame is sent, after the third failure, or by finishIfDone.
     */
    public AtomicBoolean sending = new AtomicBoolean(false);
    /**
     * Frame size in bytes including the six-byte header; non-OTA outbound frames carry mtu - 6
     * payload bytes, so it must exceed 6 before sending, and inbound start frames are taken to
     * carry mtu - 6 payload bytes.
     */
    public int mtu;
    /**
     * Bumped for each send of type 0xA0, 5, 7, 12 or 13; as a short it wraps from 32767 to -32768,
     * which the header then holds as 0x8000.
     */
    public short sequence = 0;
    /**
     * Sequence of the last completed incoming type 5 or 7 message, used to drop a retransmitted
     * copy of it.
     */
    public short lastSequence = 0;
    /**
     * Moves to AUTHENTICATING on a 0x80 indicate and to AUTHENTICATED on 0x90; isAuthenticated
     * reads it.
     */
    public AuthState authState = AuthState.NONE;
    /**
     * Secret passed to listener.calResponseNum during the 0x80 challenge; setKey must run before
     * that indicate arrives.
     */
    public String key;

    /**
     * 认证状态枚举
     */
    public enum AuthState {
        /**
         * 未认证
         */
        NONE,
        /**
         * 认证中
         */
        AUTHENTICATING,
        /**
         * 已认证
         */
        AUTHENTICATED
    }

    /**
     * Starts the handler thread at once, so each instance owns a live thread until close.
     */
    public PacketTransport() {
        thread = new HandlerThread("oldMessageHandler");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Writes the header and then data[from, to); len is written as given rather than derived from
     * the slice, so a start frame can state the total payload length while holding only its first
     * chunk. Example: type 5, index 0xF1, seq 3 and three bytes give 05 F1 00 03 00 03 followed by
     * those bytes.
     */
    public static byte[] buildFrame(byte type, int index, int seq, int len, byte[] data, int from, int to) {
        int size = to - from;
        ByteBuffer frame = ByteBuffer.allocate(size + 6);
        frame.order(ByteOrder.BIG_ENDIAN);
        frame.put(type);
        frame.put((byte) index);
        frame.putShort((short) seq);
        frame.putShort((short) len);
        frame.put(data, from, size);
        return frame.array();
    }

    // The chunk is wrapped as TLV items (tag 19: packet count, tag 20: chunk data) behind a 0x02 marker
    public static byte[] buildFragment(byte type, int seq, int count, byte[] data, int from, int to) {
        int size = to - from;
        ByteBuffer chunk = ByteBuffer.allocate(size);
        chunk.put(data, from, size);
        // Each fragment is framed with index 0xF1 and the TLV payload length, so on the wire every
        // fragment looks like a single frame and the count item carries its countdown position.
        PacketQueue.enqueue((short) 19, (short) 4, ByteUtils.intToBytes(count));
        PacketQueue.enqueue((short) 20, (short) chunk.array().length, chunk.array());
        byte[] payloadBytes = PacketQueue.buildPacket((byte) 2);
        ByteBuffer frame = ByteBuffer.allocate(payloadBytes.length + 6);
        frame.order(ByteOrder.BIG_ENDIAN);
        frame.put(type);
        frame.put((byte) 0xF1);
        frame.putShort((short) seq);
        frame.putShort((short) payloadBytes.length);
        frame.put(payloadBytes);
        return frame.array();
    }

    @Override
    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public boolean isAuthenticated() {
        return authState == AuthState.AUTHENTICATED;
    }

    @Override
    public void send(int type, byte[] data, boolean needAck, long acTimeout, TransferCallback callback) {
        // Null data is rejected with IllegalArgumentException before the sending flag is touched.
        if (data != null) {
            // Claims the single transfer slot; if a transfer is already running nothing is queued,
            // and the listener, when set, gets onRejected with the type's low byte.
            if (sending.compareAndSet(false, true)) {
                Queue<byte[]> queue;
                boolean ota = false;
                int seq = 0;
                // Only these types get a fresh sequence number; all others go out with sequence 0.
                // The 0xA0 test compares low bytes, so any type whose low byte is 0xA0 takes the
                // OTA path.
                if ((byte) type == (byte) 0xA0 || type == 5 || type == 7 || type == 12 || type == 13) {
                    sequence++;
                    seq = sequence;
                }
                if ((byte) type == (byte) 0xA0) {
                    ota = true;
                    // OTA frames use a fixed 166-byte size whatever setMtu stored, giving 160-byte
                    // chunks.
                    int realMtu = 166; // 真实MTU
                    byte realType = (byte) type;
                    queue = new LinkedList<>();

                    // Ceiling division: 400 bytes gives 400/160 = 2 remainder 80, so 3 fragments
                    // covering bytes 0-160, 160-320 and 320-400, with counts 3, 2 and 1.
                    int realSplit = data.length / (realMtu - 6);
                    if (data.length % (realMtu - 6) != 0) {
                        realSplit += 1;
                    }
                    // A payload of at most 160 bytes goes out as one plain frame, without the TLV
                    // wrapping.
                    if (realSplit == 1) {
                        queue.offer(buildFrame(realType, 0xF1, seq, data.length, data, 0, data.length));
                    } else {
                        int realIndex = 0;
                        // Start of many
                        queue.offer(buildFragment(realType, seq, realSplit, data, 0, realMtu - 6));

                        // Many
                        realIndex = realMtu - 6;
                        for (int i = 1; i < realSplit; i++) {
                            if (i != realSplit - 1) {
                                queue.offer(buildFragment(realType, seq, realSplit - i, data, realIndex, realIndex + realMtu - 6));
                            } else {
                                // End of many
                                queue.offer(buildFragment(realType, seq, realSplit - i, data, realIndex, data.length));
                            }
                            realIndex += realMtu - 6;
                        }
                    }
                } else {
                    byte realType = (byte) type;
                    int realMtu = mtu;
                    queue = new LinkedList<>();

                    // Same ceiling split by mtu - 6: with mtu 23 and 40 bytes, 40/17 = 2 remainder
                    // 6, so 3 frames.
                    int realSplit = data.length / (realMtu - 6);
                    if (data.length % (realMtu - 6) != 0) {
                        realSplit += 1;
                    }
                    if (realSplit == 1) {
                        queue.offer(buildFrame(realType, 0xF1, seq, data.length, data, 0, data.length));
                    } else {
                        int realIndex = 0;
                        // The start frame's index is 0xA0 plus the frame count, and its length
                        // field holds the whole payload length. Following frames count down to 1,
                        // and each length field holds only that frame's chunk. For the 40-byte
                        // example: 0xA3 with bytes 0-17, then 2 with 17-34, then 1 with the last 6
                        // bytes.
                        queue.offer(buildFrame(realType, 0xA0 + realSplit, seq, data.length, data, 0, realMtu - 6));

                        realIndex = realMtu - 6;
                        for (int i = 1; i < realSplit; i++) {
                            if (i != realSplit - 1) {
                                queue.offer(buildFrame(realType, realSplit - i, seq, realMtu - 6, data, realIndex, realIndex + realMtu - 6));
                            } else {
                                queue.offer(buildFrame(realType, realSplit - i, seq, data.length - realIndex, data, realIndex, data.length));
                            }
                            realIndex += realMtu - 6;
                        }
                    }
                }
                // The Transmission is built on the caller's thread, but its first frame is written
                // on the handler thread.
                transmission = new Transmission(queue, data.length, needAck, acTimeout, ota, callback);
                handler.post(transmission.sendNext);
            } else if (listener != null) {
                listener.onRejected((byte) type);
            }
        } else {
            throw new IllegalArgumentException("data is Null!");
        }
    }

    @Override
    public void onReceive(byte[] data) {
        // Null input and frames shorter than the six-byte header are ignored without any reply.
        if (data != null && data.length >= 6) {
            logInfo("Data content : " + HexUtil.toHex(data));
            if (data[0] != 0x0F) {
                logInfo(
                        "data content: " + HexUtil.toHex(data) +
                                "data length" + data.length);
            }
            if (data[0] == (byte) 0xA0 || data[0] == (byte) 0xA2) {// 发oat指令头为A0，ack为A2，oat使用完整的协议头组包
                if (transmission != null) {

                    // Any 0xA0 or 0xA2 frame first cancels the running transmission's retry
                    // timeout, and releases the sending flag if every frame was written; the
                    // listener must be set here, because onStop is called without a null check.
                    transmission.finishIfDone();

                    listener.onStop(5);

                    listener.onStop(7);
                }
                ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
                byte type = byteBuffer.get();
                int index = (byteBuffer.get() & 0xFF);
                int sequence = byteBuffer.getShort();
                int len = byteBuffer.getShort();
                // The length is read as a signed short; adding 65536 maps, for example, 0xFFFF
                // from -1 back to 65535.
                if (len < 0) {
                    len += 65536;
                }
                logInfo("DATA LEN: " + len);
                // Index 0xF1 is a whole message in one frame; a length larger than the bytes
                // present draws a NAK with code 12, and the frame is dropped.
                if (index == 0xF1) {
                    // 单包（无分包）
                    if (len > data.length - 6) {
                        logError("error when receive package!");
                        sendAck((byte) 0xA1, data, 12);
                        return;
                    }
                    // 初始化缓存
                    receiveBuffer = new byte[0];
                    // An expectedIndex of 1 marks that the frame being handled completes the
                    // message.
                    expectedIndex = 1;
                } else if (index > 0xA0) {
                    // 大包的第一个包
                    if (mtu > data.length) {
                        logError("error when receive package!");
                        return;
                    }
                    // 初始化缓存
                    receiveBuffer = new byte[0];
                    // A start frame must be at least mtu bytes long. Its length field holds the
                    // total, so the chunk length is taken as mtu - 6 instead, and expectedIndex
                    // becomes the frame count, e.g. 0xA3 sets 3.
                    expectedIndex = index - 0xA0;
                    len = mtu - 6;
                } else {
                    // 大包的后续包
                    if (expectedIndex == -2) {
                        // 接收时遇到丢包，后续的包全部抛弃
                        return;
                    }
                    // 检查是否有错误
                    if (len > data.length - 6 || expectedIndex != index + 1) {
                        // A continuation must carry index expectedIndex - 1: after 0xA3 only index
                        // 2 is accepted, then 1. A truncated frame is dropped without a reply,
                        // while a gap or reorder sends NAK code 10 and sets expectedIndex to -2,
                        // so the rest of the message is discarded.
                        if (len > data.length - 6) {
                            logError("error when receive package!");
                            return;
                        } else {
                            logError("Received packet reordered or dropped");
                        }// 遇到丢包，直接丢弃，并用NAK通知发送端。
                        sendAck((byte) 0xA1, data, 10);
                        expectedIndex = -2;// 修改状态，表示已进入异常状态，抛弃后续接收的包。
                        receiveBuffer = null;
                        return;
                    }
                    // Index 1 leaves expectedIndex at 1, which completes the message below.
                    expectedIndex = index;
                }
                // For types 0xA0, 5 and 7, the start or single frame and the final frame are acked
                // with code 0 before the duplicate check, so a retransmission of an already
                // delivered message is acked again. The sleep then holds the delivering thread for
                // 200 ms.
                if ((type == (byte) 0xA0 || type == 5 || type == 7) && (index >= 0xA0 || index == 0x01)) {
                    sendAck((byte) 0xA1, data, 0);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        // Ignored
                    }
                }

                // Duplicate detection compares only with the sequence of the last completed type 5
                // or 7 message; a matching frame's bytes are not appended.
                if ((type == 5 || type == 7) && sequence == lastSequence) {
                    logWarning("Useless retransmission, dropped");
                } else {
                    // Appends len payload bytes from after the header by copying into a new array,
                    // so each frame costs a copy of everything buffered so far.
                    byte[] current = receiveBuffer;
                    receiveBuffer = new byte[current.length + len];
                    System.arraycopy(current, 0, receiveBuffer, 0, current.length);
                    System.arraycopy(data, 6, receiveBuffer, current.length, len);
                    // Reaching 1 means every frame arrived; -1 then marks the message finished, so
                    // a stray continuation fails the index check.
                    if (expectedIndex == 1) {
                        expectedIndex = -1;
                        logInfo("package received: " + HexUtil.toHex(receiveBuffer));
                        if (type == 5 || type == 7) {
                            lastSequence = (short) sequence;
                        }
                        if (type == (byte) 0xA0) {
                            // OTA replies are little-endian: the first byte is the reply kind and
                            // the second the result. Kind 1 goes to the listener; kind 2 with
                            // result 0 acknowledges the current OTA fragment and lets the
                            // Transmission move to the next one.
                            ByteBuffer otaBuffer = ByteBuffer.wrap(receiveBuffer).order(ByteOrder.LITTLE_ENDIAN);
                            byte otaType = otaBuffer.get();
                            byte otaResult = otaBuffer.get();
                            if (otaType == 1) {
                                if (listener != null) {
                                    listener.onPacket(type, receiveBuffer);
                                }
                            } else if (otaType == 2) {
                                if (otaResult == 0) {
                                    logError("Do next");
                                    transmission.onAck();
                                } else if (otaResult == 35) {
                                    otaBuffer.getShort();
                                    otaBuffer.getShort();
                                    otaBuffer.getInt();
                                }
                            }
                        } else if (type == (byte) 0xA2) {
                            // Two bytes are skipped (in the layout sendAck writes, these echo the
                            // sequence), then come the acked type and a result where 0 is success.
                            // A successful ack of 0xA0 cancels the timeout and frees the slot once
                            // nothing is left to send.
                            ByteBuffer ackBuffer = ByteBuffer.wrap(receiveBuffer).order(ByteOrder.BIG_ENDIAN);
                            ackBuffer.getShort();  // 长度
                            byte ackType = ackBuffer.get(); // 类型
                            byte ackResponse = ackBuffer.get(); // 0 为成功
                            if (ackType == (byte) 0xA0) {
                                if (transmission != null) {
                                    if (ackResponse == 0) {
                                        transmission.finishIfDone();
                                    } else {
                                        logInfo("nak" + ackResponse);
                                    }
                                } else {
                                    logWarning("No transmission but ack packet received");
                                }
                            } else {
                                logWarning("Drop ack to invalid type " + ackType);
                            }
                        } else {
                            if (listener != null) {
                                listener.onPacket(type, receiveBuffer);
                            }
                        }
                    }
                }
            } else {
                // Non-OTA frames follow the same header and reassembly rules as above, but NAKs
                // and acks go out with type 0x01, and only types 5 and 7 are acked.
                ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
                byte type = byteBuffer.get();            // 类型
                logInfo("DATA Type: " + type);
                int index = byteBuffer.get() & 0xFF;      // packet index
                int sequence = byteBuffer.getShort();  // 数据流水序列号
                int len = byteBuffer.getShort();         // length
                if (len < 0) {
                    len += 65536;            // 负值修正为范围内的长度值
                }
                logInfo("DATA LEN: " + len);

                if (index == 0xF1) {
                    // 单包（无分包）
                    if (len > data.length - 6) {
                        logError("error when receive package!");
                        sendAck((byte) 0x01, data, 12);
                        return;
                    }
                    // 初始化缓存
                    receiveBuffer = new byte[0];
                    expectedIndex = 1;
                } else if (index > 0xA0) {
                    // 大包的第一个包
                    if (mtu > data.length) {
                        logError("error when receive package!");
                        return;
                    }
                    // 初始化缓存
                    receiveBuffer = new byte[0];
                    expectedIndex = index - 0xA0;
                    len = mtu - 6;
                } else {
                    // 大包的后续包
                    if (expectedIndex == -2) {
                        // 接收时遇到丢包，后续的包全部抛弃
                        return;
                    }
                    // 检查是否有错误
                    if (len > data.length - 6 || expectedIndex != index + 1) {
                        if (len > data.length - 6) {
                            logError("error when receive package!");
                            return;
                        } else {
                            logError("Received packet reordered or dropped");
                        }
                        // 遇到丢包，直接丢弃，并用NAK通知发送端。
                        sendAck((byte) 0x01, data, 10);
                        expectedIndex = -2;// 修改状态，表示已进入异常状态，抛弃后续接收的包。
                        receiveBuffer = null;
                        return;
                    }
                    expectedIndex = index;
                }
                if ((type == 5 || type == 7) && (index >= 0xA0 || index == 0x01)) {
                    sendAck((byte) 0x01, data, 0);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        // Ignored
                    }
                }

                if ((type == 5 || type == 7) && sequence == lastSequence) {
                    logWarning("Useless retransmission, dropped");
                } else {
                    byte[] current = receiveBuffer;
                    receiveBuffer = new byte[current.length + len];
                    System.arraycopy(current, 0, receiveBuffer, 0, current.length);
                    System.arraycopy(data, 6, receiveBuffer, current.length, len);

                    if (expectedIndex == 1) {
                        expectedIndex = -1;

                        logInfo("package received: " + HexUtil.toHex(receiveBuffer));

                        if (type == 5 || type == 7) {
                            lastSequence = (short) sequence;
                        } else if (type == 50) {
                            // Type 50 payloads are logged as text in the platform default charset
                            // and then still reach the listener through the default case.
                            logInfo("Version:" + new String(receiveBuffer));
                        }

                        switch (type) {
                            // Type 2 carries acks for this class's own sequenced sends (5, 7,
                            // 0x0C, 0x0D). A result of 0 advances the Transmission; any other
                            // result cancels the pending timeout and hands the code to NakRunnable
                            // on the handler thread.
                            case 2:
                                // 双向传输的ACK
                                ByteBuffer ackBuffer = ByteBuffer.wrap(receiveBuffer).order(ByteOrder.BIG_ENDIAN);
                                ackBuffer.getShort();  // 长度
                                byte ackType = ackBuffer.get(); // 类型
                                byte ackResponse = ackBuffer.get();         // 0 为成功
                                if (ackType == 0x05 || ackType == 0x07 || ackType == 0x0C || ackType == 0x0D) {
                                    if (transmission != null) {
                                        if (ackResponse == 0) {
                                            transmission.onAck();
                                        } else {
                                            // NAK
                                            transmission.owner.handler.removeCallbacks(transmission.onTimeout);
                                            transmission.owner.handler.post(new NakRunnable(transmission, ackResponse));
                                        }
                                    } else {
                                        logWarning("No transmission but ack packet received");
                                    }
                                } else {
                                    logWarning("Drop ack to invalid type " + ackType);
                                }
                                break;
                            default:
                                if (listener != null) {
                                    listener.onPacket(type, receiveBuffer);
                                }
                                break;
                        }// END SWITCH
                    }// END IF
                }
            }
        }
    }

    @Override
    public void onIndicate(byte[] data) {
        // Dispatches on the first byte only; data must be non-empty, and the listener must be set
        // for 0x80, 0x90 and 0x09.
        switch (data[0]) {
            case (byte) 0x80:
                // 当前连接正处于认证中
                authState = AuthState.AUTHENTICATING;

                // Copies data[1..4] into indata: in indata[i] = data[++i] the left index is
                // evaluated before the increment, so i = 0 stores data[1], up to indata[3] =
                // data[4]. The indicate must therefore be at least 5 bytes.
                byte[] indata = new byte[4];
                int i = 0;
                while (i < 4) {
                    indata[i] = data[++i];
                }
                logInfo("配对应答随机数:" + HexUtil.toHex(indata));
                // The key bytes use the platform default charset.
                int num = listener.calResponseNum(data, ByteUtils.bytesToInt(indata), key.getBytes());
                logInfo("random num is in hex: " + HexUtil.toHex(ByteUtils.intToBytes(num)));
                logInfo("random num is in decimal: " + num + "");

                // The response number is packed little-endian and sent as type 0x08 through
                // handshakeTransfer, without sequence or ack and with no delay between frames; if
                // another transfer holds the sending flag, it is rejected instead.
                byte[] newData = new byte[4];
                ByteBuffer buffer = ByteBuffer.wrap(newData);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                buffer.putInt(num);
                newData = buffer.array();
                handshakeTransfer(0x08,
                        newData,
                        false,
                        0L,
                        new AuthResponseCallback(this));

                break;
            case (byte) 0x90:
                authState = AuthState.AUTHENTICATED;
                logInfo(
                        "配对应答:" + HexUtil.toHex(data) +
                                "\t" + "配对认证成功");
                listener.onHandshakeAck();

                break;
            // 0x09 indicates are passed straight back to the listener's send without a write
            // callback; 0x20 is ignored.
            case 0x09:
                listener.send(data, null);
                break;
            case 0x20:
                break;
            default:
                logError("Unknown indicate packet " + HexUtil.toHex(data));

        }// END SWITCH
    }

    // Sends without a sequence number, always split by the current MTU
    private void handshakeTransfer(int type, byte[] data, boolean needAck, long timeout, TransferCallback callback) {
        if (sending.compareAndSet(false, true)) {
            byte realType = (byte) type;
            int realMtu = mtu;
            Queue<byte[]> queue = new LinkedList<>();

            // Splitting mirrors the non-OTA branch of send, so mtu must exceed 6 here too.
            int realSplit = data.length / (realMtu - 6);
            if (data.length % (realMtu - 6) != 0) {
                realSplit += 1;
            }
            if (realSplit == 1) {
                queue.offer(buildFrame(realType, 0xF1, 0, data.length, data, 0, data.length));
            } else {
                queue.offer(buildFrame(realType, 0xA0 + realSplit, 0, data.length, data, 0, realMtu - 6));

                int realIndex = realMtu - 6;
                for (int i = 1; i < realSplit; i++) {
                    if (i != realSplit - 1) {
                        queue.offer(buildFrame(realType, realSplit - i, 0, realMtu - 6, data, realIndex, realIndex + realMtu - 6));
                    } else {
                        queue.offer(buildFrame(realType, realSplit - i, 0, data.length - realIndex, data, realIndex, data.length));
                    }
                    realIndex += realMtu - 6;
                }
            }
            transmission = new Transmission(queue, data.length, needAck, timeout, false, callback);
            handler.post(transmission.sendNext);
        } else if (listener != null) {
            listener.onRejected((byte) type);
        }
    }

    @Override
    public void close() {
        // The failure report is queued before quitSafely so that it still runs: quitSafely
        // delivers messages already due and drops delayed ones, such as a pending sendNext or
        // timeout. The callback hears of the close only if a transfer is still flagged as sending.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (transmission != null && transmission.callback != null && sending.get()) {
                    transmission.callback.onFailure(new ClosedException("Closed"));
                }
            }
        });
        thread.quitSafely();
    }

    @Override
    public byte[] buildDisconnect() {
        // A bare header: type 0x0A, single-frame index 0xF1, sequence 0 and length 0, with no
        // payload.
        return new byte[]{0x0A, (byte) 0xF1, 0x00, 0x00, 0x00, 0x00};
    }

    /**
     * 应答
     */
    public final void sendAck(byte typeToAck, byte[] data, int code) {
        // Builds a ten-byte single frame: a header with typeToAck, 0xF1, sequence 0 and length 4,
        // then bytes 2-3 of the received frame, its type byte and the result code. This class uses
        // 0 for success, 10 for a gap or reorder and 12 for a truncated single frame. It bypasses
        // the sending flag, so an ack can go out during a transfer.
        byte[] ack = new byte[10];
        ByteBuffer byteBuffer = ByteBuffer.wrap(ack).order(ByteOrder.BIG_ENDIAN);
        byteBuffer.put(typeToAck)// 类型
                .put((byte) 0xF1)   // 序号
                .putShort((short) 0x00)//数据流水序列号
                .putShort((short) 0x04)//长度
                .put(data, 2, 2) // sending sequence
                .put(data[0])  // 类型
                .put((byte) code);
        listener.send(ack, null);
        logInfo("Do write ack:" + HexUtil.toHex(ack));
    }

    /**
     * Holds one outgoing transfer: it walks the frame queue with an iterator, writing one frame at
     * a time, and chains its steps as Runnables on the owner's handler. A frame that needs an ack
     * arms a 1500 ms timeout, which onAck cancels, while a timeout restarts the whole queue.
     */
    class Transmission {
        public final Queue<byte[]> packets;
        public final int totalLength;
        public final boolean ackRequired;
        public final long timeout;
        public final TransferCallback callback;
        public Iterator<byte[]> iterator;
        public boolean otaMode;
        /**
         * Payload bytes reported as sent, excluding framing overhead.
         */
        public int sentOffset = 0;
        /**
         * Counts failures across the whole transfer; a restart does not reset it.
         */
        public int retryCount = 0;
        public int pendingCount = 0;
        /**
         * Zero-based position of currentPacket; -1 before the first frame.
         */
        public int index = -1;
        public byte[] currentPacket;
        /**
         * Whether the frame just written must be acked before the transfer moves on.
         */
        public boolean awaitingAck = false;
        public Runnable sendNext = new Runnable() {
            @Override
            public void run() {
                // 将当前要发送的包写入payload，迭代器检验。
                index++;
                // next() relies on a frame remaining; sendNext is posted only at the start, after
                // a restart, or from onSent when hasNext is true.
                currentPacket = iterator.next();
                transmitPacket(otaMode);
            }
        };
        public Runnable onSent = new Runnable() {
            @Override
            public void run() {
                // An OTA fragment wraps its chunk in 13 more bytes (marker, count and data tags).
                sentOffset += (currentPacket.length - (otaMode && (index > 0 || iterator.hasNext()) ? 19 : 6));
                // The transfer's timeout value serves here as the delay before the next frame;
                // both branches post the same delay, and the first also clears awaitingAck.
                if (iterator.hasNext()) {
                    if (awaitingAck) {
                        awaitingAck = false;
                        handler.postDelayed(sendNext, timeout);
                    } else {
                        handler.postDelayed(sendNext, timeout);
                    }
                } else {
                    // After the last frame, the slot is released and onSuccess fires before the
                    // final onProgress, so a progress report can follow success.
                    sending.set(false);
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }
                if (callback != null) {
                    callback.onProgress(sentOffset, totalLength, currentPacket);
                }

            }
        };
        public Runnable onTimeout = new Runnable() {
            @Override
            public void run() {
                logInfo("Package timeout, retry...");
                onFailure(new TimeoutException());
            }
        };
        public Runnable onWritten = new Runnable() {
            @Override
            public void run() {
                // If this frame must be acked, this waits up to 1500 ms for onAck; otherwise it
                // goes straight to onSent.
                pendingCount = 0;
                if (awaitingAck) {
                    handler.postDelayed(onTimeout, 1500);
                } else {
                    handler.post(onSent);
                }
            }
        };
        public WriteCallback writeCallback = new WriteCallbackImpl(this);
        public final PacketTransport owner = PacketTransport.this;

        public Transmission(Queue<byte[]> packets, int totalLength, boolean ackRequired, long timeout, boolean otaMode, TransferCallback callback) {
            this.packets = packets;
            this.totalLength = totalLength;
            this.ackRequired = ackRequired;
            this.timeout = timeout;
            this.callback = callback;
            this.iterator = packets.iterator();
            this.otaMode = otaMode;
        }

        public void transmitPacket(boolean otaMode) {
            // In OTA mode every frame waits for an ack when ackRequired is set; otherwise only the
            // first and last frames do, and a single-frame transfer counts as both.
            awaitingAck = otaMode ? ackRequired :
                    ackRequired && (index == 0 || !iterator.hasNext());
            logInfo("Do write " + HexUtil.toHex(currentPacket));
            owner.listener.send(currentPacket, writeCallback);
        }


        /**
         * The third failure ends the transfer with that exception; before it, each failure
         * restarts from the first frame with progress reset, so a transfer makes at most three
         * attempts.
         */
        public void onFailure(TransportException e) {
            retryCount++;
            if (retryCount >= 3) {
                owner.sending.set(false);
                if (callback != null) {
                    callback.onFailure(e);
                }
            } else {
                iterator = packets.iterator();
                index = -1;
                sentOffset = 0;
                pendingCount = 0;
                owner.handler.post(sendNext);
            }
        }

        /**
         * Cancels the pending timeout and releases the sending flag only once every frame has been
         * taken from the iterator; it calls neither onSuccess nor onProgress.
         */
        void finishIfDone() {
            owner.handler.removeCallbacks(onTimeout);
            if (!iterator.hasNext()) {
                owner.sending.set(false);
            }
        }

        /**
         * Runs onSent directly on the calling thread, so the next frame is scheduled from wherever
         * the ack was parsed; an ack that arrives while none is awaited is only logged.
         */
        void onAck() {
            owner.handler.removeCallbacks(onTimeout);
            if (awaitingAck) {
                onSent.run();
            } else {
                logWarning("Not waiting but ack packet received");
            }
        }

    }
}

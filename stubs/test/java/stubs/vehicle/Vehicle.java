package stubs.vehicle;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.codec.PacketUtils;
import stubs.dkfjava.ShadowDkfBase;

/**
 * Stand-in for the vehicle, a BLE peripheral, attached through Robolectric's Bluetooth shadows. It
 * serves the fff0 service (fffa write, fffb notify, fff1 read), pairs (0x80 challenge, checks the
 * 0x08 answer with the pairing function it shares with the dkf_java stand-in, 0x90 or drops the
 * link), and on the frame protocol ACKs and answers: type 5 in the type-5 format of ShadowDkfBase
 * (with a scripted status per op), 7, 12 and 50; 13 is ACKed only; the raw 0A F1 00 00 00 00 drops
 * the link. With {@link #control} it is a mode-1 vehicle: it also serves the control
 * characteristic fff0 and speaks the packet protocol on it instead (SessionBridge): it answers
 * the app's REQUEST with a SEED, checks the RESPONSE with the protocol's auth key function and
 * sends the RESULT; it ACKs a complete NORMAL message, NAKs a gap, re-ACKs a message it already has
 * and answers the message [type][data] as above, with a NORMAL or FAST message like the request;
 * DISCONNECT drops the link. Everything it sends goes out from its own thread.
 */
public class Vehicle {
    public static final UUID SERVICE = uuid("fff0"), WRITE = uuid("fffa"), NOTIFY = uuid("fffb"),
            READ = uuid("fff1"), CONTROL = uuid("fff0"), CCCD = uuid("2902");

    public final String mac;
    public final String key;
    public final BluetoothDevice device;
    /**
     * Status answered per type-5 op (1 SK begin ... 5 vehicle op); absent = 0 (ok).
     */
    public final Map<Integer, Integer> status = new ConcurrentHashMap<>();
    public static final Integer NOT_IN_ACCESS_LIST = 0x8C00000E, NOT_INITIALISED = 0x8C000009;
    /**
     * Every complete message received, as [type][data], retransmissions included.
     */
    public final List<byte[]> messages = new CopyOnWriteArrayList<>();
    /**
     * A silent vehicle neither ACKs nor answers frames.
     */
    public volatile boolean silent;
    /**
     * Mode 1: the number of the next NORMAL packet to lose (once); 0 loses none.
     */
    public volatile int lose;
    public boolean control;
    public String version = "V1.0.0";
    public final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "vehicle");
        t.setDaemon(true);
        return t;
    });

    // The current connection, touched only on the vehicle thread (or in the app's GATT calls).
    BluetoothGatt gatt;
    BluetoothGattCallback app;
    BluetoothGattCharacteristic notify, ctl;
    int frame;
    boolean cccd, challenged;
    int random, expect, lastSeq;
    ByteArrayOutputStream buf;
    // mode 1: its own session counter, the message being received and the last one complete
    int session, inSession, inNumber, done;
    byte[] seed;

    public static UUID uuid(String short16) {
        return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * A vehicle advertising as "KEY-" + key at mac; the key (the vehicle id) is its pairing key.
     */
    public Vehicle(String mac, String key) {
        this.mac = mac;
        this.key = key;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName("KEY-" + key);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
    }

    void attach(BluetoothGatt g) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        n.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(n);
        service.addCharacteristic(new BluetoothGattCharacteristic(READ,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(CONTROL,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        if (control) {
            service.addCharacteristic(c);
        }
        shadowOf(g).addDiscoverableService(service);
        shadowOf(g).allowCharacteristicNotification(n);
        shadowOf(g).allowCharacteristicNotification(c);
        BluetoothGattCallback appCallback = shadowOf(g).getGattCallback();
        shadowOf(g).setGattCallback(new Peer(appCallback));
        thread.execute(() -> {
            gatt = g;
            app = appCallback;
            notify = n;
            ctl = c;
            session = inSession = done = 0;
            seed = null;
            frame = 0;
            cccd = challenged = false;
            buf = null;
            lastSeq = -1;
            shadowOf(g).notifyConnection(mac);
        });
    }

    /**
     * Sends a message to the app on the frame protocol (fragmented by the frame size), or as a
     * NORMAL message [type][data] in mode 1 (seq unused).
     */
    public void send(int type, int seq, byte[] data) {
        thread.execute(() -> {
            if (control) {
                sendPackets(1, message(type, data));
            } else {
                sendNow(type, seq, data);
            }
        });
    }

    /**
     * Drops the link, as when the vehicle goes out of range.
     */
    public void dropLink() {
        thread.execute(this::drop);
    }

    /**
     * A packet written on the control characteristic (mode 1): [type][session][reliable][number]
     * [total length LE u16][crc LE u16][data], type 0 RESPONSE (the app's ACKs, not needed here),
     * 1 NORMAL, 2 FAST (one packet), 3 CONTROL ([message type][body]).
     */
    protected void onControl(byte[] p) {
        if (gatt == null || p.length < 8) {
            return;
        }
        int type = p[0], s = p[1] & 0xFF, reliable = p[2] & 0xFF, number = p[3] & 0xFF;
        int total = (p[4] & 0xFF) | (p[5] & 0xFF) << 8;
        byte[] data = Arrays.copyOfRange(p, 8, p.length);
        if (type == 3 && data[0] == 0) {
            seed = new byte[4];
            new SecureRandom().nextBytes(seed);
            sendPackets(3, new byte[]{1, seed[0], seed[1], seed[2], seed[3]});
        } else if (type == 3 && data[0] == 2) {
            boolean ok = seed != null && Arrays.equals(Arrays.copyOfRange(data, 1, data.length), PacketUtils.buildAuthKey(key, seed));
            sendPackets(3, new byte[]{3, (byte) (ok ? 0 : 1)});
        } else if (type == 3 && data[0] == 4) {
            drop();
        } else if (type == 2) {
            received(2, data);
        } else if (type == 1 && number == lose) {
            lose = 0;
        } else if (type == 1 && s == done) {
            ack(s, reliable, inNumber);
        } else if (type == 1) {
            if (number == 1) {
                buf = new ByteArrayOutputStream();
                inSession = s;
                inNumber = 0;
            }
            if (s != inSession || number != inNumber + 1) {
                ack(s, reliable, s == inSession ? inNumber : 0);
                return;
            }
            buf.write(data, 0, data.length);
            inNumber = number;
            if (buf.size() == total) {
                done = s;
                ack(s, reliable, number);
                received(1, buf.toByteArray());
            }
        }
    }

    void received(int type, byte[] message) {
        messages.add(message);
        byte[] reply = answer(message[0] & 0xFF, Arrays.copyOfRange(message, 1, message.length));
        if (reply != null) {
            sendPackets(type, message(message[0], reply));
        }
    }

    /**
     * An ACK (number = the last packet of the message) or a NAK (the last packet received).
     */
    void ack(int s, int reliable, int number) {
        notify(packet(0, s, reliable, number, 0, 0, new byte[0]));
    }

    /**
     * Sends a message in packets of 172 data bytes; NORMAL ones get the next session.
     */
    void sendPackets(int type, byte[] message) {
        int s = type == 1 ? session = session % 255 + 1 : 0, crc = 0xFFFF;
        for (int from = 0, n = 1; n == 1 || from < message.length; from += 172, n++) {
            byte[] chunk = Arrays.copyOfRange(message, from, Math.min(from + 172, message.length));
            crc = PacketUtils.crc16(crc, chunk);
            notify(packet(type, s, type == 1 ? 1 : 0, n, message.length, crc, chunk));
        }
    }

    static byte[] packet(int type, int s, int reliable, int number, int total, int crc, byte[] data) {
        return ByteBuffer.allocate(8 + data.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) type).put((byte) s)
                .put((byte) reliable).put((byte) number).putShort((short) total).putShort((short) crc).put(data).array();
    }

    void drop() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(mac);
        }
    }

    void maybeChallenge() {
        if (cccd && frame > 0 && !challenged && !control) {
            challenged = true;
            random = new SecureRandom().nextInt();
            notify(ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x80).putInt(random).array());
        }
    }

    void onFrame(byte[] f) {
        if (gatt == null || f.length < 6) {
            return;
        }
        int type = f[0] & 0xFF, index = f[1] & 0xFF;
        int seq = ((f[2] & 0xFF) << 8) | (f[3] & 0xFF);
        if (type == 0x0A) {
            drop();
        } else if (type == 0x08) {
            int num = ByteBuffer.wrap(f, 6, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (num == ShadowDkfBase.bleAuthDataGen(random, key.getBytes())) {
                notify(new byte[]{(byte) 0x90});
            } else {
                drop();
            }
        } else if (type != 0x01) {
            boolean first = index > 0xA0;
            if (first) {
                buf = new ByteArrayOutputStream();
                expect = index == 0xF1 ? 1 : index - 0xA0;
            } else if (buf == null || index != expect - 1) {
                buf = null;
                return;
            } else {
                expect = index;
            }
            buf.write(f, 6, f.length - 6);
            boolean last = expect == 1;
            byte[] data = buf.toByteArray();
            if (last) {
                messages.add(message(type, data));
            }
            if (silent || !first && !last) {
                return;
            }
            // ACK the first and the last fragment; a retransmitted message is ACKed, not answered.
            boolean acked = type == 5 || type == 7 || type == 0x0C || type == 0x0D;
            if (acked) {
                notify(new byte[]{2, (byte) 0xF1, 0, 0, 0, 4, f[2], f[3], (byte) type, 0});
            }
            if (last && (!acked || seq != lastSeq)) {
                lastSeq = acked ? seq : lastSeq;
                byte[] reply = answer(type, data);
                if (reply != null) {
                    sendNow(type, seq, reply);
                }
            }
        }
    }

    byte[] answer(int type, byte[] data) {
        switch (type) {
            case 5:
                int op = data[0];
                byte[] body = Arrays.copyOfRange(data, 1, data.length);
                if (op == ShadowDkfBase.SK_BEGIN) {
                    body = new byte[16];
                    new SecureRandom().nextBytes(body);
                } else if (op == ShadowDkfBase.SK_END || op == ShadowDkfBase.CERTIFY) {
                    body = new byte[0];
                    if (op == ShadowDkfBase.CERTIFY && status.getOrDefault(op, 0) == 0) {
                        // A certified key joins the access list: its SK begin is no longer refused.
                        status.remove(ShadowDkfBase.SK_BEGIN, NOT_IN_ACCESS_LIST);
                    }
                }
                return ShadowDkfBase.reply(op, status.getOrDefault(op, 0), body);
            case 7:
                return ByteBuffer.allocate(9).put(new byte[5]).put(data, 2, 4).array();
            case 0x0C:
                return data;
            case 50:
                return version.getBytes();
            default:
                return null;
        }
    }

    void sendNow(int type, int seq, byte[] data) {
        int chunk = frame - 6;
        int n = Math.max(1, (data.length + chunk - 1) / chunk);
        for (int i = 0; i < n; i++) {
            int from = i * chunk, to = Math.min(from + chunk, data.length);
            int index = n == 1 ? 0xF1 : i == 0 ? 0xA0 + n : n - i;
            int len = i == 0 ? data.length : to - from;
            notify(ByteBuffer.allocate(6 + to - from).put((byte) type).put((byte) index).putShort((short) seq)
                    .putShort((short) len).put(data, from, to - from).array());
        }
    }

    void notify(byte[] value) {
        if (gatt != null) {
            BluetoothGattCharacteristic ch = control ? ctl : notify;
            ch.setValue(value);
            app.onCharacteristicChanged(gatt, ch, value);
        }
    }

    public static byte[] message(int type, byte[] data) {
        return ByteBuffer.allocate(1 + data.length).put((byte) type).put(data).array();
    }

    /**
     * Passes every GATT event on to the app and watches the ones a peripheral would see: the
     * CCCD write, the MTU and the written frames (handled later, on the vehicle thread).
     */
    class Peer extends BluetoothGattCallback {
        final BluetoothGattCallback appCallback;

        Peer(BluetoothGattCallback appCallback) {
            this.appCallback = appCallback;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                gatt = null;
            }
            appCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            cccd = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            appCallback.onDescriptorWrite(g, d, status);
            thread.execute(Vehicle.this::maybeChallenge);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            frame = mtu - 3;
            appCallback.onMtuChanged(g, mtu, status);
            thread.execute(Vehicle.this::maybeChallenge);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            byte[] value = ch.getValue().clone();
            boolean frameWrite = ch.getUuid().equals(WRITE);
            appCallback.onCharacteristicWrite(g, ch, status);
            thread.execute(() -> {
                if (frameWrite) {
                    onFrame(value);
                } else {
                    onControl(value);
                }
            });
        }
    }
}

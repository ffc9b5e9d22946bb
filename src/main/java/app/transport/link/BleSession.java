package app.transport.link;

import app.dorletec.GattCharacteristicResolver;
import app.transport.BleManager;
import app.transport.error.TransportException;
import kpp.callback.Promise;
import promise.timeout.TimeoutTimer;

import com.fennetix.ble_sdk.ble.data.BleDevice;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static app.transport.util.Log.logError;
import static app.transport.util.Log.logInfo;

/**
 * One BLE link to a vehicle: the GATT client callbacks, the frame link on top of them and the
 * requests waiting for a reply, one per frame type. BleManager.connect starts it; it reports the
 * paired link to its InitCallback and the end of the link to its LinkListener, both on its
 * LinkHandler. Subclasses give the answer to the vehicle's pairing challenge.
 */
public abstract class BleSession extends BluetoothGattCallback implements Link.Listener {
    /**
     * The Client Characteristic Configuration descriptor. Writing it tells the vehicle to send
     * notifications.
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The ATT MTU before any MTU exchange.
     */
    public static final int DEFAULT_MTU = 23;

    public final BleDevice bleDevice;
    public final LinkListener listener;
    public final LinkHandler handler;
    public final LinkConfig config;
    /**
     * 0 runs PacketTransport, 1 the packet stack of app.auth through SessionBridge; the vehicle's
     * GATT table decides (onServicesDiscovered).
     */
    public int mode;
    public Context context;
    public InitCallback initCallback;
    public BluetoothGatt gatt;
    public GattCharacteristicResolver resolver;
    public Link link;
    /**
     * The thread the link's frames are handled on, so an ACK is never handled before the write
     * completion of the frame it answers.
     */
    public Handler linkHandler;
    public GattWriter writer;
    public LinkDataListener dataListener;
    /**
     * Volatile because GATT callbacks set it and send and isConnected read it on other threads.
     */
    public volatile boolean connected = false;
    public volatile boolean ready = false;
    /**
     * Guarded by this. connect clears it so the same session can be used again.
     */
    public boolean closed = false;
    /**
     * One waiting request per frame type. A second send of the same type replaces the first, which
     * is then settled only by its timer.
     */
    public final Map<Integer, Request> pending = new ConcurrentHashMap<>();
    /**
     * The callback of the message being handed to the link, which a busy link refuses at once.
     */
    public TransferCallback refusable;

    /**
     * Told once whether the link came up paired (onSuccess) or not (onError).
     */
    public interface InitCallback {
        void onError(TransportException error);

        default void onSuccess() {
        }
    }

    /**
     * A request waiting for the vehicle's reply of its frame type.
     */
    public static class Request {
        public final Promise<byte[]> promise;
        public final TimeoutTimer timer;

        public Request(Promise<byte[]> promise, TimeoutTimer timer) {
            this.promise = promise;
            this.timer = timer;
        }
    }

    public BleSession(BleDevice bleDevice, LinkListener listener, LinkHandler handler, LinkConfig config, int mode) {
        this.bleDevice = bleDevice;
        this.listener = listener;
        this.handler = handler;
        this.config = config;
        this.mode = mode;
    }

    /**
     * calResponseNum passes the challenge's random value as the first argument and the key as the
     * second.
     */
    public abstract int generateAuthData(int type, byte[] data);

    /**
     * Starts the GATT connection; BleManager.connect calls it.
     */
    public void connect(Context context, InitCallback callback) {
        // Reset under the lock that close checks, so a reused session starts unpaired and without
        // a link.
        synchronized (this) {
            this.context = context;
            this.initCallback = callback;
            closed = false;
            ready = false;
            link = null;
            writer = null;
        }
        // autoConnect false makes a direct connection attempt. TRANSPORT_LE forces LE on dual-mode
        // devices.
        gatt = bleDevice.device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Ends the link from this side.
     */
    public void disconnect() {
        // Goes through close, so a link that is still setting up also fails its InitCallback.
        close(new TransportException("Disconnected by the app"));
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Sends a request of the given frame type and waits for the vehicle's reply of the same type.
     * The timer is reset now and cancelled on the reply; its own timeout action rejects the promise.
     */
    public synchronized Promise<byte[]> send(final int type, byte[] data, long ackDelay, TimeoutTimer timer) {
        final Promise<byte[]> promise = new Promise<>();
        // Rejects at once with 7015001, without touching pending or the timer.
        if (!connected || link == null) {
            promise.reject(new KPPException(7015001, "Ble not connect"));
            return promise;
        }
        final Request request = new Request(promise, timer);
        pending.put(type, request);
        // Reset before the write is queued, so the wait covers the transfer as well as the reply.
        timer.reset();
        // The vehicle acks only the frame types that carry a sequence number.
        boolean needAck = type == 5 || type == 7 || type == 12 || type == 13;
        link.send(type, data, needAck, ackDelay, new TransferCallback() {
            @Override
            public void onProgress(int sent, int total, byte[] frame) {
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(TransportException failure) {
                // Two-argument remove rejects only if this request is still the one waiting. A
                // reply or a newer send of the same type takes precedence.
                if (pending.remove(type, request)) {
                    request.timer.cancel();
                    promise.reject(new KPPException(7014001, "Send failed: " + failure));
                }
            }
        });
        return promise;
    }

    /**
     * Sends a message without waiting for a reply; a busy link fails it at once.
     */
    public synchronized void send(int type, byte[] data, boolean needAck, long delay, TransferCallback callback) {
        // Lets onRejected fail this callback when the link refuses inside link.send. It is cleared
        // afterwards so a later rejection is not misrouted.
        refusable = callback;
        try {
            link.send(type, data, needAck, delay, callback);
        } finally {
            refusable = null;
        }
    }

    /**
     * Forgets the request of this frame type; a late reply then goes to the dataListener.
     */
    public void cancelRequest(int type) {
        pending.remove(type);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        logInfo("Connection state " + newState + ", status " + status + " " + bleDevice.getAddress());
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            connected = true;
            // Kept so that the disconnect branch can recognise events from an older connection.
            this.gatt = gatt;
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == this.gatt) {
            // A late event of a connection this session has already left is ignored.
            close(new TransportException(status, "Disconnected"));
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        resolver = new GattCharacteristicResolver(gatt);
        if (status != BluetoothGatt.GATT_SUCCESS || !resolver.discoverCharacteristics()) {
            fail(new TransportException(status, "No fff0 service"));
            return;
        }
        // The link protocol: nothing else tells which one a vehicle speaks, so a vehicle whose
        // fff0 service has the control characteristic (fff0) runs the packet stack over it
        // (mode 1), the others the frame protocol (mode 0).
        mode = resolver.controlCharacteristic != null ? 1 : 0;
        if (mode == 1) {
            writer = new GattWriter(gatt, resolver.controlCharacteristic);
            SessionBridge bridge = new SessionBridge();
            // Frames of this link are then handled on its own thread (see linkHandler).
            linkHandler = bridge.handler;
            link = bridge;
        } else {
            writer = new GattWriter(gatt, resolver.writeCharacteristic);
            PacketTransport transport = new PacketTransport();
            linkHandler = transport.handler;
            link = transport;
        }
        // Listener and key are set before notifications are enabled, so the first pairing message
        // finds them.
        link.setListener(this);
        link.setKey(config.key);
        // Mode 1 writes and is notified on the control characteristic; in mode 0 notifications
        // and the pairing messages both come on fffb.
        BluetoothGattCharacteristic notify = notifyCharacteristic();
        BluetoothGattDescriptor cccd = notify.getDescriptor(CCCD);
        // Without the descriptor the vehicle would never notify, so setup fails.
        if (!gatt.setCharacteristicNotification(notify, true) || cccd == null) {
            fail(new TransportException("Notification not enabled"));
            return;
        }
        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // The MTU is requested only after this write completes (onDescriptorWrite), because
        // Android GATT runs one operation at a time.
        gatt.writeDescriptor(cccd);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail(new TransportException(status, "Notification not enabled"));
        } else if (!gatt.requestMtu(config.mtu)) {
            // If requestMtu is refused, setup continues as a failed exchange, so the link still
            // gets a frame size of 20.
            onMtuChanged(gatt, DEFAULT_MTU, BluetoothGatt.GATT_FAILURE);
        }
    }

    /**
     * The frame size is the MTU less the 3-byte ATT header; the link needs it before pairing.
     */
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            if (config.mtuCallback != null) {
                config.mtuCallback.onSetMtuFailure(new TransportException(status, "Mtu not changed"));
            }
            mtu = DEFAULT_MTU;
        } else if (config.mtuCallback != null) {
            config.mtuCallback.onMtuChanged(mtu);
        }
        if (link != null) {
            // For example, an MTU of 23 gives 20-byte frames and 247 gives 244.
            link.setMtu(mtu - 3);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        final byte[] value = characteristic.getValue();
        // Read once, so the posted task uses this notification's link even if connect later clears
        // the field.
        final Link link = this.link;
        if (link == null || value == null || value.length == 0
                || !characteristic.getUuid().equals(notifyCharacteristic().getUuid())) {
            return;
        }
        // Posted to the link's thread, so frames stay in order with the write completions handled
        // there.
        linkHandler.post(new Runnable() {
            @Override
            public void run() {
                // The pairing messages start with bytes that no frame type uses.
                switch (value[0]) {
                    case (byte) 0x80:
                    case (byte) 0x90:
                    case 0x09:
                    case 0x20:
                        link.onIndicate(value);
                        break;
                    default:
                        link.onReceive(value);
                }
            }
        });
    }

    /**
     * The characteristic the vehicle notifies the link's messages on.
     */
    BluetoothGattCharacteristic notifyCharacteristic() {
        return mode == 1 ? resolver.controlCharacteristic : resolver.notifyCharacteristic;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // writer is null until services are discovered, so an earlier completion is ignored.
        if (writer != null) {
            writer.onWrite(status);
        }
    }

    @Override
    public void onRejected(byte type) {
        // Set only during a synchronous send; that caller's callback fails with 9001004.
        if (refusable != null) {
            refusable.onFailure(new TransportException(9001004, "Link busy"));
        }
        // Widened to int so that the boxed key is an Integer and matches the keys send stores.
        Request request = pending.remove((int) type);
        if (request != null) {
            request.timer.cancel();
            request.promise.reject(new KPPException(9001004, "Last operation is not finished"));
        }
    }

    @Override
    public void onStop(int type) {
        // Drops the request without settling it; its timer still runs and rejects it.
        pending.remove(type);
    }

    @Override
    public void onPacket(byte type, byte[] data) {
        // Widened to int so that the boxed key is an Integer and matches the keys send stores.
        Request request = pending.remove((int) type);
        if (request != null) {
            request.timer.cancel();
            request.promise.resolve(data);
        } else if (dataListener != null) {
            dataListener.onData(data);
        }
    }

    @Override
    public int calResponseNum(byte[] raw, int random, byte[] key) {
        return generateAuthData(random, key);
    }

    @Override
    public void onHandshakeAck() {
        // Set before anything else so that close can tell a paired link from a failed setup.
        ready = true;
        BleManager.Holder.INSTANCE.register(bleDevice);
        // InitCallback runs on the session's LinkHandler, not on the link thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                initCallback.onSuccess();
            }
        });
    }

    @Override
    public void send(byte[] data, GattWriter.WriteCallback callback) {
        // writer is set in onServicesDiscovered, before the link exists to ask for writes.
        writer.write(data, callback);
    }

    /**
     * Gives up a link that cannot be set up.
     */
    public void fail(TransportException error) {
        logError("Link setup failed: " + error.getMessage());
        close(error);
    }

    /**
     * Ends the link once: the pending requests and the link's transfer fail, the device leaves
     * the manager, and the listener (and an InitCallback still waiting) is told.
     */
    public void close(final TransportException reason) {
        // Only the first close goes on. Later calls from disconnect, GATT events or fail return
        // here.
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        connected = false;
        // Each key is removed individually, so a reply arriving during close cannot settle the
        // same promise a second time.
        for (Integer type : pending.keySet()) {
            Request request = pending.remove(type);
            if (request != null) {
                request.timer.cancel();
                request.promise.reject(new KPPException(7015001, "Ble not connect"));
            }
        }
        if (link != null) {
            link.close();
        }
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        BleManager.Holder.INSTANCE.onClosed(this);
        // Captured now, so the posted task reports a setup failure only if pairing never
        // completed.
        final boolean wasReady = ready;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!wasReady) {
                    // onError runs only when onSuccess did not, so the callback hears one outcome.
                    initCallback.onError(reason);
                }
                listener.onDisconnected(BleSession.this);
            }
        });
    }
}

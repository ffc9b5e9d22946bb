package app.transport.link;

import app.transport.error.TransportException;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Writes frames to the vehicle's write characteristic (fffa) in order, one write in flight; the
 * session passes each GATT write completion to onWrite.
 */
public class GattWriter {
    public final BluetoothGatt gatt;
    public final BluetoothGattCharacteristic characteristic;
    public final Queue<Write> queue = new LinkedList<>();
    /**
     * The write waiting for its completion, or null when idle. Guarded by this.
     */
    public Write current;

    /**
     * Completion of one write; null may be passed where nobody waits for it.
     */
    public interface WriteCallback {
        void onSuccess();

        void onError(TransportException error);
    }

    public static class Write {
        public final byte[] data;
        public final WriteCallback callback;

        public Write(byte[] data, WriteCallback callback) {
            this.data = data;
            this.callback = callback;
        }
    }

    public GattWriter(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        this.gatt = gatt;
        this.characteristic = characteristic;
    }

    public void write(byte[] data, WriteCallback callback) {
        synchronized (this) {
            // Queued under the lock; next starts it only when no write is in flight.
            queue.offer(new Write(data, callback));
        }
        next();
    }

    public void onWrite(int status) {
        finish(status == BluetoothGatt.GATT_SUCCESS ? null : new TransportException(status, "Write failed, status " + status));
    }

    public void next() {
        Write write;
        synchronized (this) {
            if (current != null || queue.isEmpty()) {
                return;
            }
            // Taken under the lock so two threads cannot start writes at once. The GATT call
            // itself runs outside the lock.
            write = current = queue.poll();
        }
        // The one-argument calls work on every Android version the SDK supports.
        characteristic.setValue(write.data);
        // A refused start completes the write with an error and moves on, so the queue never
        // stalls.
        if (!gatt.writeCharacteristic(characteristic)) {
            finish(new TransportException("Write not started"));
        }
    }

    /**
     * With no current write, as for a stray completion, this only restarts the queue.
     */
    public void finish(TransportException error) {
        Write write;
        synchronized (this) {
            write = current;
            current = null;
        }
        if (write != null && write.callback != null) {
            if (error == null) {
                write.callback.onSuccess();
            } else {
                write.callback.onError(error);
            }
        }
        // Callbacks run first, so writes they queue go behind the writes already waiting.
        next();
    }
}

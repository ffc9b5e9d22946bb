package app.transport;

import app.transport.callback.BleLogListener;
import app.transport.callback.LogEntry;
import app.transport.link.BleSession;

import com.fennetix.ble_sdk.ble.data.BleDevice;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide BLE manager: owns the registry of connected vehicles and one BleSession per device
 * address.
 */
public class BleManager {
    public final DeviceManager devices = new DeviceManager();
    public final Map<String, BleSession> sessions = new HashMap<>();

    public static class Holder {
        public static final BleManager INSTANCE = new BleManager();
    }

    /**
     * Connects the session's device and pairs; the callback hears the outcome on the session's
     * LinkHandler. A session already running for the same device is ended first.
     */
    public void connect(Context context, BleSession session, BleSession.InitCallback callback) {
        BleSession old;
        synchronized (sessions) {
            // The newest session owns the address. The session it replaced is ended outside the
            // lock, so its GATT teardown does not block other lookups.
            old = sessions.put(session.bleDevice.getAddress(), session);
        }
        // A reconnect passes the same object, and it must not be closed again just before it
        // connects.
        if (old != null && old != session) {
            old.disconnect();
        }
        session.connect(context, callback);
    }

    public BleSession getSession(BleDevice device) {
        synchronized (sessions) {
            return sessions.get(device.getAddress());
        }
    }

    /**
     * True while the device has a GATT connection.
     */
    public boolean isConnected(BleDevice device) {
        BleSession session = getSession(device);
        return session != null && session.isConnected();
    }

    /**
     * Ends the device's link. The flag says whether the user asked for it; either way the link
     * ends and the session's listener is told.
     */
    public void setConnectState(BleDevice device, boolean userInitiated) {
        // With no session for the device, nothing happens.
        BleSession session = getSession(device);
        if (session != null) {
            session.disconnect();
        }
    }

    /**
     * Drops the device's link and connects its session again; the session's InitCallback hears
     * the outcome of the new link. A link that has already ended is left to whoever ended it.
     */
    public void reconnect(BleDevice device, BleLogListener log) {
        BleSession session = getSession(device);
        // A closed session is not revived here.
        if (session == null || session.closed) {
            log.onLog(new LogEntry("Reconnect: no link for " + device.getAddress()));
            return;
        }
        log.onLog(new LogEntry("Reconnect " + device.getAddress()));
        // close marks the session closed and rejects its pending requests. connect then clears
        // closed and opens a new GATT connection for the same session.
        session.disconnect();
        connect(session.context, session, session.initCallback);
    }

    /**
     * A paired link: the device joins the registry.
     */
    public void register(BleDevice device) {
        // Uses the same monitor as DeviceManager's synchronized methods, so the lookup and the
        // edit are atomic.
        synchronized (devices) {
            // Replaces any entry with the same address, so a re-paired device is listed once, at
            // the end.
            BleDevice old = devices.find(device);
            if (old != null) {
                devices.devices.remove(old);
            }
            devices.devices.add(device);
        }
    }

    /**
     * The session's link ended: the device leaves the registry.
     */
    public void onClosed(BleSession session) {
        synchronized (devices) {
            // Removes by equals on the session's own device object.
            devices.devices.remove(session.bleDevice);
        }
    }
}

/*
 * Exercises BleSession against a simulated Vehicle through the BleManager singleton under
 * Robolectric, where link timers run on the main looper and only advance when await idles it.
 * connect builds an AuthDataSession for the stub's device, starts pairing through the manager and
 * waits for one init outcome. outcome turns a request promise into a holder that stays null until
 * a reply or failure arrives. Shared lists collect init outcomes, ended sessions and transfer
 * results, and tearDown disconnects whatever sessions remain, since the manager outlives each
 * test.
 */
package app.transport.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import app.dorletec.AuthDataSession;
import app.transport.BleManager;
import app.transport.callback.BleLogListener;
import app.transport.callback.LogEntry;
import app.transport.error.TransportException;
import com.fennetix.ble_sdk.ble.data.BleDevice;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;
import kpp.callback.Promise;
import kpp.callback.ResultCallback;
import promise.timeout.TimeoutTimer;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.vehicle.Vehicle;

@RunWith(RobolectricTestRunner.class)
public class BleSessionTest {
    /**
     * A process-wide instance: sessions from earlier tests stay in it unless tearDown disconnects
     * them.
     */
    final BleManager manager = BleManager.Holder.INSTANCE;
    final List<Object> inits = new CopyOnWriteArrayList<>();
    /**
     * Receives each session passed to the end callback given in connect, so its size counts closed
     * sessions.
     */
    public final List<BleSession> ended = new CopyOnWriteArrayList<>();
    /**
     * Its cancelled flag shows whether a request's timeout was stopped once the request settled.
     */
    final TimeoutTimer timer = new TimeoutTimer(new Handler(Looper.getMainLooper()));
    final List<Object> written = new CopyOnWriteArrayList<>();
    /**
     * Records "written" for each finished transfer and the failure code for each failed one;
     * progress is ignored.
     */
    final TransferCallback record = new TransferCallback() {
        @Override
        public void onProgress(int sent, int total, byte[] frame) {
        }

        @Override
        public void onSuccess() {
            written.add("written");
        }

        @Override
        public void onFailure(TransportException failure) {
            written.add(failure.code);
        }
    };

    @After
    public void tearDown() {
        // Iterates a copy because disconnect may change the manager's sessions map during the
        // loop.
        for (BleSession s : new ArrayList<>(manager.sessions.values())) {
            s.disconnect();
        }
    }

    public BleSession connect(Vehicle vehicle, String key, int mtu) {
        BleDevice device = new BleDevice(vehicle.device, -50, null, 0);
        // The alias is the vehicle stub's key, while the key argument goes to LinkConfig; the
        // wrong-answer test passes a key unlike the vehicle's and pairing fails.
        device.setAlias(vehicle.key);
        BleSession session = new AuthDataSession(device, ended::add, new LinkHandler(Looper.getMainLooper()),
                new LinkConfig(key, mtu), 0) {
        };
        manager.connect(RuntimeEnvironment.getApplication(), session, new BleSession.InitCallback() {
            @Override
            public void onError(TransportException error) {
                inits.add(error);
            }

            @Override
            public void onSuccess() {
                inits.add("paired");
            }
        });
        // Waits for one more init outcome than is recorded once connect returns; the helper
        // returns after a failed pairing too, and callers check inits themselves.
        int count = inits.size() + 1;
        await(() -> inits.size() == count, 10);
        return session;
    }

    /** Idles the main looper (advancing the clock the link's timers run on) until done. */
    public static void await(BooleanSupplier done, int stepMs) {
        // Up to 1000 rounds, each advancing the looper's clock by stepMs and sleeping 10 ms of
        // real time for other threads; with stepMs 10 that allows 10 s of looper time, with 100 it
        // allows 100 s. The final assert fails the test if done never held.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    static AtomicReference<Object> outcome(Promise<byte[]> promise) {
        // Holds the byte[] reply on success or the exception on failure, and stays null until the
        // promise settles, which await polls for.
        AtomicReference<Object> result = new AtomicReference<>();
        promise.subscribe(new ResultCallback<byte[]>() {
            @Override
            public void onSuccess(byte[] value) {
                result.set(value);
            }

            @Override
            public void onFailure(Exception cause) {
                result.set(cause);
            }
        });
        return result;
    }

    @Test
    public void connectsPairsAnswersRequestsAndEnds() {
        Vehicle vehicle = new Vehicle("AA:BB:CC:00:00:01", "VIN000001");
        BleSession session = connect(vehicle, "VIN000001", 247);
        BleDevice device = session.bleDevice;
        assertEquals("paired", inits.get(0));
        assertTrue(session.link.isAuthenticated() && manager.isConnected(device));
        assertEquals(Arrays.asList(device), manager.devices.getDevices());

        // The stub answers with the request's first byte with its top bit set (4 becomes 0x84),
        // four zero bytes, then the rest of the request: 0x84,0,0,0,0 followed by 0,0,0,7.
        AtomicReference<Object> reply = outcome(session.send(5, new byte[]{4, 0, 0, 0, 7}, 100, timer));
        await(() -> reply.get() != null, 10);
        assertArrayEquals(new byte[]{(byte) 0x84, 0, 0, 0, 0, 0, 0, 0, 7}, (byte[]) reply.get());
        assertTrue(timer.cancelled);
        assertEquals(1, vehicle.messages.size());

        List<byte[]> unsolicited = new CopyOnWriteArrayList<>();
        session.dataListener = unsolicited::add;
        // A vehicle-initiated message with no pending request goes to dataListener.
        vehicle.send(50, 0, "V2".getBytes());
        await(() -> unsolicited.size() == 1, 10);
        assertEquals("V2", new String(unsolicited.get(0)));

        List<String> log = new ArrayList<>();
        // Reconnecting pairs a new session: a second "paired" arrives, the first session ends, and
        // the listener gets a single log entry.
        manager.reconnect(device, new BleLogListener() {
            @Override
            public void onLog(LogEntry entry) {
                log.add(entry.message);
            }
        });
        await(() -> inits.size() == 2 && ended.size() == 1, 10);
        assertEquals("paired", inits.get(1));
        assertEquals(1, log.size());

        // This send form reports through the TransferCallback record rather than returning a
        // promise.
        session.send(13, new byte[]{1}, true, 100, record);
        await(() -> written.size() == 1, 10);
        // Reporting the device as disconnected ends the session and removes the device from the
        // manager's list.
        manager.setConnectState(device, false);
        await(() -> ended.size() == 2, 10);
        assertFalse(manager.isConnected(device));
        assertTrue(manager.devices.getDevices().isEmpty());
        // The close fails no transfer that had already finished.
        assertEquals(Arrays.asList("written"), written);
    }

    @Test
    public void messagesLongerThanAFrameAreReassembledBothWays() {
        Vehicle vehicle = new Vehicle("AA:BB:CC:00:00:02", "VIN000002");
        // An MTU of 23 forces the 41-byte request and its reply across several frames.
        BleSession session = connect(vehicle, "VIN000002", 23);
        byte[] request = new byte[41];
        for (int i = 0; i < request.length; i++) {
            request[i] = (byte) (i + 5);
        }
        AtomicReference<Object> reply = outcome(session.send(5, request, 100, timer));
        await(() -> reply.get() != null, 10);

        // The vehicle stub records the whole message, so its frames were reassembled in order.
        assertArrayEquals(Vehicle.message(5, request), vehicle.messages.get(0));
        // 45 bytes: 0x85 (the first byte 5 with its top bit set), four zero bytes, then request
        // bytes 1 to 40.
        byte[] expected = new byte[45];
        expected[0] = (byte) 0x85;
        System.arraycopy(request, 1, expected, 5, 40);
        assertArrayEquals(expected, (byte[]) reply.get());
    }

    @Test
    public void anOtaMessageTakesASequenceAndTheHandshakeFramingInEitherByteForm() {
        // (byte) 0xA0 is -96, so the same type is given once as an unsigned value and once
        // sign-extended from a byte.
        for (int type : new int[]{0xA0, (byte) 0xA0}) {
            PacketTransport transport = new PacketTransport();
            transport.setMtu(247);
            List<byte[]> frames = new CopyOnWriteArrayList<>();
            // A dynamic proxy stands in for the listener: each send records the frame and reports
            // the write done at once, so the transport proceeds without a device.
            transport.setListener((Link.Listener) Proxy.newProxyInstance(Link.Listener.class.getClassLoader(),
                    new Class<?>[]{Link.Listener.class}, (proxy, method, args) -> {
                        if (method.getName().equals("send")) {
                            frames.add((byte[]) args[0]);
                            ((GattWriter.WriteCallback) args[1]).onSuccess();
                        }
                        // Methods returning int get 0 because a null result could not be unboxed;
                        // others get null.
                        return method.getReturnType() == int.class ? 0 : null;
                    }));
            AtomicReference<Object> sent = new AtomicReference<>();
            transport.send(type, new byte[200], false, 100, new TransferCallback() {
                @Override
                public void onProgress(int done, int total, byte[] frame) {
                    sent.set(done);
                }

                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(TransportException failure) {
                }
            });
            // 200 bytes need two frames, 160 in the first as counted below and the remaining 40 in
            // the second, and progress must reach all 200.
            await(() -> frames.size() == 2, 10);
            await(() -> Integer.valueOf(200).equals(sent.get()), 10);
            // Sequence 1; the first 160 bytes go as a fragment of the handshake framing (166 bytes
            // less 6), wrapped with the packet count: 6 + 1 + 8 + 4 + 160 bytes.
            assertEquals(1, frames.get(0)[3]);
            assertEquals(179, frames.get(0).length);
            transport.close();
        }
    }

    @Test
    public void aMissingAckResendsThreeTimesThenFails() {
        Vehicle vehicle = new Vehicle("AA:BB:CC:00:00:03", "VIN000003");
        BleSession session = connect(vehicle, "VIN000003", 247);
        // The vehicle stops answering, so no acknowledgement comes back.
        vehicle.silent = true;
        AtomicReference<Object> reply = outcome(session.send(7, new byte[]{0, 0, 1, 0, 0, 0}, 100, timer));
        // Steps of 100 ms let the resend timeouts elapse within await's 1000 rounds.
        await(() -> reply.get() != null, 100);

        assertEquals(7014001, ((KPPException) reply.get()).code);
        // Three copies of the message reached the vehicle before the request failed with the code
        // above.
        assertEquals(3, vehicle.messages.size());
    }

    @Test
    public void aWrongPairingAnswerLeavesTheLinkUnauthenticated() {
        Vehicle vehicle = new Vehicle("AA:BB:CC:00:00:04", "VIN000004");
        // The key given to LinkConfig differs from the vehicle's, so its pairing answer is
        // rejected.
        BleSession session = connect(vehicle, "VIN999999", 247);

        assertTrue(inits.get(0) instanceof TransportException);
        assertFalse(session.link.isAuthenticated());
        // A failed pairing leaves the device out of the manager's list and not connected.
        assertNull(manager.devices.find(session.bleDevice));
        assertFalse(manager.isConnected(session.bleDevice));
    }

    @Test
    public void aDroppedLinkFailsThePendingRequestAndClosesTheSession() {
        Vehicle vehicle = new Vehicle("AA:BB:CC:00:00:05", "VIN000005");
        BleSession session = connect(vehicle, "VIN000005", 247);
        // A first transfer completes, so written holds one entry before the busy case.
        session.send(13, new byte[]{1}, true, 100, record);
        await(() -> written.size() == 1, 10);
        vehicle.silent = true;
        // With the vehicle silent, this request stays pending and keeps the link busy.
        AtomicReference<Object> reply = outcome(session.send(5, new byte[]{5, 1}, 100, timer));
        // A message while the link is busy is refused at once.
        session.send(13, new byte[]{2}, true, 100, record);
        // The refusal is recorded synchronously, with no await, as its code after the earlier
        // "written".
        assertEquals(Arrays.asList("written", 9001004), written);
        // The frame DisconnectRetryTask writes; the vehicle drops the link on it.
        session.writer.write(session.link.buildDisconnect(), null);
        await(() -> ended.size() == 1, 10);

        // The pending request fails with this code when the session closes, and its timeout is
        // stopped.
        assertEquals(7015001, ((KPPException) reply.get()).code);
        assertTrue(timer.cancelled);
        assertFalse(manager.isConnected(session.bleDevice));
        assertTrue(manager.devices.getDevices().isEmpty());
        // An ended link is not reconnected.
        manager.reconnect(session.bleDevice, new BleLogListener() {
            @Override
            public void onLog(LogEntry entry) {
            }
        });
        await(() -> true, 100);
        // inits still holds only the first pairing outcome, so no new pairing started.
        assertEquals(1, inits.size());
    }
}

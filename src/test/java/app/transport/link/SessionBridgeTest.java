package app.transport.link;

import static app.transport.link.BleSessionTest.await;
import static app.transport.link.BleSessionTest.outcome;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.auth.session.AuthSession;
import app.auth.session.MessageType;
import app.auth.transport.Connection;
import app.packet.PacketBundle;
import app.packet.PacketType;
import app.transport.error.TransportException;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.vehicle.Vehicle;

@RunWith(RobolectricTestRunner.class)
public class SessionBridgeTest {
    /**
     * Reuses BleSessionTest's helpers and state, including its shared manager.
     */
    final BleSessionTest link = new BleSessionTest();

    @After
    public void tearDown() {
        // Sessions live in the shared manager, so they must be ended here too.
        link.tearDown();
    }

    static Vehicle modeOne(String mac, String key) {
        Vehicle vehicle = new Vehicle(mac, key);
        // Makes the stub use mode 1, checked as session.mode == 1 after connecting.
        vehicle.control = true;
        return vehicle;
    }

    byte[] request(BleSession session, int type, byte[] data) {
        AtomicReference<Object> reply = outcome(session.send(type, data, 100, link.timer));
        await(() -> reply.get() != null, 10);
        // A failed request holds an exception, so this cast throws and fails the test.
        return (byte[]) reply.get();
    }

    @Test
    public void pairsWithAModeOneVehicleAndCarriesRequestsRepliesAndData() {
        Vehicle vehicle = modeOne("AA:BB:CC:01:00:01", "VIN100001");
        BleSession session = link.connect(vehicle, "VIN100001", 247);
        assertEquals("paired", link.inits.get(0));
        assertTrue(session.mode == 1 && session.link instanceof SessionBridge && session.link.isAuthenticated());

        // The car operation at link level: a type-5 request and its reply, as NORMAL messages.
        PacketType.sequenceCounter = 0;
        // Reply is 0x85, four zero bytes, then request bytes 1 and 2.
        assertArrayEquals(new byte[]{(byte) 0x85, 0, 0, 0, 0, 1, 2}, request(session, 5, new byte[]{5, 1, 2}));
        // The version request and reply travel as FAST messages.
        assertEquals("V1.0.0", new String(request(session, 50, new byte[]{1})));

        List<byte[]> unsolicited = new CopyOnWriteArrayList<>();
        session.dataListener = unsolicited::add;
        vehicle.send(50, 0, "V2".getBytes());
        await(() -> unsolicited.size() == 1, 10);
        assertEquals("V2", new String(unsolicited.get(0)));
        // The vehicle's session 2 (its message above) is the app's next one: the app's ACK of it
        // must not take the vehicle's ACK of this request.
        assertArrayEquals(new byte[]{9}, request(session, 12, new byte[]{9}));
        // One message each for types 5, 50 and 12.
        assertEquals(3, vehicle.messages.size());
    }

    @Test
    public void aLostPacketIsResentAfterItsNakOrItsTimeout() {
        Vehicle vehicle = modeOne("AA:BB:CC:01:00:02", "VIN100002");
        BleSession session = link.connect(vehicle, "VIN100002", 247);
        // 400 bytes at MTU 247 travel as three packets.
        byte[] data = new byte[400];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i + 5);
        }
        // Packet 2 of 3 is lost: the vehicle NAKs packet 3, the app resends from packet 2.
        vehicle.lose = 2;
        // 0x85, four zero bytes, then the 399 bytes after the first: 404 bytes.
        byte[] expected = new byte[404];
        expected[0] = (byte) 0x85;
        System.arraycopy(data, 1, expected, 5, 399);
        assertArrayEquals(expected, request(session, 5, data));

        // The only packet is lost: no ACK comes, the app resends it after 1 s.
        vehicle.lose = 1;
        assertArrayEquals(new byte[]{(byte) 0x85, 0, 0, 0, 0, 7}, request(session, 5, new byte[]{5, 7}));
        // The stub clears lose after dropping one packet.
        assertEquals(0, vehicle.lose);
        // Resends add no entries: the vehicle counts whole messages, not packets.
        assertEquals(2, vehicle.messages.size());
    }

    @Test
    public void theStackFindsAPeerAndAPairingByAnEqualKeyAndRestartsAPairingDeadline() {
        Connection connection = new Connection();
        // new String makes the lookups below depend on key equality, not identity.
        connection.queueRequest(new String("car"), "KEY");
        assertSame(connection.peerFor("car"), connection.peerFor(new String("car")));
        // The vehicle's SEED, on the channel of an equal key, reaches the pairing queued above.
        byte[] seed = {(byte) MessageType.SEED.ordinal(), 1, 2, 3, 4};
        connection.channelFor(new String("car")).receive(new PacketBundle(PacketType.CONTROL, seed).packets.get(0));
        assertEquals(AuthSession.AuthState.IN_AUTH, connection.protocol.authStates.get("car"));

        // Queued again, the pairing's first deadline is cancelled.
        Timer first = connection.protocol.timers.get("car");
        // Queued again with an equal key, not the same object.
        connection.queueRequest("car", "KEY");
        // A cancelled java.util.Timer throws IllegalStateException on schedule.
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 1));
        // Clears the pairing state and its timers, so none outlive the test.
        connection.protocol.reset();
        connection.peerFor("car").cancelTimer();
    }

    @Test
    public void aWrongPairingAnswerEndsTheSetup() {
        Vehicle vehicle = modeOne("AA:BB:CC:01:00:03", "VIN100003");
        // The key does not match the vehicle's, so pairing fails.
        BleSession session = link.connect(vehicle, "VIN999999", 247);

        assertTrue(link.inits.get(0) instanceof TransportException);
        assertFalse(session.link.isAuthenticated());
        assertFalse(link.manager.isConnected(session.bleDevice));
    }
}

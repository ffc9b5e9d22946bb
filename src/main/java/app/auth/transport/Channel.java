/*
 * Reassembles the packets that arrive on one channel key and reports them to a ChannelCallbacks
 * listener. NORMAL packets are joined per session into a PacketAssembler, which must begin with
 * packet number 1. RESPONSE packets are reported once for each session, number and channel. Other
 * types pass straight through. The received list keeps both partial and completed assemblers, so
 * it is also the memory used to spot duplicates, and it is cut back to the ten newest entries
 * after each receive.
 */
package app.auth.transport;

import app.codec.PacketException;
import app.codec.PacketList;
import app.packet.Packet;
import app.packet.PacketAssembler;
import app.packet.PacketType;

/* Packet channel
 * Incoming packet reassembly and duplicate suppression
 *
 * Members:
 * - name: channel identifier
 * - listener: channel callback receiver
 * - received: assembled packet collection
 */
public class Channel {

    public interface ChannelCallbacks {

        // callback

        void onAssembled(PacketAssembler packet);

        void onFailed(PacketType type, int session, int reliable, PacketException error);
    }

    public String name;
    public ChannelCallbacks listener;

    public PacketList<PacketAssembler> received;

    public Channel(String name, ChannelCallbacks listener) {

        this.name = name;
        this.listener = listener;
        this.received = new PacketList<PacketAssembler>();
    }

    // reset

    public void reset() {

        // Replacing the list forgets every partial assembly and every response seen so far, so a
        // repeated RESPONSE that arrives after a reset is reported again.
        this.received = new PacketList<PacketAssembler>();
    }

    // receive

    public final void receive(Packet packet) {

        switch (packet.type) {
            case RESPONSE -> {
                // A response is a repeat only when session, number and channel all match; a new
                // number for the same session is reported.
                int i = this.received.indexOfFirst(b -> b.type == PacketType.RESPONSE && b.session == packet.session && b.number == packet.number && b.channel == packet.channel);
                if (i == -1) {
                    PacketAssembler outPacket = new PacketAssembler(packet);
                    this.received.add(outPacket);
                    this.listener.onAssembled(outPacket);
                }
                else {
                    System.out.println(this.name + " repeat ACK/NAK " + packet);
                }
            }

            case NORMAL -> {
                PacketAssembler outPacket;

                // Any stored NORMAL assembler with the same session takes this packet, whatever
                // the packet's number.
                int i = this.received.indexOfFirst(b -> b.type == PacketType.NORMAL && b.session == packet.session);
                if (i != -1) {
                    try {
                        outPacket = this.received.get(i);

                        outPacket.append(packet);
                        // The listener hears of the message only once the payload reaches the
                        // declared total length.
                        if (outPacket.payload.length == outPacket.totalLength) {
                            this.listener.onAssembled(outPacket);
                        }
                    } catch (PacketException ex) {
                        outPacket = this.received.get(i);
                        this.listener.onFailed(outPacket.type, outPacket.session, outPacket.channel, ex);
                    }
                }
                else if (packet.number != 1) {
                    // A session first seen at a packet other than number 1 is refused with
                    // missing-packet number 0, and nothing is stored for it.
                    this.listener.onFailed(packet.type, packet.session, packet.channel, new PacketException(PacketException.MISSING_PACKAGE, 0));
                }
                else {
                    PacketAssembler newPacket = new PacketAssembler(packet);
                    this.received.add(newPacket);

                    if (newPacket.payload.length == newPacket.totalLength) {
                        this.listener.onAssembled(newPacket);
                    }
                }
            }

            // These types are never stored, so they get neither duplicate checks nor reassembly.
            default -> {
                PacketAssembler outPacket = new PacketAssembler(packet);
                this.listener.onAssembled(outPacket);
            }
        }

        // maintain received ring buffer

        if (this.received.size() > 10) {

            // Each receive adds at most one entry, so dropping one oldest entry keeps the list at
            // ten, for example 11 down to 10.
            this.received.remove(0);
        }
    }
}

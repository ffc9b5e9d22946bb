package app.transport.link;

import app.transport.error.TransportException;

/**
 * A NAK from the vehicle: the transmission counts a failed try and resends, at most 3 tries.
 */
public class NakRunnable implements Runnable {
    public final PacketTransport.Transmission transmission;
    public final byte code;

    public NakRunnable(PacketTransport.Transmission transmission, byte code) {
        this.transmission = transmission;
        this.code = code;
    }

    @Override
    public void run() {
        // The NAK's code becomes the exception's code; onFailure counts the try and decides
        // whether to resend.
        transmission.onFailure(new TransportException(code, "Nak " + code));
    }
}

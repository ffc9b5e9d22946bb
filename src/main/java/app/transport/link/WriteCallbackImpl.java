package app.transport.link;

import app.transport.error.TransportException;

/**
 * The GATT write callback of a PacketTransport transmission: a written frame moves the
 * transmission on (wait for the ACK or send the next frame), a failed write counts as a failed try.
 */
public class WriteCallbackImpl implements GattWriter.WriteCallback {
    public final PacketTransport.Transmission transmission;

    public WriteCallbackImpl(PacketTransport.Transmission transmission) {
        this.transmission = transmission;
    }

    @Override
    public void onSuccess() {
        // Posted so the transmission moves on on its owner's thread, not the thread that reported
        // the write.
        transmission.owner.handler.post(transmission.onWritten);
    }

    @Override
    public void onError(TransportException error) {
        // Called on the reporting thread, not posted.
        transmission.onFailure(error);
    }
}

package app.transport.link;

import app.transport.error.TransportException;

import static app.transport.util.Log.logError;

/**
 * The transfer of the pairing answer (frame 0x08). Success waits for the vehicle's 0x90; a failed
 * transfer leaves the link unauthenticated.
 */
public class AuthResponseCallback implements TransferCallback {
    /**
     * The transport whose pairing state is reset when this send fails.
     */
    public final PacketTransport owner;

    public AuthResponseCallback(PacketTransport owner) {
        this.owner = owner;
    }

    @Override
    public void onProgress(int sent, int total, byte[] frame) {
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onFailure(TransportException failure) {
        // The answer never reached the vehicle, so no 0x90 will follow.
        owner.authState = PacketTransport.AuthState.NONE;
        logError("Pairing answer not sent: " + failure);
    }
}

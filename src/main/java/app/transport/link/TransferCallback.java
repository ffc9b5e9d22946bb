package app.transport.link;

import app.transport.error.TransportException;

/**
 * Progress and end of one message sent over a Link.
 */
public interface TransferCallback {
    /**
     * SessionBridge never calls this; it reports only success or failure.
     */
    void onProgress(int sent, int total, byte[] frame);

    void onSuccess();

    void onFailure(TransportException failure);
}

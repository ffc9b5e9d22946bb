package app.transport.error;

/**
 * A failure of the BLE link: a GATT write, a frame transfer (NAK, no ACK) or the link itself.
 * code is the GATT status or the NAK code when there is one, otherwise 0.
 */
public class TransportException extends Exception {
    /**
     * Stays 0 unless the two-argument constructor is used. GATT_SUCCESS is also 0, so 0 alone does
     * not tell the two apart.
     */
    public int code;

    public TransportException() {
        super();
    }

    public TransportException(String message) {
        super(message);
    }

    public TransportException(int code, String message) {
        super(message);
        this.code = code;
    }
}

/*
 * Assertion error that ByteUtils checks throw; a null detail becomes an empty message.
 */
package app.telteno;

public class TeltenoAssertionError extends AssertionError {
    public TeltenoAssertionError() {
        super();
    }

    public TeltenoAssertionError(String detail) {
        super(detail != null ? detail : "");
    }
}

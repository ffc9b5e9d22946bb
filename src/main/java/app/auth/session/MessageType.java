/*
 * Each ordinal is a wire tag, so the constant order is fixed.
 */
package app.auth.session;

public enum MessageType {
    REQUEST,
    SEED,
    RESPONSE,
    RESULT,
    DISCONNECT
}

/*
 * Receives the single Boolean outcome of an asynchronous operation.
 */
package app.remote.auth;

public interface BooleanCallback {
    void onResult(Boolean result);
}

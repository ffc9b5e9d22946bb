/*
 * Receives an operation's result code, optional serialized parameters and message.
 */
package app.remote.auth;

public interface BindingCallback {
    void onComplete(int code, String parameters, String message);
}

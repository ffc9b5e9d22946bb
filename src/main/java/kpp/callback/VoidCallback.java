/*
 * Reports completion without a value, or the exception that caused failure.
 */
package kpp.callback;

public interface VoidCallback {
    void onSuccess();
    void onFailure(Exception cause);
}

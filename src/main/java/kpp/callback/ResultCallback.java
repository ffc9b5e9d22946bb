/*
 * Receives either a value on success or an exception on failure.
 */
package kpp.callback;

public interface ResultCallback<V> {
    void onSuccess(V result);
    void onFailure(Exception cause);
}

/*
 * Starts work that reports its result through the given callback; may throw.
 */
package kpp.callback;

public interface Resolver<R> {
    void start(ResultCallback<R> callback) throws Exception;
}

/*
 * Turns a failure into a replacement result; throwing passes a failure on.
 */
package kpp.callback;

public interface Recoverer<R> {
    R onFailure(Exception cause) throws Exception;
}

/*
 * Maps a success value to a new result; throwing signals failure.
 */
package kpp.callback;

public interface Mapper<A, R> {
    R onSuccess(A result) throws Exception;
}

package app.telteno.wrapper.core.result;

/**
 * Receives the result of a wrapper task.
 */
public interface ResultCallback<T> {
    /**
     * T is the result type of the task, for example InitResult for InitTask.
     */
    void onResult(T result);
}

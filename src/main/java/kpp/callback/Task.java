package kpp.callback;

/**
 * Represents an operation that reports its outcome to a callback
 */
public interface Task {
    /**
     * The task reports exactly one outcome through the callback; it may do so later, on another
     * thread.
     */
    void run(VoidCallback callback);
}

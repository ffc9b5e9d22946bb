package kpp.ipc;

/**
 * A mutable box around one value, so that whoever keeps the holder reads the current value at each
 * use (e.g. the LogInterface that log calls go to).
 */
public class Holder<T> {
    /**
     * Public and mutable: anyone holding the Holder can replace the value, and later readers see
     * the new one.
     */
    public T value;

    public Holder(T value) {
        this.value = value;
    }
}

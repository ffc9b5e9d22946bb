/*
 * Holds a one-shot result shared between threads: the first setValue or setError wins, and later
 * calls are ignored. get waits on the object's monitor until one arrives, returning the value or
 * throwing the error.
 */
package app.task;

public class BlockingResult<R> {
    public boolean done;

    public R value;
    public Exception error;

    public void setValue(R value) {
        synchronized (this) {
            if (this.done || this.error != null) {
                return;
            }
            this.done = true;
            this.value = value;
            this.notifyAll();
        }
    }

    public void setError(Exception e) {
        synchronized (this) {
            if (this.done || this.error != null) {
                return;
            }
            // done stays false for an error, so get throws instead of returning.
            this.done = false;
            this.error = e;
            this.notifyAll();
        }
    }

    /**
     * Blocks until a value is set; throws the error if one is set instead.
     */
    public R get() throws Exception {
        synchronized (this) {
            while (!this.done) {
                if (this.error != null) {
                    throw this.error;
                }

                this.wait();
            }

            return this.value;
        }
    }
}

/*
 * Guards a task with two flags shared under the object's monitor: running marks a task in
 * progress, and finished marks one that has succeeded. execute goes through runExclusive, which
 * either reports success at once, starts a waiting thread, or claims running and calls runTask.
 * runTask clears running on every outcome and notifies waiters.
 */
package kpp.callback;

/**
 * Runs a task until it succeeds once; callers arriving while a task is
 * running wait for it to finish before trying again.
 */
public class Mutex {
    public boolean running = false;
    public boolean finished = false;

    public void execute(final Task task, final VoidCallback callback) {
        runExclusive(new Runnable() {
            @Override
            public void run() {
                runTask(task, callback);
            }
        }, callback);
    }

    public synchronized void setFinished(boolean finished) {
        this.finished = finished;
    }

    public synchronized boolean getFinished() {
        return finished;
    }

    public final void runExclusive(final Runnable runnable, final VoidCallback callback) {
        synchronized (this) {
            // Once a task has succeeded, later callers get onSuccess without running anything.
            if (finished) {
                callback.onSuccess();
                return;
            }

            if (running) {
                // The caller is not blocked. A new thread waits on the monitor until running
                // clears, then retries from the top. It may then find finished set or claim the
                // run itself.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (true) {
                            synchronized (Mutex.this) {
                                if (!running) {
                                    break;
                                } else {
                                    try {
                                        Mutex.this.wait();
                                    } catch (InterruptedException ignored) {
                                    }
                                }
                            }
                        }
                        runExclusive(runnable, callback);
                    }
                }).start();
                return;
            }
            running = true;
        }
        // Running is claimed under the lock, but the runnable runs outside it, so other callers
        // and the task's callback can take the monitor.
        runnable.run();
    }

    public final void runTask(Task task, final VoidCallback callback) {
        try {
            task.run(new VoidCallback() {
                @Override
                public void onSuccess() {
                    synchronized (Mutex.this) {
                        finished = true;
                        running = false;
                        Mutex.this.notifyAll();
                    }
                    callback.onSuccess();
                }

                @Override
                public void onFailure(Exception cause) {
                    synchronized (Mutex.this) {
                        running = false;
                        Mutex.this.notifyAll();
                    }
                    callback.onFailure(cause);
                }
            });
        } catch (Exception e) {
            // A task that throws synchronously is treated like a reported failure, so the next
            // caller can retry.
            synchronized (this) {
                running = false;
                notifyAll();
            }
            callback.onFailure(e);
        }
    }
}

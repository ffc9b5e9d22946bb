/*
 * Runs a loop on a thread started by the constructor. Each pass takes the next ready task from the
 * manager and runs it; any exception marks the task failed, calls onFailure, cascades to
 * dependents and releases it. close sets a flag and interrupts the thread, which ends the loop
 * even while takeNextTask is waiting.
 */
package app.task;

import java.io.Closeable;
import java.io.IOException;

/**
 * Runs the tasks taken from a TaskManager on its own thread.
 */
public class TaskWorker implements Runnable, Closeable {
    public final Thread thread;
    public final TaskManager manager;

    /**
     * Checked only between tasks; a task already running finishes first.
     */
    public boolean closed = false;

    public TaskWorker(TaskManager manager) {
        this.manager = manager;
        this.thread = new Thread(this);
        this.thread.start();
    }

    @Override
    public void run() {
        while (true) {
            try {
                if (this.closed) {
                    return;
                }

                final Task task = this.manager.takeNextTask();
                try {
                    task.run();
                } catch (Exception e) {
                    e.printStackTrace();
                    task.error = e;
                    task.onFailure(e, false);
                    task.manager.get().propagateFailure(task, e);
                    task.manager.get().finishTask(task);

                }
            } catch (InterruptedException e) {
                //just do nothing, break
                return;
            }
        }
    }

    @Override
    public void close() throws IOException {
        this.closed = true;
        thread.interrupt();
    }
}

package app.telteno.wrapper.core.worker;

/**
 * Worker of the wrapper's tasks; released when the wrapper shuts down.
 */
public class TaskWorker {
    private static final TaskWorker INSTANCE = new TaskWorker();
    /**
     * Only ever set to true; nothing here resets it.
     */
    public boolean released = false;

    public static TaskWorker getInstance() {
        return INSTANCE;
    }

    public void release() {
        released = true;
    }
}

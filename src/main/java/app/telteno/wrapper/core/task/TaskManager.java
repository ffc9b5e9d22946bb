package app.telteno.wrapper.core.task;

import java.util.ArrayList;
import java.util.List;

/**
 * Queue of the wrapper's tasks, each with the result object it fills.
 */
public class TaskManager {
    private static final TaskManager INSTANCE = new TaskManager();
    /**
     * Each entry is {task, result}: index 0 is the task and index 1 the object it fills.
     */
    public final List<Object[]> tasks = new ArrayList<>();

    public static TaskManager getInstance() {
        return INSTANCE;
    }

    /**
     * Always true, as ArrayList.add returns.
     */
    public synchronized boolean addTask(Object task, Object result) {
        return tasks.add(new Object[]{task, result});
    }

    public synchronized void cancelAllTasks() {
        tasks.clear();
    }
}

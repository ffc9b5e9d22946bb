package app.task;

import app.task.graph.Node;

import java.util.concurrent.atomic.AtomicReference;

//a node in the graph
public abstract class Task {


    //set once when the task is added to a manager
    public AtomicReference<TaskManager> manager = new AtomicReference<>();

    //the error of the task
    public Exception error = null;

    //the node in the task graph
    public Node<Task> node;

    //set while a worker holds the task, so that no other worker takes it
    public boolean taken = false;


    // the task maybe ready at different time
    // e.g. a delay or timer task can be ready only when some
    // seconds/minutes had passed
    // Also, the scheduler can determine which one to execute by the returned Time
    public boolean isReady() {
        // A task with an error counts as ready so the scheduler picks it and run() can skip or
        // report it.
        return this.error != null || (this.node != null && this.node.getPrerequisiteCount() == 0);
    }

    public long getWaitTime() {
        return this.isReady()?0:Long.MAX_VALUE;
    }


    //execution logic
    public abstract void execute() throws Exception;

//just for extending
    public void onFailure(Exception e, boolean validatePeriodTimeError) {
    }

    //execution logic, skipped once an error is set
    public void run() throws Exception {

        // Failed tasks skip execute and finishTask; fail() removes them.
        if(this.error != null) return ;
        //1. execute the logic
        this.execute();

        //2. notify the manager to update
        manager.get().finishTask(this);
    }


    /**
     * Removal comes last, so dependents are failed before they lose this prerequisite and could
     * run.
     */
    public final void fail(Exception e) {
        this.error = e;
        this.onFailure(e,false);
        manager.get().propagateFailure(this, e);
        manager.get().finishTask(this);
    }

}

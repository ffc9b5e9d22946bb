package app.task;

import app.task.graph.Graph;
import app.task.graph.Node;

import com.fennetix.libtask.annotation.After;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class should handle The Task list
 */
public class TaskManager {

    //rule to manage the dependency injection and cascade failure
    private static class DependencyRule {

        public final Set<Class<? extends Task>> dependentClasses = ConcurrentHashMap.newKeySet();

        public final Set<Class<? extends Task>> cascadeFailClasses = ConcurrentHashMap.newKeySet();
    }

    //all registered Task classes
    public static final Set<Class<? extends Task>> registeredClasses = ConcurrentHashMap.newKeySet();

    //Map for annotations for each Task
    public static final Map<Class<? extends Task>, Set<After>> afterAnnotations = new ConcurrentHashMap<>();

    //dependency rules for each group of Task
    public static final Map<Class<? extends Task>, DependencyRule> dependencyRules = new ConcurrentHashMap<>();

    //register the annotation for a new Task
    public static void register(Class<? extends Task> taskClass) {
        // Unlocked fast path; the check is repeated under the lock so that two threads do not
        // both register the class.
        if (registeredClasses.contains(taskClass)) {
            return;
        }

        synchronized (registeredClasses) {
            //check again. prevent multi-thread conflict
            if (registeredClasses.contains(taskClass)) return;

            //access all the annotations
            final Set<After> after = new HashSet<After>();
            for (Annotation annotation : taskClass.getAnnotations()) {
                if (After.class.isAssignableFrom(annotation.annotationType())) {
                    //it's an After annotation
                    final After aAnt = (After) annotation;
                    after.add(aAnt);


                    //register the dependency. as the rule
                    if (!dependencyRules.containsKey(aAnt.value())) {
                        dependencyRules.put(aAnt.value(), new DependencyRule());
                    }

                    final DependencyRule rule = dependencyRules.get(aAnt.value());

                    rule.dependentClasses.add(taskClass);

                    if (aAnt.cascadeFail()) {
                        rule.cascadeFailClasses.add(taskClass);
                    }

                }
            }

            // Always stored, even when empty, because addTask iterates this set without a null
            // check.
            afterAnnotations.put(taskClass, after);

            //add a registered classes
            registeredClasses.add(taskClass);

        }
    }

    // the following class maintain all task, it is like a graph
    //1. the graph structure will change (when adding task or removing)
    //2. it can remove task when finish execution/failure
    public final Graph<Task> graph = new Graph<>();

    //hold all the tasks that haven't finished
    //for being easy to find the node in graph by the task class
    public final Map<Class<? extends Task>, List<Node<Task>>> pending = new HashMap<>();

    //mark the task has finished and remove from the graph
    public void finishTask(Task task) {

        synchronized (this.pending) {

            //no worker holds the task any more
            task.taken = false;

            //DelayedTask stays in the graph
            if (task instanceof DelayedTask) {
                // DelayedTask nodes are never removed, so they keep blocking their dependents and
                // stay runnable.
                return;
            }

            //remove the node and its links from this graph
            this.graph.removeNode(task.node);

            //remove from pending nodes
            this.pending.get(task.getClass()).remove(task.node);
        }
    }

    //add a new task to manager queue
    public void addTask(Task task) {

        //3. register the task if not registered
        register(task.getClass());

        //1. check if the task is already added to other managers
        if(!task.manager.compareAndSet(null, this))
        {
            throw new IllegalStateException("The task is already added to some manager");
        }

        synchronized (this.pending) {

            //2. convert to a node
            final Node<Task> node = this.graph.addNode(task);
            task.node = node;


            //4. add as pending
            if (!this.pending.containsKey(task.getClass())) {
                this.pending.put(task.getClass(), new LinkedList<Node<Task>>());
            }
            this.pending.get(task.getClass()).add(node);

            //5. check the dependency
            for (After ant : afterAnnotations.get(task.getClass())) {
                // Only instances already pending become prerequisites; a prerequisite added later
                // gets no edge to this task.
                if (!this.pending.containsKey(ant.value())) {
                    continue;
                }

                //add the dependency. from after to this task
                for (Node<Task> from : this.pending.get(ant.value())) {
                    this.graph.addEdge(from, node);
                }

            }

            //wake a waiting worker
            this.pending.notify();
        }
    }

    //drop every task, delayed ones included, so nothing queued runs any more;
    //the lists stay so that a task still running can finish
    public void clear() {
        synchronized (this.pending) {
            this.graph.nodes.clear();
            for (List<Node<Task>> nodes : this.pending.values()) {
                nodes.clear();
            }
        }
    }

    //try to find a task which can execute immediately or get waits the shortest time
    //if all the tasks need to wait, it will block
    //and this will be called in TaskWorker
    public Task takeNextTask() throws InterruptedException {

        synchronized (this.pending) {

            while (true) {

                long waitTime = Long.MAX_VALUE;

                //checking if any can execute
                for (Node<Task> node : this.graph.getRoots()) {
                    //another worker runs it
                    if (node.value.taken) continue;
                    if (node.value.isReady()) {
                        node.value.taken = true;
                        return node.value;
                    } else if (node.value.getWaitTime() < waitTime) {
                        waitTime = node.value.getWaitTime();
                    }
                }

                //all nodes need to wait
                //usually INF
                if (waitTime == 0) {
                    // Zero means a task became due during the scan, so rescan instead of calling
                    // wait(0), which would block until notified.
                    continue;
                }
//          DO NOT USE Thread.sleep(), it doesn't release the lock

                this.pending.wait(waitTime);
            }

        }
    }

    //cascade failure to dependent tasks
    public void propagateFailure(Task task, Exception e) {

        // Null when no class depends on this task's class; a failure with dependents then needs a
        // rule to exist.
        final DependencyRule rule = dependencyRules.get(task.getClass());

        //prevent clash
        synchronized (this.pending) {

            // Iterates a copy of the dependents list, which fail() changes through finishTask.
            for (Node<Task> dependentNode : new ArrayList<>(task.node.dependents)) {
                if (rule.cascadeFailClasses.contains(dependentNode.value.getClass())) {
                    dependentNode.value.fail(e);
                }
            }

        }
    }

}

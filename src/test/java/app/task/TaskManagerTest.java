/*
 * Drives TaskManager with a controllable clock: TimeSource.clock is swapped for one that reads the
 * shared now value, so the test sets when a DelayedTask is due, and restoreClock puts a default
 * Clock back after each test. Tasks append their name to the shared ran list when executed, which
 * shows the run order. The tests cover ready tasks going before delayed ones, a repeating delayed
 * task staying in the graph, clear emptying it, distinct tasks from successive takeNextTask calls,
 * and a failed task passing its exception to each dependent marked with cascadeFail.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class TaskManagerTest {

    /**
     * A one-element array, so the anonymous Clock reads whatever value the test stores between
     * steps.
     */
    private static final long[] now = {0};
    private static final List<String> ran = new ArrayList<>();

    private static class Named extends Task {
        final String name;

        Named(String name) {
            this.name = name;
        }

        @Override
        public void execute() {
            ran.add(name);
        }
    }

    private static class Beat extends DelayedTask {
        Beat() {
            super(1000);
        }

        @Override
        public void execute() {
            ran.add("beat");
        }
    }

    /**
     * Fully qualified because JUnit's After is imported under the same simple name.
     */
    @com.fennetix.libtask.annotation.After(value = Beat.class, cascadeFail = true)
    private static class Follower extends Named {
        Follower(String name) {
            super(name);
        }
    }

    @After
    public void restoreClock() {
        TimeSource.clock = new Clock();
    }

    @Test
    public void readyTasksGoFirstDelayedTasksRepeatAndClearDropsEverything() throws Exception {
        TimeSource.clock = new Clock() {
            @Override
            public long now() {
                return now[0];
            }
        };
        ran.clear();
        now[0] = 500;
        TaskManager manager = new TaskManager();
        Beat beat = new Beat();
        manager.addTask(beat);
        manager.addTask(new Named("op"));

        // At 500 the beat, which waits 1000 ms, is not yet due, so the ready task op is handed out
        // first.
        manager.takeNextTask().run();
        now[0] = 1600;
        Task next = manager.takeNextTask();
        assertSame(beat, next);
        next.run();
        assertEquals(1000, beat.getWaitTime());
        // At 2700, more than 1000 ms after the beat ran at 1600, the beat is handed out again.
        now[0] = 2700;
        manager.takeNextTask().run();
        assertEquals(List.of("op", "beat", "beat"), ran);
        assertTrue(manager.graph.nodes.contains(beat.node));

        manager.clear();
        manager.addTask(new Named("after-clear"));
        manager.takeNextTask().run();
        assertEquals(List.of("op", "beat", "beat", "after-clear"), ran);
        // After clear and the run of after-clear, no node is left, not even the repeating beat's.
        assertEquals(0, manager.graph.nodes.size());
    }

    @Test
    public void aTakenTaskIsNotHandedToASecondWorker() throws Exception {
        TaskManager manager = new TaskManager();
        manager.addTask(new Named("a"));
        manager.addTask(new Named("b"));
        assertNotSame(manager.takeNextTask(), manager.takeNextTask());
    }

    @Test
    public void aFailedTaskFailsEachOfItsCascadeDependents() {
        TaskManager manager = new TaskManager();
        Beat beat = new Beat();
        manager.addTask(beat);
        Follower first = new Follower("first");
        Follower second = new Follower("second");
        manager.addTask(first);
        manager.addTask(second);
        Exception e = new Exception("beat failed");
        beat.fail(e);
        assertSame(e, first.error);
        assertSame(e, second.error);
    }
}

/*
 * Checks Mutex.execute with a task whose runs stay open until the test completes them. Callers
 * arriving while a run is open wait instead of starting another run. A successful run completes
 * every waiting caller, and later callers complete without a new run. A failed run is reported to
 * its own caller, while a waiting caller starts a new run.
 */
package kpp.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MutexTest {

    /** Records each run and hands its callback out, so the test decides when a run ends. */
    private static class HeldTask implements Task {
        /**
         * Each entry is the callback of one run, and calling it ends that run.
         */
        final List<VoidCallback> runs = new ArrayList<>();

        @Override
        public synchronized void run(VoidCallback callback) {
            runs.add(callback);
        }
    }

    /**
     * Both outcomes count the latch down, so a wait ends either way; failures are also kept for
     * checking.
     */
    private static VoidCallback counting(final CountDownLatch ok, final List<Exception> errors) {
        return new VoidCallback() {
            @Override
            public void onSuccess() {
                ok.countDown();
            }

            @Override
            public void onFailure(Exception cause) {
                errors.add(cause);
                ok.countDown();
            }
        };
    }

    @Test
    public void runsTheTaskOnceAndHoldsCallersThatComeMeanwhile() throws Exception {
        Mutex mutex = new Mutex();
        HeldTask task = new HeldTask();
        CountDownLatch done = new CountDownLatch(3);
        List<Exception> errors = new ArrayList<>();
        mutex.execute(task, counting(done, errors));
        mutex.execute(task, counting(done, errors));
        assertEquals(1, task.runs.size());
        // Two callers but only one run and no callback yet: the second caller is held, not run.
        assertEquals(3, done.getCount());

        task.runs.get(0).onSuccess();
        assertTrue(mutex.getFinished());
        // Once finished, a new caller completes without a new run, so all three latch counts come
        // down while runs stays at one.
        mutex.execute(task, counting(done, errors));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(1, task.runs.size());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void aFailedRunLetsTheWaitingCallerRunTheTaskAgain() throws Exception {
        Mutex mutex = new Mutex();
        HeldTask task = new HeldTask();
        CountDownLatch first = new CountDownLatch(1);
        List<Exception> errors = new ArrayList<>();
        mutex.execute(task, counting(first, errors));
        mutex.execute(task, counting(new CountDownLatch(1), errors));

        task.runs.get(0).onFailure(new Exception("no"));
        assertTrue(first.await(5, TimeUnit.SECONDS));
        // The retry may start on another thread, so the test polls for up to five seconds for the
        // second run.
        long end = System.currentTimeMillis() + 5000;
        while (task.runs.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(2, task.runs.size());
        assertEquals(1, errors.size());
        // The retried run is still open, so the mutex is not finished.
        assertTrue(!mutex.getFinished());
    }
}

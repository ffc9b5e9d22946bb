/*
 * Checks TimeoutTimer against the main Looper's Robolectric clock. timer() builds a timer with a
 * 1000 ms timeout whose callback increments fired, and pass moves the wall clock and the looper
 * clock forward by the same amount.
 */
package promise.timeout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TimeoutTimerTest {

    /**
     * This is an array so the anonymous Runnable can change the count. Every timer built within
     * one test shares it.
     */
    private final int[] fired = {0};

    private TimeoutTimer timer() {
        TimeoutTimer timer = new TimeoutTimer(new Handler(Looper.getMainLooper()));
        timer.timeoutMillis = 1000;
        timer.onTimeout = new Runnable() {
            @Override
            public void run() {
                fired[0]++;
            }
        };
        return timer;
    }

    private static void pass(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void firesOnceAfterTheLastResetAndNeverAfterCancel() throws Exception {
        TimeoutTimer timer = timer();
        timer.reset();
        pass(400);
        timer.reset();
        pass(500);
        // The reset at 400 ms moves the deadline to 1400 ms, so nothing has fired at 900 ms, and
        // exactly one firing has happened by 2000 ms.
        assertEquals(0, fired[0]);
        pass(1100);
        assertEquals(1, fired[0]);
        timer.reset();
        pass(1100);
        // A reset made after the timer has fired does not make it fire again.
        assertEquals(1, fired[0]);

        TimeoutTimer cancelled = timer();
        cancelled.reset();
        cancelled.cancel();
        pass(1100);
        assertEquals(1, fired[0]);
    }

    @Test
    public void firesOnTheHandlersClockWhateverTheWallClockSays() {
        TimeoutTimer timer = timer();
        timer.reset();
        // Only the looper clock moves here, with no sleep, so the timeout must be measured on the
        // Handler's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1, fired[0]);
    }
}

/*
 * Calls onTimeout once timeoutMillis pass with no reset, using a Handler to post delayed checks.
 * No check runs until reset is first called. Each reset records the activity time and posts a
 * check. A check that finds less than the full timeout elapsed returns and leaves the later posted
 * check to decide. cancel, or a fired timeout, sets cancelled so later checks do nothing.
 */
package promise.timeout;

import kpp.callback.Promise;

import android.os.Handler;
import android.os.SystemClock;

public class TimeoutTimer {

    public final Handler handler;
    public int timeoutMillis = 15000;
    public long lastActivity;
    public boolean cancelled = false;
    public Promise<byte[]> promise;
    public Runnable onTimeout;

    public TimeoutTimer(Handler handler) {
        this.handler = handler;
        lastActivity = SystemClock.uptimeMillis();
    }

    public synchronized void reset() {
        // The handler's clock, so the check posted timeoutMillis later sees the full timeout.
        lastActivity = SystemClock.uptimeMillis();
        handler.postDelayed(checkTimeout, timeoutMillis);
    }

    // Runs onTimeout once if no reset happened within the timeout
    public final Runnable checkTimeout = new Runnable() {
        @Override
        public void run() {
            boolean fire;
            synchronized (TimeoutTimer.this) {
                if (!cancelled) {
                    long currentTime = SystemClock.uptimeMillis();
                    // With a timeout of 15000 and resets at 1000 and 9000, the check at 16000 sees
                    // 7000 elapsed and returns. The check at 24000 sees 15000 and fires.
                    if (currentTime - lastActivity >= timeoutMillis) {
                        fire = true;
                        cancelled = true;
                    } else {
                        return;
                    }
                } else {
                    handler.removeCallbacks(checkTimeout);
                    return;
                }
            }
            if (fire) {
                onTimeout.run();
            }
        }
    };

    public synchronized void cancel() {
        cancelled = true;
        handler.removeCallbacks(checkTimeout);
    }

}

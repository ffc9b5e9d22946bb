package app.task;

/**
 * Wall-clock source; kept as a class so TimeSource can swap in another Clock.
 */
public class Clock {

    //return the milliseconds since 00:00 January 1, 1970 UTC
    public long now() {
        return System.currentTimeMillis();
    }
}

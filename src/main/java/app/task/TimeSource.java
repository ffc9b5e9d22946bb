/*
 * Routes task timing through a replaceable static Clock.
 */
package app.task;

public class TimeSource {

    public static Clock clock = new Clock();

    public static long now() {
        return clock.now();
    }
}

/*
 * A DelayedTask that calls the manager's startHeart once its delay has passed.
 */
package app.dorletec;

import app.task.DelayedTask;

public class DelayedHeartStart extends DelayedTask {
    public final DorleTecManager manager;

    public DelayedHeartStart(DorleTecManager manager, long delayedMillis) {
        super(delayedMillis);
        this.manager = manager;
    }

    @Override
    public void execute() throws Exception {
        manager.startHeart();
    }
}

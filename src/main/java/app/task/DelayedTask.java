package app.task;

//A Task that runs again each time its delay has passed.
//The manager never removes it from the task graph when it finishes.
public abstract class DelayedTask extends Task {

    public final long delayMillis;
    public long lastRunTime = 0;

    public DelayedTask(long delayInMilliSecond) {
        this.delayMillis = delayInMilliSecond;
    }

    @Override
    public boolean isReady() {
        // Strictly greater: with delay 1000 and lastRunTime 5000, the task is ready from time
        // 6001.
        return super.isReady() && (TimeSource.now() - this.lastRunTime > this.delayMillis);
    }

    @Override
    public long getWaitTime() {
        if (!super.isReady()) {
            // Not ready for graph reasons, so no amount of waiting helps; the scheduler treats
            // this as infinite.
            return Long.MAX_VALUE;
        } else {
            long curTime = TimeSource.now();
            //already timeout
            if (curTime - this.lastRunTime > this.delayMillis) {
                return 0;
            }

            // Example: delay 1000, last run 5000, now 5400 gives 600 ms left.
            return this.delayMillis - (curTime - this.lastRunTime);
        }
    }


    //on a set error only onFailure is called, and the task is handed back to the manager
    @Override
    public void run() throws Exception {

        // record the start of this run
        this.lastRunTime = TimeSource.now();

        //1. check error
        if (error != null) {
            // The error is rechecked on every run, and lastRunTime was already set, so a failed
            // task retries after each delay.
            onFailure(error, true);
            //let a worker take it again
            manager.get().finishTask(this);
        } else {
            //2. execute the logic
            this.execute();
            //3. notify the manager to update
            manager.get().finishTask(this);
        }
    }
}

package app.auth.session;

import java.util.TimerTask;

/**
 * Marks a pairing as failed when its timer fires. keyName is the peer id used in the session maps.
 */
public class TimeoutTask extends TimerTask {
    public final String keyName;
    public final AuthSession session;

    public TimeoutTask(AuthSession session, String keyName) {
        this.session = session;
        this.keyName = keyName;
    }

    @Override // java.util.TimerTask, java.lang.Runnable
    public void run() {
        synchronized (this.session) {
            // A result that came first has removed this timer, and its state stays.
            if (!this.session.timers.containsKey(this.keyName)) return;
            this.session.authStates.put(this.keyName, AuthSession.AuthState.FAIL);
            this.session.callback.onAuthFailed(this.keyName);
            // Stops the timer and removes its entry.
            this.session.cancelTimer(this.keyName);
        }
    }
}

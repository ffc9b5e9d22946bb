package app.common.core.util.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * One Handler on the main looper, used to post UI work such as the UAuth dialogs.
 */
public class MainHandler {

    private static MainHandler instance;

    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Synchronized so that concurrent first calls still create one instance. Its handler posts to
     * the main looper from any thread.
     */
    public static synchronized MainHandler getInstance() {
        if (instance == null) {
            instance = new MainHandler();
        }
        return instance;
    }
}

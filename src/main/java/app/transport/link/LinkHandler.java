package app.transport.link;

import android.os.Handler;
import android.os.Looper;

/**
 * The thread a session calls its InitCallback and LinkListener on.
 */
public class LinkHandler extends Handler {
    /**
     * A session's InitCallback and LinkListener calls run on this looper's thread.
     */
    public LinkHandler(Looper looper) {
        super(looper);
    }
}

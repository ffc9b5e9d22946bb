package kpp.ipc;

import com.fennetix.kppsdkv2.digitalkey.callback.LogInterface;

/**
 * Drops every message; used until an app hands in its own LogInterface.
 */
public class NoOpLog implements LogInterface {
    /**
     * The empty body discards every tag and message, null or not.
     */
    @Override
    public void log(String tag, String msg) {
    }
}

package app.auth.log.provider;

import android.util.Log;

import com.fennetix.common.utils.ILogger;

/**
 * Holds the logger every UAuth class writes to. The host app can swap it through
 * UAuthApi.setLogger; by default the messages go to android.util.Log.
 */
public class LoggerProvider {

    /**
     * Read by every UAuth log call; it changes only through setLogger or direct assignment.
     */
    public static ILogger logger = new DefaultLogger();

    /**
     * A null logger is ignored and the current one is kept.
     */
    public static void setLogger(ILogger newLogger) {
        if (newLogger != null) {
            logger = newLogger;
        }
    }

    /**
     * Formats with String.format when arguments are given, then writes to android.util.Log.
     */
    public static class DefaultLogger implements ILogger {

        /**
         * Without arguments the source goes out as is, so a '%' in it is harmless. With arguments,
         * a bad format throws IllegalFormatException.
         */
        private static String format(String source, Object... args) {
            return args == null || args.length == 0 ? source : String.format(source, args);
        }

        @Override
        public void v(String tag, String source, Object... args) {
            Log.v(tag, format(source, args));
        }

        @Override
        public void d(String tag, String source, Object... args) {
            Log.d(tag, format(source, args));
        }

        @Override
        public void i(String tag, String source, Object... args) {
            Log.i(tag, format(source, args));
        }

        @Override
        public void w(String tag, String source, Object... args) {
            Log.w(tag, format(source, args));
        }

        @Override
        public void e(String tag, String source, Object... args) {
            Log.e(tag, format(source, args));
        }

        @Override
        public void printErrStackTrace(String tag, Throwable tr, String format) {
            // The message is written as given, together with the throwable's stack trace.
            Log.e(tag, format, tr);
        }
    }
}

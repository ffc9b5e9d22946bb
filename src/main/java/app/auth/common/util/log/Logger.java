package app.auth.common.util.log;

import app.auth.log.provider.LoggerProvider;

/**
 * Static logging facade of the UAuth classes; every call goes to LoggerProvider.logger, so the
 * logger set through UAuthApi.setLogger receives them.
 */
public class Logger {

    /**
     * LoggerProvider.logger is read on every call, so a logger swapped in later applies at once.
     */
    public static void v(String tag, String format, Object... args) {
        LoggerProvider.logger.v(tag, format, args);
    }

    public static void d(String tag, String format, Object... args) {
        LoggerProvider.logger.d(tag, format, args);
    }

    public static void i(String tag, String format, Object... args) {
        LoggerProvider.logger.i(tag, format, args);
    }

    public static void w(String tag, String format, Object... args) {
        LoggerProvider.logger.w(tag, format, args);
    }

    public static void e(String tag, String format, Object... args) {
        LoggerProvider.logger.e(tag, format, args);
    }

    /**
     * The format string is passed on as the message without being formatted.
     */
    public static void printErrStackTrace(String tag, Throwable tr, String format) {
        LoggerProvider.logger.printErrStackTrace(tag, tr, format);
    }
}

/*
 * Logging contract with one method per level, each taking a tag, a source and arguments, plus a
 * way to log a throwable's stack trace.
 */
package com.fennetix.common.utils;

public interface ILogger {
    void v(String tag, String source, Object... args);
    void d(String tag, String source, Object... args);
    void i(String tag, String source, Object... args);
    void w(String tag, String source, Object... args);
    void e(String tag, String source, Object... args);

    void printErrStackTrace(String tag, Throwable tr, String format);
}

/*
 * Sends every leveled message through the single abstract log(tag, msg), so an implementation
 * supplies only that one method. Each default method adds a bracketed level label padded to seven
 * characters, which keeps messages aligned.
 */
package com.fennetix.kppsdkv2.digitalkey.callback;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public interface LogInterface {
    void log(String tag, String msg);

    default void logVerboseMessage(String tag, String msg){
        log(tag,"[VERBOSE] " + msg);
    }

    default void logDebugMessage(String tag, String msg){
        log(tag,"[DEBUG  ] " + msg);
    }

    default void logInfoMessage(String tag, String msg){
        log(tag,"[INFO   ] " + msg);
    }

    default void logWarnMessage(String tag, String msg){
        log(tag,"[WARN   ] " + msg);
    }

    default void logErrorMessage(String tag, String msg){
        log(tag,"[ERROR  ] " + msg);
    }
    /**
     * Makes two log calls: first the message, then the full stack trace of t, captured as text in
     * the platform default charset.
     */
    default void logErrorMessage(String tag, String msg,Throwable t){
        log(tag,"[ERROR  ] " + msg);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        t.printStackTrace(new PrintStream(os));
        log(tag,os.toString());
    }
    default void logAssertMessage(String tag, String msg){
        log(tag,"[ASSERT ] " + msg);
    }
}

/*
 * Thin wrapper over java.util.logging: each call fetches the logger named by the tag and logs at
 * FINE, INFO, WARNING or SEVERE, with logException at WARNING and error at SEVERE, both passing
 * the throwable along.
 */
package com.apptimize;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The library's log
 */
public class State {
    public static void debug(String tag, String msg) {
        Logger.getLogger(tag).fine(msg);
    }

    public static void log(String tag, String msg) {
        Logger.getLogger(tag).info(msg);
    }

    public static void warn(String tag, String msg) {
        Logger.getLogger(tag).warning(msg);
    }

    public static void error(String tag, String msg, Throwable e) {
        Logger.getLogger(tag).log(Level.SEVERE, msg, e);
    }

    public static void logException(String tag, String msg, Throwable e) {
        Logger.getLogger(tag).log(Level.WARNING, msg, e);
    }
}

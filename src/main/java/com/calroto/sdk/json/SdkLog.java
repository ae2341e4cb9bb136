/*
 * Wraps Android's Log with a Logger that carries only a tag, and each method picks the level:
 * enter and exit log at verbose, debug at debug, info at info, warn and log at warning, and error
 * at error.
 */
package com.calroto.sdk.json;

import android.util.Log;

/**
 * The SDK's logging, on Android's log with one tag per class.
 */
public final class SdkLog {
    private SdkLog() {
    }

    public static final class Logger {
        final String tag;

        Logger(String tag) {
            this.tag = tag;
        }
    }

    public static Logger getLogger(Class<?> type) {
        // The tag is the simple class name, so classes with the same name in different packages
        // share a tag.
        return new Logger(type.getSimpleName());
    }

    public static void enter(Logger logger) {
        Log.v(logger.tag, "enter");
    }

    public static void exit(Logger logger) {
        Log.v(logger.tag, "exit");
    }

    public static void debug(Logger logger, String message) {
        Log.d(logger.tag, message);
    }

    public static void debug(Logger logger, String message, Throwable e) {
        Log.d(logger.tag, message, e);
    }

    public static void info(Logger logger, String message) {
        Log.i(logger.tag, message);
    }

    public static void warn(Logger logger, String message) {
        Log.w(logger.tag, message);
    }

    public static void log(Logger logger, String message, Throwable e) {
        Log.w(logger.tag, message, e);
    }

    public static void error(Logger logger, String message, Throwable e) {
        Log.e(logger.tag, message, e);
    }
}

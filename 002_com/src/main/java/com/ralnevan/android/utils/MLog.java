/*
 * Forwards each call to the Logger method of the same name and level, so MLog.debug is also
 * silenced by Logger's debug flag.
 */
package com.ralnevan.android.utils;

/**
 * Short log calls of the JSON-RPC bridges; written through Logger.
 */
public final class MLog {

    private MLog() {
    }

    public static void debug(String tag, String message) {
        Logger.debug(tag, message);
    }

    public static void warn(String tag, String message) {
        Logger.warn(tag, message);
    }

    public static void warn(String tag, String message, Throwable t) {
        Logger.warn(tag, message, t);
    }

    public static void error(String tag, String message) {
        Logger.error(tag, message);
    }
}

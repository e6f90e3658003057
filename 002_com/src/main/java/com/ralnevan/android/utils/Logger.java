/*
 * Static log facade over android.util.Log. Every level goes through write, which prefixes the tag
 * with "Ralnevan.", appends the stack trace of any throwable and swallows runtime exceptions.
 * Debug and verbose output is gated by two static flags that start off; the other levels always
 * write. Aliases such as warning, notice, log and the one-letter methods map onto the same few
 * priorities.
 */
package com.ralnevan.android.utils;

import android.util.Log;

/**
 * The SDK's log. Debug and verbose lines are written only when switched on; nothing here throws.
 */
public final class Logger {

    private static boolean debugEnabled = false;
    private static boolean verboseEnabled = false;

    private Logger() {
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void setVerboseEnabled(boolean enabled) {
        verboseEnabled = enabled;
    }

    public static void verbose(String tag, String message) {
        // Verbose is the only level with no throwable overload.
        if (verboseEnabled) write(Log.VERBOSE, tag, message, null);
    }

    public static void debug(String tag, String message) {
        debug(tag, message, null);
    }

    public static void debug(String tag, String message, Throwable t) {
        if (debugEnabled) write(Log.DEBUG, tag, message, t);
    }

    public static void info(String tag, String message) {
        write(Log.INFO, tag, message, null);
    }

    public static void info(String tag, String message, Throwable t) {
        write(Log.INFO, tag, message, t);
    }

    public static void notice(String tag, String message, Throwable t) {
        // notice writes at INFO, the same as info.
        write(Log.INFO, tag, message, t);
    }

    public static void warn(String tag, String message) {
        write(Log.WARN, tag, message, null);
    }

    public static void warn(String tag, String message, Throwable t) {
        write(Log.WARN, tag, message, t);
    }

    public static void warning(String tag, String message) {
        write(Log.WARN, tag, message, null);
    }

    public static void error(String tag, String message) {
        write(Log.ERROR, tag, message, null);
    }

    public static void error(String tag, String message, Throwable t) {
        write(Log.ERROR, tag, message, t);
    }

    public static void severe(String tag, String message) {
        // severe uses ASSERT, the highest priority Log offers.
        write(Log.ASSERT, tag, message, null);
    }

    public static void log(String tag, String message) {
        write(Log.INFO, tag, message, null);
    }

    public static void d(String tag, String message) {
        // This goes through debug, so it is silent while the debug flag is off.
        debug(tag, message);
    }

    public static void i(String tag, String message) {
        info(tag, message);
    }

    public static void e(String tag, String message) {
        error(tag, message);
    }

    private static void write(int priority, String tag, String message, Throwable t) {
        try {
            // String.valueOf makes a null message log as "null", and string concatenation does the
            // same when a throwable is given; Log.println would reject a null message.
            String text = t == null ? String.valueOf(message) : message + "\n" + Log.getStackTraceString(t);
            // A tag such as "Tracker" appears in logcat as "Ralnevan.Tracker".
            Log.println(priority, "Ralnevan." + tag, text);
        } catch (RuntimeException ignored) {
            // Logging must never break the caller.
        }
    }
}

/*
 * Wraps android.util.Log with one method per level, from error down to verbose.
 */
package app.base;

import android.util.Log;

/**
 * The app's log. Messages may be null (e.g. an exception's getMessage()).
 */
public final class Logger {

    private Logger() {
    }

    public static void error(String tag, String message) {
        // String.valueOf writes a null message as the text "null" instead of handing null to Log.
        Log.e(tag, String.valueOf(message));
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    /**
     * log writes at verbose, the lowest of the five levels.
     */
    public static void log(String tag, String message) {
        Log.v(tag, String.valueOf(message));
    }
}

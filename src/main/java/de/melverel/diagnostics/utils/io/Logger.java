package de.melverel.diagnostics.utils.io;

import timber.log.Timber;

/**
 * The app's log, written through Timber. Each level takes a message, a tag and a message, or a
 * format and its arguments.
 */
public class Logger {

    public static void dbg(String message) {
        Timber.d(message);
    }

    public static void dbg(String tag, String message) {
        Timber.tag(tag).d(message);
    }

    public static void dbg(String format, Object... args) {
        Timber.d(format, args);
    }

    public static void info(String tag, String message) {
        Timber.tag(tag).i(message);
    }

    public static void verb(String tag, String message) {
        Timber.tag(tag).v(message);
    }

    public static void warn(String tag, String message) {
        Timber.tag(tag).w(message);
    }

    public static void error(String tag, String message) {
        Timber.tag(tag).e(message);
    }

    public static void error(Throwable t, String message) {
        Timber.e(t, message);
    }
}

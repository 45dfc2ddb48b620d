/*
 * Maps each log level onto android.util.Log: debug, info, warn and error call d, i, w and e
 * directly. Every alias only forwards to one of those four, so changing a level's output needs a
 * change to its main method alone. The console form of debug prints to standard output first.
 * getStackTrace renders a new Throwable as text.
 */
package net.ixletro.android.tasker;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The app's log, written to android.util.Log. The short and long names (d/debug, w/warn/warning,
 * logMessage ...) are the forms the callers use for the same levels.
 */
final class Log {
    private Log() {
    }

    static void debug(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    static void debug(String tag, String msg, Throwable t) {
        android.util.Log.d(tag, msg, t);
    }

    // toConsole: also print the line, for runs whose output is read from the console.
    static void debug(String tag, boolean toConsole, String msg) {
        if (toConsole)
            System.out.println(tag + ": " + msg);
        // The line is always logged, whether or not it was printed.
        debug(tag, msg);
    }

    static void d(String tag, String msg) {
        debug(tag, msg);
    }

    static void logMessage(String tag, String msg) {
        debug(tag, msg);
    }

    static void info(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    static void warn(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    static void warn(String tag, String msg, Throwable t) {
        android.util.Log.w(tag, msg, t);
    }

    static void w(String tag, String msg) {
        warn(tag, msg);
    }

    static void warning(String tag, String msg) {
        warn(tag, msg);
    }

    static void logWarning(String tag, String msg) {
        warn(tag, msg);
    }

    static void error(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    static void error(String tag, String msg, Throwable t) {
        android.util.Log.e(tag, msg, t);
    }

    static void e(String tag, String msg) {
        error(tag, msg);
    }

    static void exception(String tag, String msg, Throwable t) {
        error(tag, msg, t);
    }

    static void logException(String tag, String msg, Throwable t) {
        error(tag, msg, t);
    }

    /** The caller's stack, as text. */
    static String getStackTrace() {
        StringWriter out = new StringWriter();
        // The trace starts with this method's own frame, and the caller's frames follow it.
        new Throwable().printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}

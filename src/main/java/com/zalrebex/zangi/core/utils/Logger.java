/*
 * Static wrappers that send each call to one android.util.Log level: the verbose and trace forms
 * to v, the d, debug and log forms to d, the i, info and logInfo forms to i, the w and warn forms
 * to w, and the error forms to e. Every message passes through text first.
 */
package com.zalrebex.zangi.core.utils;

import android.util.Log;

/**
 * The app's log: every call goes to android.util.Log under the caller's tag. The debug and info
 * forms join the given parts into one message.
 */
public final class Logger {

    private Logger() {
    }

    /**
     * Joins the parts by appending each one; for example, debug(tag, "n=", 3) logs "n=3". A null
     * part is appended as "null", so a single-String form given a null message logs "null".
     */
    private static String text(Object... parts) {
        // This is reached only when a varargs caller passes a null array or no parts. The empty
        // string keeps Log from getting a null message.
        if (parts == null || parts.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, text(msg));
    }

    public static void trace(String tag, String msg) {
        Log.v(tag, text(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, text(msg));
    }

    public static void debug(String tag, Object... msg) {
        Log.d(tag, text(msg));
    }

    public static void log(String tag, String msg) {
        Log.d(tag, text(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, text(msg));
    }

    public static void info(String tag, Object... msg) {
        Log.i(tag, text(msg));
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, text(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, text(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, text(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, text(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, text(msg));
    }

    /**
     * The Throwable goes to Log.e as its own argument, so Log writes its stack trace after the
     * message.
     */
    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, text(msg), t);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, text(msg));
    }

    public static void exception(String tag, String msg, Throwable t) {
        Log.e(tag, text(msg), t);
    }

    public static void logException(String tag, String msg, Throwable t) {
        Log.e(tag, text(msg), t);
    }
}

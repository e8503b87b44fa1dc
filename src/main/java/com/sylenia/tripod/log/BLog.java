/*
 * Thin static logger that forwards each call unchanged to android.util.Log at info, debug or error
 * level.
 */
package com.sylenia.tripod.log;

import android.util.Log;

/**
 * The tool's logger, over android.util.Log.
 */
public class BLog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}

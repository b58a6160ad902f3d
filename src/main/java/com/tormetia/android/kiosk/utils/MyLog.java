/*
 * Passes info and error messages to android.util.Log unchanged, but only while Constants.LOGGING
 * is true; otherwise each call does nothing, so callers need no check of their own.
 */
package com.tormetia.android.kiosk.utils;

import android.util.Log;

import com.tormetia.android.kiosk.constants.Constants;

/**
 * android.util.Log that writes only while Constants.LOGGING is on.
 */
public class MyLog {

    public static void i(String tag, String msg) {
        if (Constants.LOGGING) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (Constants.LOGGING) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (Constants.LOGGING) {
            Log.e(tag, msg, tr);
        }
    }
}

package com.ixdelin.scrcpy.util;

import android.util.Log;

/**
 * Error log: writes to the Android log with tag "scrcpy" and to standard error.
 */
public final class Ln {

    private static final String TAG = "scrcpy";

    private Ln() {
    }

    public static void e(String message) {
        Log.e(TAG, message);
        System.err.println("ERROR: " + message);
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
        System.err.println("ERROR: " + message);
        throwable.printStackTrace();
    }
}

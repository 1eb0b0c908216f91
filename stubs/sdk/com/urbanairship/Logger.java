/*
 * Stand-in for the push notification SDK's logger (com.urbanairship.Logger): a plain stand-in that
 * lets the app run. It writes to the Android log.
 */
package com.urbanairship;

import android.util.Log;

public class Logger {

    private static final String TAG = "UALib";

    private Logger() {
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }
}

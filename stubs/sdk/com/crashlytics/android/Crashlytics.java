/*
 * Stand-in for the crash reporting kit (com.crashlytics.android.Crashlytics): a plain stand-in
 * that lets the app run. It logs the user identifier that crash reports would carry and sends
 * nothing.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void setUserIdentifier(String identifier) {
        Log.i("Crashlytics", "User identifier: " + identifier);
    }
}

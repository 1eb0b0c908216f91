/*
 * Stand-in for the crash reporting kit (com.crashlytics.android.Crashlytics): a plain stand-in
 * that lets the app run. It keeps the user identifier that crash reports would carry and sends
 * nothing.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static String userIdentifier;

    public static synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
        Log.i("Crashlytics", "User identifier: " + identifier);
    }
}

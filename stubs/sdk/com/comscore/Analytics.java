/*
 * Stand-in for the analytics SDK's measurement (com.comscore): a plain stand-in that lets the app
 * run. It keeps the labels the app sets and writes each page view with them to the Android log;
 * nothing is sent anywhere.
 */
package com.comscore;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Analytics {

    private static final String TAG = "Analytics";

    private static final Map<String, String> labels = new LinkedHashMap<String, String>();

    private Analytics() {
    }

    public static synchronized void setAppContext(Context context) {
        labels.clear();
    }

    /** Sets a label that every later page view carries; null removes it. */
    public static synchronized void setLabel(String name, String value) {
        if (value == null) {
            labels.remove(name);
        } else {
            labels.put(name, value);
        }
    }

    /** A page came to the foreground. */
    public static synchronized void onEnterForeground(String page) {
        Log.i(TAG, "view " + page + " " + labels);
    }

    /** A page left the foreground. */
    public static synchronized void onExitForeground(String page) {
        Log.i(TAG, "leave " + page);
    }
}

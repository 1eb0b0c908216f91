/*
 * Stand-in for the analytics SDK's measured activity (com.comscore.instrumentation): a plain
 * stand-in that lets the app run. An Activity that reports when it comes to and leaves the
 * foreground.
 */
package com.comscore.instrumentation;

import android.app.Activity;

import com.comscore.Analytics;

public class InstrumentedActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.onEnterForeground(getClass().getSimpleName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.onExitForeground(getClass().getSimpleName());
    }
}

/*
 * Stand-in for the analytics SDK's measured tab activity (com.comscore.instrumentation): a plain
 * stand-in that lets the app run. A TabActivity that reports when it comes to and leaves the
 * foreground.
 */
package com.comscore.instrumentation;

import android.app.TabActivity;

import com.comscore.Analytics;

@SuppressWarnings("deprecation")
public class InstrumentedTabActivity extends TabActivity {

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

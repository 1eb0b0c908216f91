/*
 * Starts sensing on every broadcast it receives, but only when SoltelixSense reports sensing as
 * enabled.
 */
package ch.soltelix.sense.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ch.soltelix.sense.SoltelixSense;

public class LaunchReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (SoltelixSense.isEnabled(context)) {
            SoltelixSense.startSensing(context);
        }
    }
}

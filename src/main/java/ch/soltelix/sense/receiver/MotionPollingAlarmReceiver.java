package ch.soltelix.sense.receiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import ch.soltelix.sense.sensing.trigger.MotionPollingTrigger;

/**
 * Alarm receiver. The wakeful base class keeps a wake lock until completeWakefulIntent is called,
 * so that call must run for every intent.
 */
public class MotionPollingAlarmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Start motion polling, then release the wake lock held for this intent.
        MotionPollingTrigger.getDetector(context).startSensing();
        completeWakefulIntent(intent);
    }

}

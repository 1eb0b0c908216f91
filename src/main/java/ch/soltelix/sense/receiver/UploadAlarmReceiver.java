package ch.soltelix.sense.receiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import ch.soltelix.sense.SoltelixSense;
import ch.soltelix.sense.sensing.trigger.MotionTrigger;

/**
 * Alarm receiver of the periodic upload. The wakeful base class keeps a wake lock until
 * completeWakefulIntent is called, so that call must run for every intent.
 */
public class UploadAlarmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The upload runs in the sensing service, off the main thread. The alarm also serves as
        // the watchdog of motion polling.
        SoltelixSense.upload(context);
        MotionTrigger.check(context);
        completeWakefulIntent(intent);
    }

}

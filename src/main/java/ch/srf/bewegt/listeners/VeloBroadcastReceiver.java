/*
 * Handles biking-stopped broadcasts from the Sense library: it stores the ride's distance as
 * scores, then posts a notification about the ride. onReceive reads the action and distance, picks
 * which value to save, and then always calls showNotification for a non-null intent. That method
 * builds a notification that opens SplashScreen and picks its text by action.
 */
package ch.srf.bewegt.listeners;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import ch.soltelix.sense.SoltelixSenseStatus;
import ch.srf.bewegt.R;
import ch.srf.bewegt.activities.LoginActivity;
import ch.srf.bewegt.activities.SplashScreen;
import ch.srf.bewegt.fragments.VeloFragment;
import ch.srf.bewegt.helpers.DrawerManager;

public class VeloBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // A missing distance extra reads as 0, so a plain stop without it saves 0 and shows no
            // notification.
            long lastDistance = intent.getLongExtra(SoltelixSenseStatus.KEY_BIKING_DISTANCE, 0);
            SharedPreferences sharedpreferences = context.getSharedPreferences(LoginActivity.MySRFSavedData, Context.MODE_PRIVATE);
            if (SoltelixSenseStatus.ACTION_BIKING_STOPPED.equals(action)
                    || SoltelixSenseStatus.ACTION_BIKING_STOPPED_NO_LOCATION_UPDATES.equals(action)) {
                // A stop without location updates still saves its recorded distance, the same as a
                // normal stop.
                VeloFragment.saveScores(sharedpreferences, lastDistance);

            } else if (SoltelixSenseStatus.ACTION_BIKING_STOPPED_CHEATED.equals(action)) {
                // A cheated ride saves 0 no matter what distance the extra carries.
                VeloFragment.saveScores(sharedpreferences, 0);
            }
            showNotification(context, action, lastDistance);
        }
    }

    private void showNotification(Context context, String action, long distance2show) {

        Intent openVeloFragment = new Intent(context, SplashScreen.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                openVeloFragment, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(context.getString(R.string.velo_notification_title));

        // Only a plain stop checks for zero distance, so a no-location stop with 0 still notifies,
        // and any other action gets a notification with just the title.
        if (SoltelixSenseStatus.ACTION_BIKING_STOPPED.equals(action)) {
            // nothing to report when no distance was recorded
            if (distance2show == 0) {
                return;
            }
            mBuilder.setContentText(context.getString(R.string.velo_notification_msg1)
                    + " " + DrawerManager.convertMeterOrKm(distance2show) + " " + context.getString(R.string.velo_notification_msg2));
        } else if (SoltelixSenseStatus.ACTION_BIKING_STOPPED_CHEATED.equals(action)) {
            mBuilder.setContentText(context.getString(R.string.velo_notification_cheat));
        } else if (SoltelixSenseStatus.ACTION_BIKING_STOPPED_NO_LOCATION_UPDATES.equals(action)) {
            mBuilder.setContentText(context.getString(R.string.velo_notification_no_location));
        }
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setDefaults(Notification.DEFAULT_SOUND);
        mBuilder.setAutoCancel(true);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1 makes each new ride notification replace the one before it.
        mNotificationManager.notify(1, mBuilder.build());
    }

}

/*
 * A started, non-bound service that passes intent actions on to one SensingChain, which runs on
 * the service's own background looper. Each start command first checks the location settings and
 * the availability of Google Play services, and then dispatches the action. While location is off
 * it shows a notification and listens for provider changes. That receiver clears the notification
 * and unregisters itself once location is back on. On destroy it removes the receiver and sends a
 * broadcast.
 */
package ch.soltelix.sense.sensing;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import ch.soltelix.sense.SoltelixSense;
import ch.soltelix.sense.SoltelixSenseStatus;
import ch.soltelix.sense.R;
import ch.soltelix.sense.data.Storage;
import ch.soltelix.sense.logging.FileLogger;
import ch.soltelix.sense.logging.Logging;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class SoltelixSenseService extends Service {
    private static final String TAG = SoltelixSenseService.class.getSimpleName();

    // Intent-Actions
    public static final String START_SENSING_ACTION = "start_sensing_action";
    public static final String STOP_SENSING_ACTION = "stop_sensing_action";
    public static final String START_BIKING_ACTION = "start_biking_action";
    public static final String STOP_BIKING_ACTION = "stop_biking_action";
    public static final String UPLOAD_ACTION = "upload_action";

    /**
     * A fixed id lets notify replace the same notification and lets cancel remove it.
     */
    private static final int NOTIFICATION_ID_LOCATION_STATE = 123123;

    private Context mContext;
    private FileLogger mLog;
    /**
     * Holds a LocationProviderReceiver only while location was last seen off; registering and
     * unregistering always happen in pairs, guarded by this null check.
     */
    private BroadcastReceiver mReceiver;
    private Looper mLooper;
    private SensingChain mSensingChain;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only by start intents.
        return null;
    }

    @Override
    public void onCreate() {
        mContext = getApplicationContext();
        mLog = Logging.getDefaultLogger(mContext);
        mLog.debug(TAG, "onCreate()");
        // Records the start time through SoltelixSenseStatus before any sensing work is set up.
        SoltelixSenseStatus.setLastStartedService(mContext, System.currentTimeMillis());

        HandlerThread thread = new HandlerThread(getClass().getSimpleName());
        thread.start();
        // This looper comes from a thread started just above, and SensingChain is given it, so the
        // chain's work runs off the main thread.
        mLooper = thread.getLooper();

        // One chain per service instance; every action in onStartCommand is sent to this same
        // object.
        mSensingChain = new SensingChain(mContext, mLooper);
    }

    @Override
    public void onDestroy() {
        mLog.debug(TAG, "onDestroy");
        SoltelixSenseStatus.setLastStoppedService(mContext, System.currentTimeMillis());
        // The receiver can still be registered here if location was off at the last check.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        // Sent on every destroy with this fixed action string; nothing in this class listens for
        // it.
        Intent intent = new Intent("YouWillNeverKillMe");
        sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mLog.debug(TAG, "onStartCommand()");
        // Both checks run on every start command, including one with no intent or no action.
        checkLocationEnabled();
        checkGooglePlayServices();

        // If the Calling Intent defined an action perform the relevant operation
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            mLog.info(TAG, "action: %s", action);

            // Unknown actions match no case below, and are ignored after being logged.
            switch (action) {
                case START_SENSING_ACTION:
                    mSensingChain.startSensing();
                    break;
                case STOP_SENSING_ACTION:
                    mSensingChain.stopSensing();
                    break;
                case START_BIKING_ACTION:
                    mSensingChain.startBiking();
                    break;
                case STOP_BIKING_ACTION:
                    mSensingChain.stopBiking();
                    break;
                case UPLOAD_ACTION:
                    mSensingChain.upload();
                    break;
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed and call this
        // method again, possibly with a null intent.
        return START_STICKY;
    }


    private void checkGooglePlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        // Any result other than SUCCESS is logged as an error; user-recoverable codes also get an
        // info entry and a system error notification first.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Storage.getStorage(mContext).logInfo(TAG, "google play services user recoverable error. code: " + resultCode);
                GooglePlayServicesUtil.showErrorNotification(resultCode, mContext);
            }
            Storage.getStorage(mContext).logError(TAG, "google play services error. code: " + resultCode);
        }
    }

    private void checkLocationEnabled() {
        // When this setting is off the whole check is skipped, so a notification or receiver from
        // an earlier check is left as it is.
        if (SoltelixSense.notifyWhenLocationDisabled(mContext)) {
            boolean locationEnabled = SoltelixSense.isLocationEnabled(mContext);
            // notify the user if he did not enable location services.
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (!locationEnabled) {
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this)
                                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                                .setContentTitle(getString(R.string.enable_location_title))
                                .setContentText(getString(R.string.enable_location_text));
                Intent gpsIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS ) ;
                gpsIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK) ;
                // Tapping the notification opens the system location settings;
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is not
                // an activity.
                PendingIntent pending = PendingIntent.getActivity(mContext, 0, gpsIntent, 0);
                mBuilder.setContentIntent(pending);
                mNotificationManager.notify(NOTIFICATION_ID_LOCATION_STATE, mBuilder.build());

                // register a receiver in order to listen to broadcasts concerning this event
                if (mReceiver == null) {
                    mReceiver = new LocationProviderReceiver();
                    registerReceiver(mReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
                }
            } else {
                // Cancelling is harmless when no notification is shown, so this runs on every
                // check that finds location on.
                mNotificationManager.cancel(NOTIFICATION_ID_LOCATION_STATE);
                if (mReceiver != null) {
                    unregisterReceiver(mReceiver);
                    mReceiver = null;
                }
            }
        }

    }

    /**
     * Registered without a handler, so it runs on the main thread and repeats the location check
     * on each provider change; once location is on, that check removes the notification and
     * unregisters this receiver.
     */
    private class LocationProviderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent i) {
            checkLocationEnabled();
        }

    }
}

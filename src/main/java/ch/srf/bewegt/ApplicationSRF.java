/*
 * Application start-up that configures push messaging, the sensing library, crash reporting and
 * analytics. Push is taken off first, then its channel ID is passed to sensing as an extra.
 * Sensing restarts only if it was enabled, and the crash reporter is tagged with the sensing ID.
 */
package ch.srf.bewegt;

import android.app.Application;

import ch.soltelix.sense.SoltelixSense;
import ch.srf.bewegt.helpers.comScoreHelper;

import com.crashlytics.android.Crashlytics;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.Logger;
import com.urbanairship.UAirship;
import com.urbanairship.push.notifications.DefaultNotificationFactory;

import io.fabric.sdk.android.Fabric;

public class ApplicationSRF extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        DefaultNotificationFactory defaultNotificationFactory = new DefaultNotificationFactory(this.getApplicationContext());

        // takeOff must come before the UAirship.shared() calls below.
        UAirship.takeOff(this, AirshipConfigOptions.loadDefaultOptions(this));
        UAirship.shared().getPushManager().setUserNotificationsEnabled(true);
        UAirship.shared().getPushManager().setNotificationFactory(defaultNotificationFactory);
        UAirship.shared().getLocationManager().setBackgroundLocationAllowed(false);
        UAirship.shared().getLocationManager().setLocationUpdatesEnabled(false);

        // Log the channel's ID.
        final String channelId = UAirship.shared().getPushManager().getChannelId();
        Logger.info("My Application Channel ID: " + channelId);

        SoltelixSense.setApiKey(this, this.getString(R.string.headerValue));
        SoltelixSense.setServerURL(this, this.getString(R.string.url));
        // 15 * 1 * 1000L is 15000 ms.
        SoltelixSense.setMinDataUploadInterval(this.getApplicationContext(),
                15 * 1 * 1000L);
        SoltelixSense.putExtra(this, "vc", 16);
        SoltelixSense.putExtra(this, "vn", "1.0.6");
        // The channel ID read above is attached to the sensing data under "uaid".
        SoltelixSense.putExtra(this, "uaid", channelId);
        // After process start, sensing resumes only when it was left enabled.
        if (SoltelixSense.isEnabled(this.getApplicationContext())) {
            SoltelixSense.startSensing(this.getApplicationContext());
        }
        Fabric.with(this, new Crashlytics());
        // Appending "" turns the ID into the string the crash reporter expects.
        Crashlytics.setUserIdentifier(SoltelixSense.getID(this.getApplicationContext())+"");
        comScoreHelper.getNewInstance(this.getApplicationContext());
    }


}

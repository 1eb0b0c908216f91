/*
 * Stand-in for the push notification SDK's entry point (com.urbanairship.UAirship): a plain
 * stand-in that lets the app run. It contacts no push service; it holds the push and location
 * managers that the app configures.
 */
package com.urbanairship;

import android.app.Application;

import com.urbanairship.location.UALocationManager;
import com.urbanairship.push.PushManager;

public class UAirship {

    private static UAirship sharedAirship;

    private final PushManager pushManager;
    private final UALocationManager locationManager;

    private UAirship(Application application) {
        this.pushManager = new PushManager(application.getApplicationContext());
        this.locationManager = new UALocationManager();
    }

    /** Sets up the shared instance for this application. */
    public static synchronized void takeOff(Application application, AirshipConfigOptions options) {
        sharedAirship = new UAirship(application);
    }

    /** The instance made by takeOff. */
    public static synchronized UAirship shared() {
        if (sharedAirship == null) {
            throw new IllegalStateException("takeOff must be called before shared()");
        }
        return sharedAirship;
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    public UALocationManager getLocationManager() {
        return locationManager;
    }
}

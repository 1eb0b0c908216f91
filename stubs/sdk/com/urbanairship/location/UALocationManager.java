/*
 * Stand-in for the push notification SDK's location manager
 * (com.urbanairship.location.UALocationManager): a plain stand-in that lets the app run. It keeps
 * the two switches the app sets and requests no location.
 */
package com.urbanairship.location;

public class UALocationManager {

    private boolean backgroundLocationAllowed;
    private boolean locationUpdatesEnabled;

    public void setBackgroundLocationAllowed(boolean allowed) {
        backgroundLocationAllowed = allowed;
    }

    public void setLocationUpdatesEnabled(boolean enabled) {
        locationUpdatesEnabled = enabled;
    }
}

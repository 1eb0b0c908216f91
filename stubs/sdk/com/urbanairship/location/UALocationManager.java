/*
 * Stand-in for the push notification SDK's location manager
 * (com.urbanairship.location.UALocationManager): a plain stand-in that lets the app run. It takes
 * the two switches the app sets without using them and requests no location.
 */
package com.urbanairship.location;

public class UALocationManager {

    public void setBackgroundLocationAllowed(boolean allowed) {
    }

    public void setLocationUpdatesEnabled(boolean enabled) {
    }
}

/*
 * Stand-in for the push notification SDK's configuration (com.urbanairship.AirshipConfigOptions):
 * a plain stand-in that lets the app run. It carries no keys, because no push service is
 * contacted.
 */
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {

    public static AirshipConfigOptions loadDefaultOptions(Context context) {
        return new AirshipConfigOptions();
    }
}

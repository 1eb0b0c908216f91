/*
 * Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil (a host
 * program on the device, not served as a jar). The stand-in is always present, so the availability
 * check answers SUCCESS and no error notification is ever needed.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode != ConnectionResult.SUCCESS;
    }

    /** Nothing to repair on the stand-in: no notification is shown. */
    public static void showErrorNotification(int errorCode, Context context) {
    }
}

/*
 * Stand-in for the crash reporting SDK's set-up (io.fabric.sdk.android.Fabric): a plain stand-in
 * that lets the app run. It logs how many kits it is handed and sends no report anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Object... kits) {
        Log.i("Fabric", "Initialized with " + kits.length + " kit(s)");
        return new Fabric();
    }
}

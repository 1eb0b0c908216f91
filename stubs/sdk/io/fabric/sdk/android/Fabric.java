/*
 * Stand-in for the crash reporting SDK's set-up (io.fabric.sdk.android.Fabric): a plain stand-in
 * that lets the app run. It keeps the kits it is handed and sends no report anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static Fabric singleton;

    private final Context context;
    private final List<Object> kits;

    private Fabric(Context context, List<Object> kits) {
        this.context = context;
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Object... kits) {
        singleton = new Fabric(context.getApplicationContext(), Arrays.asList(kits));
        Log.i("Fabric", "Initialized with " + kits.length + " kit(s)");
        return singleton;
    }
}

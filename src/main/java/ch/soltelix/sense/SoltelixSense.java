package ch.soltelix.sense;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import ch.soltelix.sense.data.Storage;
import ch.soltelix.sense.logging.Logging;
import ch.soltelix.sense.sensing.SoltelixSenseService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry point over one SharedPreferences file and intents sent to SoltelixSenseService. Every
 * setter uses apply(), so later reads in this process see the new value at once, while the disk
 * write happens in the background.
 */
public class SoltelixSense {

    private static final String TAG = SoltelixSense.class.getSimpleName();

    private static final String PREFS_NAME = "soltelix_sense_settings";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_DATA_UPLOAD_ID = "data_upload_id";
    private static final String KEY_DATA_UPLOAD_API_KEY = "data_upload_api_key";
    private static final String KEY_SERVER_URL = "data_upload_url";
    private static final String KEY_DATA_UPLOAD_INTERVAL_MS = "data_upload_interval";
    private static final String KEY_MIN_DATA_UPLOAD_INTERVAL_MS = "min_data_upload_interval";
    private static final String KEY_NOTIFY_WHEN_LOCATION_DISABLED = "notify_when_location_disabled";
    private static final String KEY_EXTRA = "extra";

    /**
     * Start sensing.
     *
     * @param context app context
     */
    public static void startSensing(Context context) {
        // The enabled flag is stored before the start intent is sent. stopBiking and upload leave
        // the flag unchanged.
        setEnabled(context, true);
        Intent i = new Intent(context, SoltelixSenseService.class);
        i.setAction(SoltelixSenseService.START_SENSING_ACTION);
        context.startService(i);
    }

    /**
     * Stop sensing.
     *
     * @param context app context
     */
    public static void stopSensing(Context context) {
        setEnabled(context, false);
        Intent i = new Intent(context, SoltelixSenseService.class);
        i.setAction(SoltelixSenseService.STOP_SENSING_ACTION);
        context.startService(i);
    }

    /**
     * Start biking.
     *
     * @param context app context
     */
    public static void startBiking(Context context) {
        // Starting to bike also marks the library enabled, but stopBiking does not clear the flag.
        setEnabled(context, true);
        Intent i = new Intent(context, SoltelixSenseService.class);
        i.setAction(SoltelixSenseService.START_BIKING_ACTION);
        context.startService(i);
    }

    /**
     * Stop biking.
     *
     * @param context app context
     */
    public static void stopBiking(Context context) {
        Intent i = new Intent(context, SoltelixSenseService.class);
        i.setAction(SoltelixSenseService.STOP_BIKING_ACTION);
        context.startService(i);
    }

    /**
     * Upload collected data.
     *
     * @param context app context
     */
    public static void upload(Context context) {
        Intent i = new Intent(context, SoltelixSenseService.class);
        i.setAction(SoltelixSenseService.UPLOAD_ACTION);
        context.startService(i);
    }

    /**
     * Checks if location sensing is enabled.
     *
     * @param context app context
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Returns true if either the GPS or the network provider is on. No other provider is
        // checked.
        return (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Store API key for data upload.
     *
     * @param context app context
     * @param api_key API key
     */
    public static void setApiKey(Context context, String api_key) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putString(KEY_DATA_UPLOAD_API_KEY, api_key);
        prefsEditor.apply();
    }

    /**
     * Get API key for data upload.
     *
     * @param context app context
     * @return API key
     */
    public static String getApiKey(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        // Until setApiKey has been called, the literal "YOUR_API_KEY" is returned.
        return settings.getString(KEY_DATA_UPLOAD_API_KEY, "YOUR_API_KEY");
    }

    /**
     * Store server URL for data upload.
     *
     * @param context app context
     * @param server_url server URL
     */
    public static void setServerURL(Context context, String server_url) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putString(KEY_SERVER_URL, server_url);
        prefsEditor.apply();
    }

    /**
     * Get server URL for data upload.
     *
     * @param context app context
     * @return server URL
     */
    public static String getDataUploadUrl(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        String server_url = settings.getString(KEY_SERVER_URL, "https://data-server.example:12345/");
        return server_url + "upload/" + getID(context);
    }

    /**
     * Get server URL for the configuration.
     *
     * @param context app context
     * @return config URL
     */
    public static String getConfigUrl(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        String server_url = settings.getString(KEY_SERVER_URL, "https://data-server.example:12345/");
        // Uses the same base URL as uploads. This path does not depend on the device ID.
        return server_url + "config/" + "26";
    }

    /**
     * Get data upload interval.
     *
     * @param context app context
     * @return upload interval (ms)
     */
    public static long getDataUploadInterval(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        // The default is 15 * 60 * 1000 = 900000 ms.
        return settings.getLong(KEY_DATA_UPLOAD_INTERVAL_MS, 15 * 60 * 1000);
    }

    /**
     * Get minimum data upload interval.
     *
     * @param context app context
     * @return upload interval (ms)
     */
    public static long getMinDataUploadInterval(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        // The default is 60 * 1000 = 60000 ms. Nothing here keeps it at or below the upload
        // interval.
        return settings.getLong(KEY_MIN_DATA_UPLOAD_INTERVAL_MS, 60 * 1000);
    }

    /**
     * Set data upload interval.
     *
     * @param context app context
     * @param upload_interval upload interval (ms)
     */
    public static void setDataUploadInterval(Context context, long upload_interval) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putLong(KEY_DATA_UPLOAD_INTERVAL_MS, upload_interval);
        prefsEditor.apply();
    }

    /**
     * Set minimum data upload interval.
     *
     * @param context app context
     * @param upload_interval upload interval (ms)
     */
    public static void setMinDataUploadInterval(Context context, long upload_interval) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putLong(KEY_MIN_DATA_UPLOAD_INTERVAL_MS, upload_interval);
        prefsEditor.apply();
    }

    /**
     * Write device ID to shared preferences.
     *
     * @param context app context
     * @param upload_id device identifier
     */
    public static void setID(Context context, long upload_id) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putLong(KEY_DATA_UPLOAD_ID, upload_id);
        prefsEditor.apply();
    }

    /**
     * Get stored device ID.
     *
     * @param context app context
     * @return ID
     */
    public static long getID(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        // Returns 0 when no ID is stored. factoryReset also writes 0, so 0 and unset read the
        // same.
        return settings.getLong(KEY_DATA_UPLOAD_ID, 0);
    }

    /**
     * Store extra field.
     *
     * Use this method to store information to upload to the server.
     *
     * @param context app context
     * @param key key
     * @param value value
     */
    public static void putExtra(Context context, String key, Object value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor prefsEditor = settings.edit();

        try {
            // Read, merge, write back: existing keys are kept and an existing key is overwritten.
            // A null value removes the key from the object.
            JSONObject json = new JSONObject(getExtra(context));
            json.put(key, value);
            prefsEditor.putString(KEY_EXTRA, json.toString());
            prefsEditor.apply();
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Store 'extra' field.
     *
     * Add a JSON object that will be added to the JSON object uploaded to the server.
     *
     * @param context app context
     * @param json JSON object
     */
    public static void setExtra(Context context, JSONObject json) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor prefsEditor = settings.edit();
        // Replaces the whole extra object, so keys added earlier with putExtra are dropped.
        prefsEditor.putString(KEY_EXTRA, json.toString());
        prefsEditor.apply();
    }

    /**
     * Get stored extra field.
     *
     * Get JSON object that will be added to the JSON object uploaded to the server.
     *
     * @param context app context
     * @return String containing the JSON object
     */
    public static String getExtra(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        // "{}" makes sure putExtra always starts from a parseable object.
        return settings.getString(KEY_EXTRA, "{}");
    }

    private static void setEnabled(Context context, boolean enabled) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putBoolean(KEY_ENABLED, enabled);
        prefsEditor.apply();
    }

    /**
     * Check if SoltelixSense is supposed to be running.
     *
     * @param context app context
     * @return true if SoltelixSense was started
     */
    public static boolean isEnabled(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        // Defaults to true, so before the first start or stop the library counts as enabled.
        return settings.getBoolean(KEY_ENABLED, true);
    }

    /**
     * Resets collected data, logs, counters, device ID and extra field.
     *
     * @param context app context
     */
    public static void factoryReset(Context context) {
        // Sensing is stopped around the reset and restarted only if it was running before.
        boolean is_sensing = SoltelixSenseStatus.isSensing(context);
        if (is_sensing) {
            stopSensing(context);
        }
        Storage.getStorage(context).clearAllData();
        Logging.getManager(context).deleteLogs();
        // Writes 0, the same value getID returns when nothing is stored.
        setID(context, 0);
        setExtra(context, new JSONObject());
        SoltelixSenseStatus.resetDailyCounters(context);
        SoltelixSenseStatus.resetCounters(context);
        SoltelixSenseStatus.setLogging(context, false);

        if (is_sensing) {
            startSensing(context);
        }
    }

    /**
     * Enable notification when location services are disabled.
     *
     * @param context app context
     * @param enabled true if notification should be shown
     */
    public static void setNotifyWhenLocationDisabled(Context context, boolean enabled) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putBoolean(KEY_NOTIFY_WHEN_LOCATION_DISABLED, enabled);
        prefsEditor.apply();
    }

    /**
     * Check if notification should be shown when location services are disabled.
     *
     * @param context app context
     * @return true if notification is enabled
     */
    public static boolean notifyWhenLocationDisabled(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getBoolean(KEY_NOTIFY_WHEN_LOCATION_DISABLED, false);
    }

    /**
     * Check if device is in power saving mode.
     *
     * @param context app context
     * @return true if power save mode is on
     */
    public static boolean isPowerSavingModeEnabled(Context context) {
        // Each source below can only turn the result on, never off. If any one source reports
        // power saving, the result is true.
        boolean isPowerSaving = false;

        // android 5
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            isPowerSaving = pm.isPowerSaveMode();
        }

        // vendor specific settings
        String enabledString = Settings.System.getString(context.getContentResolver(), "user_powersaver_enable");
        if (enabledString != null) {
            if (enabledString.equals("1")) {
                isPowerSaving = true;
            }
        }

        enabledString = Settings.System.getString(context.getContentResolver(), "psm_switch");
        if (enabledString != null) {
            if (enabledString.equals("1")) {
                isPowerSaving = true;
            }
        }

        // Sony
        enabledString = Settings.System.getString(context.getContentResolver(), "com.sonymobile.superstamina.ENABLED");
        if (enabledString != null) {
            if (enabledString.equals("1")) {
                isPowerSaving = true;
            }
        }
        return isPowerSaving;
    }

}

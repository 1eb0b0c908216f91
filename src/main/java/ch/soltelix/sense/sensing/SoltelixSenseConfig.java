/*
 * Keeps three timed Config entries and a wifi scanning flag, parsed from a JSON string stored in
 * shared preferences. configure turns the stored string into fields. getConfigFromServer fetches a
 * new string, and updateConfig checks that it is JSON, stores it only when it differs, and runs
 * configure again so the getters return the new values. One lazily created instance holds the
 * parsed state for the process.
 */
package ch.soltelix.sense.sensing;

import android.content.Context;
import android.content.SharedPreferences;

import ch.soltelix.sense.SoltelixSense;
import com.github.kevinsawicki.http.HttpRequest;
import ch.soltelix.sense.logging.Logging;

import org.json.JSONException;
import org.json.JSONObject;

/** Singleton for managing service temporal configuration options
 *
 *
 */
public class SoltelixSenseConfig {
    private static final String TAG = SoltelixSenseConfig.class.getSimpleName();
    /** Preferences file name */
    private static final String PREFS_NAME = "walking_model_data_collector_settings";
    /** Preferences key of the json string */
    private static final String KEY_CONFIG_JSON_STR = "key_config_json_str";
    private static final String KEY_WALKING_LOCATION = "walking_location";
    private static final String KEY_WALKING_PARMS = "walking_parms";
    private static final String KEY_WALKING_DATA = "walking_data";
    private static final String KEY_WIFI_SCANNING = "wifi_scanning";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_START = "start";

    private static final String KEY_STOP = "stop";

    private static SoltelixSenseConfig mInstance;
    private Context mContext;

    /**
     * configure assigns new Config objects rather than changing these in place, so a Config a
     * caller obtained earlier keeps its old values after a reload.
     */
    private Config mWalkingLocationConfig, mWalkingParamConfig, mWalkingDataConfig;
    private boolean mWifiScanningEnabled;

    private SoltelixSenseConfig(Context c) {
        mContext = c;
        configure();
    }

    /**
     * Any missing key, wrong type or unparsable string throws JSONException, and the catch then
     * resets all four values, including entries that were already parsed in the try.
     */
    private void configure() {
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        try {
            // The stored JSON needs the objects walking_location, walking_parms and walking_data,
            // each with enabled, start and stop, plus a top-level boolean wifi_scanning.
            JSONObject configJson = new JSONObject(settings.getString(
                    KEY_CONFIG_JSON_STR, ""));
            JSONObject cfg = configJson.getJSONObject(KEY_WALKING_LOCATION);
            mWalkingLocationConfig = new Config(cfg.getBoolean(KEY_ENABLED),
                    cfg.getLong(KEY_START), cfg.getLong(KEY_STOP));

            cfg = configJson.getJSONObject(KEY_WALKING_PARMS);
            mWalkingParamConfig = new Config(cfg.getBoolean(KEY_ENABLED),
                    cfg.getLong(KEY_START), cfg.getLong(KEY_STOP));

            cfg = configJson.getJSONObject(KEY_WALKING_DATA);
            mWalkingDataConfig = new Config(cfg.getBoolean(KEY_ENABLED),
                    cfg.getLong(KEY_START), cfg.getLong(KEY_STOP));

            mWifiScanningEnabled = configJson.getBoolean(KEY_WIFI_SCANNING);

        } catch (JSONException e) {
            // These defaults disable all three entries with start and stop of 0, and turn wifi
            // scanning off.
            mWalkingLocationConfig = new Config();
            mWalkingParamConfig = new Config();
            mWalkingDataConfig = new Config();
            mWifiScanningEnabled = false;
        }
    }

    /**
     * Lazily created; the context of the first caller is kept and used for every later preference
     * read and request.
     */
    public static SoltelixSenseConfig getInstance(Context c) {
        if (mInstance == null) {
            mInstance = new SoltelixSenseConfig(c);
        }
        return mInstance;
    }

    /**
     * req.body() reads the whole response in the calling thread. Only request failures are caught
     * here; an error status keeps the stored config, and a malformed body is handled in
     * updateConfig.
     */
    public void getConfigFromServer() {
        try {
            // A GET to the configured URL, with an Accept header for JSON and an Authorization
            // header set to the API key exactly as returned.
            HttpRequest req = HttpRequest.get(SoltelixSense.getConfigUrl(mContext));
            req.accept("application/json");
            req.authorization(SoltelixSense.getApiKey(mContext));
            String json = req.body();
            // ok() is true only for a 200 status; any other status discards the body.
            if (req.ok()) {
                updateConfig(json);
            }
        } catch (HttpRequest.HttpRequestException e) {
            Logging.getDefaultLogger(mContext).info(TAG, "could not get config from server.");
        }
    }

    private void updateConfig(String json) {
        try {
            // Parsed only to check the body; the object is thrown away and the raw string is what
            // gets stored.
            new JSONObject(json);
            SharedPreferences settings = mContext.getSharedPreferences(
                    PREFS_NAME, Context.MODE_PRIVATE);
            String oldConfig = settings.getString(KEY_CONFIG_JSON_STR, "");
            // The comparison is on the raw string, so the same JSON with different whitespace or
            // key order counts as a change and is stored again.
            if (!oldConfig.equals(json)) {
                SharedPreferences.Editor prefsEditor = settings.edit();
                prefsEditor.putString(KEY_CONFIG_JSON_STR, json);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the configure call right after already reads the new string.
                prefsEditor.apply();
                // If the new JSON is valid but lacks a required key, configure falls back to the
                // defaults, while the string stays stored and is not written again until the
                // server sends something different.
                configure();
                Logging.getDefaultLogger(mContext).info(TAG, "new config: " + json);
            }
        } catch (JSONException e) {
            // the response json was malformed. ignore the content
        }
    }


    public Config getWalkingLocationConfig() {
        return mWalkingLocationConfig;
    }

    public Config getWalkingParamConfig() {
        return mWalkingParamConfig;
    }

    public Config getWalkingDataConfig() {
        return mWalkingDataConfig;
    }

    public boolean isWifiScanningEnabled() {
        return mWifiScanningEnabled;
    }

    /**
     * Inner, non-static class: each Config keeps a reference to its SoltelixSenseConfig. start and
     * stop are copied straight from the JSON longs.
     */
    public class Config {
        public boolean enabled;
        public long start;
        public long stop;

        /**
         * Used as the fallback when the stored configuration cannot be parsed.
         */
        public Config() {
            enabled = false;
            start = 0;
            stop = 0;
        }

        /**
         * Example: {"enabled":true,"start":5,"stop":9} gives enabled true, start 5, stop 9.
         */
        public Config(boolean enabled, long start, long stop) {
            this.enabled = enabled;
            this.start = start;
            this.stop = stop;
        }
    }
}

/*
 * Keeps sensing state and counters in one private SharedPreferences file, so every method is a
 * static read or write through a Context and the class holds no instance state. Most values are
 * longs written by set and read by get, which returns 0 for a key never written; speed is a float,
 * the biking GPS status an int and the logging flag a boolean. The distance and step incrementers
 * call checkRollover first, so the daily counters are zeroed once the stored next-midnight time
 * has passed, before the new amount is added. Callers can watch changes through the preference
 * listener methods and receive ACTION_STEP_DETECTED local broadcasts through registerStepReceiver.
 */
package ch.soltelix.sense;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SoltelixSenseStatus {

    /**
     * Action strings for local broadcasts; ACTION_STEP_DETECTED is the one this class builds a
     * filter for.
     */
    public static final String ACTION_STEP_DETECTED = "action_step_detected";
    public static final String ACTION_BIKING_MOVED = "action_biking_moved";
    public static final String ACTION_BIKING_STOPPED = "action_biking_stopped";
    public static final String ACTION_BIKING_STOPPED_CHEATED = "action_biking_stopped_cheated";
    public static final String ACTION_BIKING_STOPPED_NO_LOCATION_UPDATES = "action_biking_stopped_no_location_updates";
    /**
     * KEY_LAST_BIKING_STATUS holds the time setBikingStatus last ran, and KEY_BIKING_GPS_STATUS
     * holds the int status it stored.
     */
    public static final String KEY_LAST_BIKING_STATUS = "last_biking_status";
    public static final String KEY_BIKING_GPS_STATUS = "biking_gps_status";
    public static final String KEY_BIKING_DISTANCE = "biking_dist_in_m";

    /**
     * Values for the biking GPS status; getBikingGpsStatus falls back to GPS_STATUS_SEARCHING when
     * nothing was stored.
     */
    public static final int GPS_STATUS_STOPPED = -1;
    public static final int GPS_STATUS_SEARCHING = 0;
    public static final int GPS_STATUS_BAD_FIX = 1;
    public static final int GPS_STATUS_GOOD_FIX = 2;

    /**
     * Name of the preferences file behind every value here, opened with MODE_PRIVATE so it belongs
     * to this app.
     */
    private static final String PREFS_NAME = "sensing_settings";
    private static final String KEY_STATUS = "status";
    private static final String KEY_TOTAL_DISTANCE_ON_FOOT = "total_distance_on_foot";
    private static final String KEY_TOTAL_DISTANCE_ON_BIKE = "total_distance_on_bike";
    private static final String KEY_CURRENT_BIKING_DISTANCE = "current_biking_distance";
    private static final String KEY_DAILY_DISTANCE_ON_FOOT = "daily_distance_on_foot";
    private static final String KEY_DAILY_DISTANCE_ON_BIKE = "daily_distance_on_bike";
    private static final String KEY_TOTAL_STEPS = "total_steps";
    private static final String KEY_DAILY_STEPS = "daily_steps";
    private static final String KEY_LAST_ROLLOVER = "last_rollover";
    private static final String KEY_STEPS_PER_MIN = "steps_per_min";
    private static final String KEY_LAST_STARTED_SENSING = "last_started_sensing";
    private static final String KEY_LAST_STOPPED_SENSING = "last_stopped_sensing";
    private static final String KEY_LAST_STOPPED_SERVICE = "last_stopped_service";
    private static final String KEY_LAST_STARTED_SERVICE = "last_started_service";
    private static final String KEY_SPEED_IN_KMH = "speed_in_kmh";
    private static final String KEY_LAST_UPLOAD = "last_upload";
    private static final String KEY_LAST_BIKING_STOPPED = "last_biking_stopped";
    private static final String KEY_LAST_WALKING_STOPPED = "last_walking_stopped";
    private static final String KEY_IS_LOGGING = "is_logging";


    /**
     * Status codes are compared exactly, using the numbers the method names give them: 3 walking,
     * 5 biking, 4 running, 1 stationary, 6 in transit.
     */
    public static boolean isWalking(Context context) {
        return getStatus(context) == 3L;
    }

    public static boolean isBiking(Context context) {
        return getStatus(context) == 5L;
    }

    public static boolean isRunning(Context context) {
        return getStatus(context) == 4L;
    }

    public static boolean isStationary(Context context) {
        return getStatus(context) == 1L;
    }

    public static boolean isInTransit(Context context) {
        return getStatus(context) == 6L;
    }

    /**
     * Kept apart from the long status; false until setLogging stores a value.
     */
    public static boolean isLogging(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_IS_LOGGING, false);
    }

    /**
     * apply updates the in-memory value at once and writes to disk in the background, so a
     * following isLogging already sees the new flag.
     */
    public static void setLogging(Context context, boolean value) {
        SharedPreferences prfs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prfsEditor = prfs.edit();
        prfsEditor.putBoolean(KEY_IS_LOGGING, value);
        prfsEditor.apply();
    }

    /**
     * Any positive status counts as sensing, so all five states above qualify; 0, the value when
     * no status was stored, and negative values do not.
     */
    public static boolean isSensing(Context context) {
        return getStatus(context) > 0;
    }

    public static void setStatus(Context context, long status) {
        set(context, KEY_STATUS, status);
    }

    public static long getTotalDistanceOnFoot(Context context) {
        return get(context, KEY_TOTAL_DISTANCE_ON_FOOT);
    }

    public static long getTotalDistanceOnBike(Context context) {
        return get(context, KEY_TOTAL_DISTANCE_ON_BIKE);
    }

    public static long getDailyDistanceOnFoot(Context context) {
        return get(context, KEY_DAILY_DISTANCE_ON_FOOT);
    }

    public static long getDailyDistanceOnBike(Context context) {
        return get(context, KEY_DAILY_DISTANCE_ON_BIKE);
    }

    /**
     * Sum of the two stored totals, e.g. 1200 on foot and 3400 on bike gives 4600.
     */
    public static long getTotalDistance(Context context) {
        return get(context, KEY_TOTAL_DISTANCE_ON_FOOT) + get(context, KEY_TOTAL_DISTANCE_ON_BIKE);
    }

    /**
     * Daily values are zeroed only when an increment runs checkRollover, so this read returns what
     * the last increment or reset left.
     */
    public static long getDailyDistance(Context context) {
        return get(context, KEY_DAILY_DISTANCE_ON_FOOT) + get(context, KEY_DAILY_DISTANCE_ON_BIKE);
    }

    /**
     * Distance, GPS status and the current time go through one editor, so all three are applied
     * together in one commit; the time is what getLastBikingStatusUpdateTime returns.
     */
    public static void setBikingStatus(Context context, long dist, int status) {
        SharedPreferences prfs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prfsEditor = prfs.edit();
        prfsEditor.putLong(KEY_CURRENT_BIKING_DISTANCE, dist);
        prfsEditor.putInt(KEY_BIKING_GPS_STATUS, status);
        prfsEditor.putLong(KEY_LAST_BIKING_STATUS, System.currentTimeMillis());
        prfsEditor.apply();
    }

    public static long getLastBikingStatusUpdateTime(Context context) {
        return get(context, KEY_LAST_BIKING_STATUS);
    }

    /**
     * Read with getInt because setBikingStatus stores the status as an int rather than through the
     * long-based set.
     */
    public static int getBikingGpsStatus(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(KEY_BIKING_GPS_STATUS, GPS_STATUS_SEARCHING);
    }

    public static long getCurrentBikingDistance(Context context) {
        return get(context, KEY_CURRENT_BIKING_DISTANCE);
    }

    /**
     * Rollover runs first so the amount lands in the new day's counter instead of being wiped
     * right after; the total and the daily value grow by the same increment.
     */
    public static void incDistanceOnFoot(Context context, long increment) {
        checkRollover(context);
        inc(context, KEY_TOTAL_DISTANCE_ON_FOOT, increment);
        inc(context, KEY_DAILY_DISTANCE_ON_FOOT, increment);
    }

    public static void incDistanceOnBike(Context context, long increment) {
        checkRollover(context);
        inc(context, KEY_TOTAL_DISTANCE_ON_BIKE, increment);
        inc(context, KEY_DAILY_DISTANCE_ON_BIKE, increment);
    }

    /**
     * Clears only the all-time counters; daily ones are handled by resetDailyCounters and the
     * midnight rollover.
     */
    public static void resetCounters(Context context) {
        reset(context, KEY_TOTAL_STEPS);
        reset(context, KEY_TOTAL_DISTANCE_ON_FOOT);
        reset(context, KEY_TOTAL_DISTANCE_ON_BIKE);
    }

    public static void resetDailyCounters(Context context) {
        reset(context, KEY_DAILY_STEPS);
        reset(context, KEY_DAILY_DISTANCE_ON_FOOT);
        reset(context, KEY_DAILY_DISTANCE_ON_BIKE);
    }

    /**
     * Adds to the total step count after the rollover check, which may zero the daily step key.
     */
    public static void incSteps(Context context, long increment) {
        checkRollover(context);
        inc(context, KEY_TOTAL_STEPS, increment);
    }

    /**
     * Uses the device's default time zone: truncates the current time to 00:00 of today, then adds
     * one day, so 14:30 gives 00:00 of the following day, as epoch milliseconds.
     */
    private static long getNextMidnight() {
        Calendar date = new GregorianCalendar();
        // reset hour, minutes, seconds and millis
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);

        // next day
        date.add(Calendar.DATE, 1);
        return date.getTimeInMillis();
    }

    /**
     * Runs before every increment; it both detects a passed midnight and moves the marker forward,
     * so after each call the stored marker lies in the future.
     */
    private static void checkRollover(Context context) {
        long now = System.currentTimeMillis();
        // the stored value is the next midnight after the previous check
        long lastRollover = get(context, KEY_LAST_ROLLOVER);

        // On the first call the stored value is 0, so nothing is reset. Example: a check at 23:50
        // stores the coming 00:00; a check at 00:05 finds now past it, resets the daily counters
        // and stores the following midnight.
        if (lastRollover > 0 && now >= lastRollover) {
            resetDailyCounters(context);
        }
        set(context, KEY_LAST_ROLLOVER, getNextMidnight());
    }

    public static void setStepsPerMin(Context context, long steps_per_min) {
        set(context, KEY_STEPS_PER_MIN, steps_per_min);
    }

    public static long getSteps(Context context) {
        return get(context, KEY_TOTAL_STEPS);
    }

    /**
     * Overwrites the total step count outright, unlike incSteps, and runs no rollover check.
     */
    public static void setSteps(Context context, long steps) {
        set(context, KEY_TOTAL_STEPS, steps);
    }

    /**
     * The listener fires on changes to any key in this file, including the counters written by the
     * increment methods.
     */
    public static void registerPreferenceChangeListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        SharedPreferences prfs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prfs.registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterPreferenceChangeListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        SharedPreferences prfs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prfs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Uses the app-local broadcast manager, so the receiver gets only ACTION_STEP_DETECTED
     * broadcasts sent through it inside this process.
     */
    public static void registerStepReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                new IntentFilter(ACTION_STEP_DETECTED));
    }

    /**
     * Removes the receiver from every filter it was registered with in the local broadcast
     * manager.
     */
    public static void unregisterStepReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Timestamps are plain longs supplied by the caller; each getter returns 0 if its setter never
     * ran.
     */
    public static void setLastStartedSensing(Context context, long ts) {
        set(context, KEY_LAST_STARTED_SENSING, ts);
    }

    public static void setLastStoppedSensing(Context context, long ts) {
        set(context, KEY_LAST_STOPPED_SENSING, ts);
    }

    public static long getLastStoppedSensing(Context context) {
        return get(context, KEY_LAST_STOPPED_SENSING);
    }

    public static void setLastStoppedService(Context context, long ts) {
        set(context, KEY_LAST_STOPPED_SERVICE, ts);
    }

    public static long getLastStoppedService(Context context) {
        return get(context, KEY_LAST_STOPPED_SERVICE);
    }

    public static void setLastStartedService(Context context, long ts) {
        set(context, KEY_LAST_STARTED_SERVICE, ts);
    }

    public static long getLastStartedSensing(Context context) {
        return get(context, KEY_LAST_STARTED_SENSING);
    }


    public static long getLastStartedService(Context context) {
        return get(context, KEY_LAST_STARTED_SERVICE);
    }

    /**
     * Read with getFloat to match the float that setSpeed stores.
     */
    public static float getSpeed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getFloat(KEY_SPEED_IN_KMH, 0.0f);
    }

    /**
     * Narrows the double to float, keeping about seven significant digits, so the float overload
     * of set writes it.
     */
    public static void setSpeed(Context context, double speed_in_kmh) {
        set(context, KEY_SPEED_IN_KMH, (float) speed_in_kmh);
    }

    public static void setLastUpload(Context context, long ts) {
        set(context, KEY_LAST_UPLOAD, ts);
    }

    public static long getLastUpload(Context context) {
        return get(context, KEY_LAST_UPLOAD);
    }

    public static void setLastBikingStopped(Context context, long ts) {
        set(context, KEY_LAST_BIKING_STOPPED, ts);
    }

    public static long getLastBikingStopped(Context context) {
        return get(context, KEY_LAST_BIKING_STOPPED);
    }

    public static void setLastWalkingStopped(Context context, long ts) {
        set(context, KEY_LAST_WALKING_STOPPED, ts);
    }

    public static long getLastWalkingStopped(Context context) {
        return get(context, KEY_LAST_WALKING_STOPPED);
    }

    /**
     * Each write opens the preferences and applies a single-key edit; the in-memory value is
     * visible to get immediately.
     */
    private static void set(Context context, String key, long value) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prfsEditor = prefs.edit();
        prfsEditor.putLong(key, value);
        prfsEditor.apply();
    }

    private static void set(Context context, String key, float value) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prfsEditor = prefs.edit();
        prfsEditor.putFloat(key, value);
        prfsEditor.apply();
    }

    /**
     * Returns 0 for a missing key, which is what every counter and timestamp reports before its
     * first write.
     */
    private static long get(Context context, String key) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getLong(key, 0);
    }

    private static void reset(Context context, String key) {
        set(context, key, 0L);
    }

    /**
     * Read then write: 120 stored plus an increment of 30 stores 150; a missing key starts from 0.
     */
    private static void inc(Context context, String key, long increment) {
        set(context, key, get(context, key) + increment);
    }

    /**
     * 0 when no status has been set, which makes every is* check false.
     */
    private static long getStatus(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getLong(KEY_STATUS, 0);
    }
}

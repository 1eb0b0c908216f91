/*
 * Gathers extra walking measurements in three time windows of a walk, driven by StepDetector
 * callbacks. onStartedWalking loads the configs for the location, parameter and raw-data windows.
 * Each onMoved report is posted to a private HandlerThread and placed in those windows by its time
 * since segment start. Inside the location window, fixes from a FusedLocationProvider add up
 * distance while the reported steps add up, and one average step length is stored after the window
 * ends. Inside the parameter window each report is stored as JSON, and inside the data window raw
 * accelerometer samples are captured into a byte array, stored when it fills or when
 * onStoppedMoving is called.
 */
package ch.soltelix.sense.sensing.detector;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;

import ch.soltelix.sense.data.Storage;
import ch.soltelix.sense.logging.Logging;
import ch.soltelix.sense.sensing.SoltelixSenseConfig;

import com.google.android.gms.location.LocationListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects walking data:
 * - Starts walking data collection while walking, within the configured windows
 * - Stops collection and storage whenever moving has stopped
 *
 */
public class WalkingDataCollector implements StepDetector.StepDetectorListener, SensorEventListener {
    private static final String TAG = WalkingDataCollector.class.getSimpleName();

    private Context mContext;
    /**
     * Set only in onStartedWalking and read in onMoved, so reports must come after that call.
     */
    private SoltelixSenseConfig.Config mWalkingLocationConfig;
    private SoltelixSenseConfig.Config mWalkingParamConfig;
    private SoltelixSenseConfig.Config mWalkingDataConfig;

    private Handler mHandler;
    private SensorManager mSensorManager;

    /**
     * Keeps later reports inside the data window from registering for the accelerometer again.
     */
    private boolean mSensingStarted;
    /**
     * Wall-clock milliseconds when capture began, while mLastSampleTimestamp holds the sensor
     * event timestamp in nanoseconds of the latest kept sample; both are stored with the data.
     */
    private long mFirstSampleTimestamp;
    private long mLastSampleTimestamp;
    private int mSampleCounter;
    /**
     * Three bytes per kept sample, one per axis.
     */
    private byte[] mSensorData;

    /**
     * Metres from accepted fixes during the location window; divided by mSteps, it gives the
     * average step length.
     */
    private double mCurrentDistance;
    private double mSteps;
    private Location mLastLocation;
    private FusedLocationProvider mLocationProvider;

    /**
     * Constructor.
     */
    public WalkingDataCollector(Context context) {
        mContext = context;
        HandlerThread thread = new HandlerThread(getClass().getSimpleName());
        thread.start();
        mHandler = new Handler(thread.getLooper());
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

        mCurrentDistance = 0;
        mLastLocation = null;
        mSteps = 0;
        mLocationProvider = new FusedLocationProvider(mContext);
        mLocationProvider.registerLocationListener(new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Fixes with accuracy worse than 30 m are ignored.
                if (location.getAccuracy() > 30) return;
                // The first accepted fix becomes the baseline and clears distance left from an
                // earlier walk.
                if (mLastLocation == null) {
                    mLastLocation = location;
                    mCurrentDistance = 0;
                }
                mCurrentDistance += mLastLocation.distanceTo(location);
                mLastLocation = location;
            }
        });
    }



    @Override
    public void onStoppedMoving() {
        // Ends raw capture and stores whatever was collected so far.
        stopSensing();
    }

    @Override
    public void onStoppedWalking() {

    }

    @Override
    public void onStartedWalking() {
        mWalkingLocationConfig = SoltelixSenseConfig.getInstance(mContext).getWalkingLocationConfig();
        mWalkingParamConfig = SoltelixSenseConfig.getInstance(mContext).getWalkingParamConfig();
        mWalkingDataConfig = SoltelixSenseConfig.getInstance(mContext).getWalkingDataConfig();
        mSensingStarted = false;



        // Distance is not cleared here; the next first fix clears it.
        mLastLocation = null;
        mSteps = 0;
    }

    @Override
    public void onMoved(
            final long ts_seg_start,
            final long ts_start,
            final long ts_stop,
            final long distance_in_m,
            final double speed_in_kmh,
            final long steps,
            final double step_freq,
            final double ma,
            final double mi,
            final double th)
    {
        // Posted so storage and sensor registration run on this collector's thread rather than the
        // caller's.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Elapsed time since segment start is checked against the window; with start 60000
                // and stop 179999, a report at 90000 ms requests a location and adds its steps.
                if (mWalkingLocationConfig.enabled && (ts_stop - ts_seg_start) >= mWalkingLocationConfig.start && (ts_stop - ts_seg_start) <= mWalkingLocationConfig.stop) {
                    mLocationProvider.getLocationUpdate();
                    mSteps += steps;
                }
                // First report past the window: e.g. 120 m over 160 steps stores 0.75 m. Clearing
                // mSteps afterwards keeps later reports from storing again.
                if (mWalkingLocationConfig.enabled && (ts_stop - ts_seg_start) > mWalkingLocationConfig.stop && mSteps > 0) {
                    Logging.getDefaultLogger(mContext).info(TAG, "Avg Step Length: " + mCurrentDistance/mSteps);
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("avg_step_length", mCurrentDistance/mSteps);
                        // Speed over the inclusive window length: 120 m over 179999 − 60000 + 1 =
                        // 120000 ms gives 120 / 120000 × 1000 × 3.6 = 3.6 km/h.
                        obj.put("sv", mCurrentDistance / (mWalkingLocationConfig.stop - mWalkingLocationConfig.start + 1) * 1000 * 3.6);
                        obj.put("ts", System.currentTimeMillis());
                        Storage.getStorage(mContext).insertJsonData("step_length", obj.toString());
                    }
                    catch (JSONException e) {

                    }
                    mSteps = 0;
                }

                // Every report inside the parameter window is stored under short keys.
                if (mWalkingParamConfig.enabled && (ts_stop - ts_seg_start) >= mWalkingParamConfig.start && (ts_stop - ts_seg_start) <= mWalkingParamConfig.stop) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("si", ts_seg_start);
                        obj.put("ss", ts_start);
                        obj.put("se", ts_stop);
                        obj.put("st", steps);
                        obj.put("sf", step_freq);
                        obj.put("dm", distance_in_m);
                        obj.put("sv", speed_in_kmh);
                        obj.put("ma", ma);
                        obj.put("mi", mi);
                        obj.put("th", th);
                        Storage.getStorage(mContext).insertJsonData("walking_parms", obj.toString());
                    }
                    catch (JSONException e) {

                    }
                }

                // Repeat calls while capture runs are ignored by mSensingStarted.
                if (mWalkingDataConfig.enabled && (ts_stop - ts_seg_start) >= mWalkingDataConfig.start && (ts_stop - ts_seg_start) <= mWalkingDataConfig.stop) {
                    startSensing();
                }
            }
        });
    }

    private void saveSensorData() {
        try {
            // Encodes the whole array, so capture stopped early leaves trailing zero bytes.
            String data = Base64.encodeToString(mSensorData, Base64.DEFAULT);
            JSONObject obj = new JSONObject();
            obj.put("acc", data);
            obj.put("ss", mFirstSampleTimestamp);
            obj.put("se", mLastSampleTimestamp);

            Storage.getStorage(mContext).insertJsonData("walking_data", obj.toString());
        }
        catch (JSONException e) {

        }
    }

    private void startSensing() {
        if (!mSensingStarted) {
            // One sample per 25 ms: a window from 0 to 59999 gives 60000 / 25 = 2400 samples and
            // 7200 bytes.
            int noSamples = (int) ((mWalkingDataConfig.stop - mWalkingDataConfig.start + 1) / 25);
            mSensorData = new byte[noSamples*3];
            mSampleCounter = 0;
            mLastSampleTimestamp = 0;
            mFirstSampleTimestamp = System.currentTimeMillis();

            Sensor accSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mSensorManager.registerListener(this, accSensor, SensorManager.SENSOR_DELAY_GAME, mHandler);

            mSensingStarted = true;
        }
    }



    private void stopSensing() {
        // Acts only while capture runs, and clears the flag before saving.
        if (mSensingStarted) {
            mSensorManager.unregisterListener(this);
            mSensingStarted = false;
            saveSensorData();
        }
    }

    /**
     * 25 ms expressed in nanoseconds, the unit of event.timestamp, giving at most 40 kept samples
     * per second.
     */
    private static final long SAMPLING_INTERVAL_NS = 25000000;

    @Override
    public void onSensorChanged(SensorEvent event) {
        // mLastSampleTimestamp starts at 0, so the first event is always kept.
        if (event.timestamp - mLastSampleTimestamp >= SAMPLING_INTERVAL_NS) {
            // When the array is full, capture ends and is stored; the event that found it full is
            // dropped.
            if (mSampleCounter + 3 > mSensorData.length) {
                stopSensing();
            }
            else {
                mLastSampleTimestamp = event.timestamp;
                // Scale each axis to one byte, clamped to 0..255
                for (int i = 0; i < 3; i++) {
                    // Maps -25.5..25.5 m/s² to 0..255: -9.81 → 78, 0 → 127 and 9.81 → 176.
                    // Values beyond that range clamp to 0 or 255.
                    int data = (int) (255.0f * (event.values[i] / 51.0f + 0.5f));
                    if (data < 0) {
                        data = 0;
                    } else if (data > 255) {
                        data = 255;
                    }
                    mSensorData[mSampleCounter] = (byte) data;
                    mSampleCounter++;
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}

/*
 * Counts steps from the accelerometer and turns them into walking segments. start() takes a
 * partial wake lock and registers for accelerometer events on a private HandlerThread, so
 * onSensorChanged runs off the main thread. Each sample's magnitude is smoothed, passed to the
 * StepDetectionAlgo and added to a step count for the current window. At the end of each 30 s
 * window the count is written to Storage and reported through onMoved, once walking has started.
 * Low spread in the last 100 smoothed values marks the user as stopped: stillness before walking
 * reports onStoppedMoving, and stillness lasting a grace period after walking reports
 * onStoppedWalking.
 */
package ch.soltelix.sense.sensing.detector;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import ch.soltelix.sense.SoltelixSenseStatus;
import ch.soltelix.sense.data.Storage;
import ch.soltelix.sense.logging.FileLogger;
import ch.soltelix.sense.logging.Logging;

/**
 * Step detection.
 *
 */
public class StepDetector implements SensorEventListener {
    private static final String TAG = StepDetector.class.getSimpleName();

    /**
     * Steps in the current 30 s window; cleared at each window boundary, so the > 10 and > 5 tests
     * below count steps within one window only.
     */
    private int mSteps;
    /**
     * mMa, mMi and mTh sum the algorithm's getMa, getMi and current threshold at each detected
     * step; storeSteps divides them by mSteps to report per-step averages.
     */
    private double mMa;
    private double mMi;
    private double mTh;
    /**
     * True by default: the detector unregisters itself after reporting a stop; when false it stays
     * registered and rearms its flags.
     */
    private boolean mSelfStop;
    private boolean mStopped;
    private boolean mStartedWalking;
    /**
     * Wall-clock time of the first sample after start(); marks the start of the whole segment
     * given to Storage and onMoved.
     */
    private long mSegmentStartTime;
    /**
     * Start of the current reporting window; moved to the latest sample time whenever a window
     * closes.
     */
    private long mLastListenerUpdateTime;
    /**
     * Time the stop was flagged; GRACE_PERIOD is measured from here.
     */
    private long mStoppedTime;
    private long mLastSensedTime;

    private Context mContext;
    private Handler mHandler;
    private LocalBroadcastManager mLocalBroadcastManager;
    private Intent mStepDetectedIntent;
    private PowerManager.WakeLock mWakeLock;
    private SensorManager mSensorManager;
    private Storage mStorage;
    private FileLogger mLog;

    /**
     * The 4-slot buffer smooths raw magnitudes; the 100-slot buffer holds the smoothed values
     * whose spread decides stillness.
     */
    private CircularBuffer mStdBuffer;
    private CircularBuffer mFilterBuffer;

    private StepDetectorListener mListener;
    private StepDetectionAlgo mStepDetectionAlgo;

    public StepDetector(Context context, StepDetectionAlgo algo, StepDetectorListener listener) {
        mContext = context;
        // Sensor callbacks are delivered on this thread's looper through the Handler passed to
        // registerListener.
        HandlerThread detectorThread = new HandlerThread(getClass().getSimpleName());
        detectorThread.start();
        mHandler = new Handler(detectorThread.getLooper());
        mStdBuffer = new CircularBuffer(100);
        mFilterBuffer = new CircularBuffer(4);
        mLog = Logging.getManager(mContext).getLogger(StepDetector.class.getSimpleName());
        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // Keeps the CPU running with the screen off so samples keep arriving; held from start()
        // until stop().
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "StepDetector");
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mStepDetectionAlgo = algo;
        mListener = listener;
        mSelfStop = true;
        mStorage = Storage.getStorage(mContext);
        mStepDetectedIntent = new Intent(SoltelixSenseStatus.ACTION_STEP_DETECTED);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
    }

    public void start() {
        // Wake locks are reference counted by default, so the isHeld check keeps a repeated
        // start() from needing two releases.
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }

        Sensor accSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(this, accSensor, SensorManager.SENSOR_DELAY_GAME, mHandler);
        // Zeroing mSegmentStartTime makes the next sample open a new segment and window.
        mSteps = 0;
        mSegmentStartTime = 0;
        mLastSensedTime = 0;
        mStoppedTime = 0;
        mStartedWalking = false;
        mStopped = false;
        mStdBuffer.reset();
        mStepDetectionAlgo.init();
        mMa = 0;
        mMi = 0;
        mTh = 0;
    }

    public void stop() {
        mSensorManager.unregisterListener(this);
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    public void setSelfStop(boolean selfStop) {
        mSelfStop = selfStop;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        mLastSensedTime = System.currentTimeMillis();

        if (mSegmentStartTime == 0) {
            mSegmentStartTime = mLastSensedTime;
            mLastListenerUpdateTime = mLastSensedTime;
        }

        // Length of the acceleration vector, so the result does not depend on how the phone is
        // held.
        double mag = Math.sqrt(event.values[0]*event.values[0]+event.values[1]*event.values[1]+event.values[2]*event.values[2]);
        mFilterBuffer.put(mag);
        mag = mFilterBuffer.getMean();
        mStdBuffer.put(mag);
        int step = mStepDetectionAlgo.detectStep(mLastSensedTime, mag);
        mSteps += step;

        // Walking is declared after more than 10 steps in one window, e.g. 11 steps within the
        // first 30 s, and is reported once until the flag is cleared.
        if (!mStartedWalking && mSteps > 10 && mListener != null) {
            mListener.onStartedWalking();
            mStartedWalking = true;
        }

        // Window boundary, reached once more than 30000 ms have passed since the window start.
        if (mLastSensedTime - mLastListenerUpdateTime > STEP_UPDATE_INTERVAL) {
            // A spread under 0.5 over the last 100 smoothed values counts as still; the !mStopped
            // test keeps the time of the first still window.
            if (mStdBuffer.getStd() < 0.5 && !mStopped) {
                mStopped = true;
                mStoppedTime = mLastSensedTime;
                Logging.getDefaultLogger(mContext).info(TAG, "stopped moving");
            }
            // storeSteps must run before the counters are cleared below, since it reads mSteps and
            // the sums.
            if (mStartedWalking) {
                storeSteps();
            }
            mSteps = 0;
            mMa = 0;
            mMi = 0;
            mTh = 0;
            mLastListenerUpdateTime = mLastSensedTime;
        }

        if (mStopped) {
            if (mStartedWalking) {
                if (mLastSensedTime - mStoppedTime > GRACE_PERIOD) {
                    Logging.getDefaultLogger(mContext).info(TAG, "grace period ended -> stopping");
                    if (mListener != null) {
                        mListener.onStoppedWalking();
                    }
                    if (mSelfStop) {
                        stop();
                    } else {
                        // Still running: the walk is over and the next stop is reported anew.
                        mStopped = false;
                        mStartedWalking = false;
                    }
                }
                else {
                    // More than 5 steps since the last window boundary cancel the stop; the next
                    // still window sets a fresh mStoppedTime and restarts the grace period.
                    if (mSteps > 5) {
                        Logging.getDefaultLogger(mContext).info(TAG, "started walking again in grace period");
                        mStopped = false;
                    }
                }
            }
            else {
                // Stillness without walking ever being declared.
                if (mListener != null) {
                    mListener.onStoppedMoving();
                }
                if (mSelfStop) {
                    stop();
                } else {
                    mStopped = false;
                }
            }
        }

        // Send broadcast that we have detected a step
        if (step == 1) {
            // The same Intent instance is sent for every step. The sums are added after any window
            // reset above, so this step counts toward the new window.
            mLocalBroadcastManager.sendBroadcast(mStepDetectedIntent);
            mMa += mStepDetectionAlgo.getMa();
            mMi += mStepDetectionAlgo.getMi();
            mTh += mStepDetectionAlgo.getCurrentThreshold();
        }
    }

    private void storeSteps() {
        // An empty window is skipped, which also avoids dividing the sums by zero.
        if (mSteps != 0) {
            // Example: 60 steps in a 30000 ms window gives 2.0 Hz. stepLength(2.0) = 0.75 m, so
            // distance is 45 m and speed is 45 / 30000 * 1000 * 3.6 = 5.4 km/h.
            double step_freq = mSteps / (double) (mLastSensedTime - mLastListenerUpdateTime) * 1000.0;
            double distance = mSteps * stepLength(step_freq);
            double speed_in_kmh = distance / (mLastSensedTime - mLastListenerUpdateTime) * 1000.0 * 3.6;

            // Distance is rounded to whole metres; the window's start and end times bracket the
            // period the rate was measured over.
            mStorage.insertSteps(mSegmentStartTime, mLastListenerUpdateTime, mLastSensedTime, Math.round(distance), speed_in_kmh, mSteps, step_freq);
            if (mListener != null) {
                mListener.onMoved(mSegmentStartTime, mLastListenerUpdateTime, mLastSensedTime, Math.round(distance), speed_in_kmh, mSteps, step_freq, mMa/mSteps, mMi/mSteps, mTh/mSteps);
            }
            Logging.getDefaultLogger(mContext).info(TAG,"#steps: %d, %.2f [Hz], %.2f [m]", mSteps, step_freq, distance);

            mMa = 0;
            mMi = 0;
            mTh = 0;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Estimated step length in metres for the given step frequency in Hz.
     */
    private double stepLength(double x) {
        // Piecewise linear in frequency: below 1 Hz it is 0.59 m and from 4 Hz up 1.72 m. For
        // example, 1.5 Hz gives 0.45 + 0.14 × 1.5 = 0.66 m, and 2.6 Hz gives −1.07 + 0.8 × 2.6 =
        // 1.01 m.
        return x < 1.0?  0.59 :
                x >= 4.0? 1.72 :
                        x >= 1.0 && x < 1.9? 0.45+0.14*x :
                                x >= 1.9 && x < 2.4? 0.27*x+0.21 :
                                        x >= 2.4 && x < 2.9? -1.07+0.8*x :
                                                x >= 2.9 && x < 3.1? -2.81+1.4*x :
                                                        x >= 3.1 && x < 4.0? 0.88 + 0.21*x : 0.74;
    }

    /**
     * Both are milliseconds, compared with differences of System.currentTimeMillis values.
     */
    private static final long STEP_UPDATE_INTERVAL = 30000;
    private static final long GRACE_PERIOD = 30000;

    /**
     * Callbacks are invoked from onSensorChanged, so they run on the detector's HandlerThread.
     */
    public interface StepDetectorListener {
        void onStoppedMoving();
        void onStoppedWalking();
        void onStartedWalking();
        /**
         * ma, mi and th are per-step averages over the window; distance_in_m is already rounded.
         */
        void onMoved(long ts_seg_start, long ts_start, long ts_stop, long distance_in_m, double speed_in_kmh, long steps, double step_freq, double ma, double mi, double th);
    }
}

/*
 * Runs one state machine for sensing. Public requests are posted to the Handler, so their bodies
 * run one after another on that looper. Detector callbacks arrive on their own threads and either
 * act at once or post back to that looper. Three volatile flags (sensing, biking, step detecting)
 * are shared by all these threads and gate every change. A motion trigger starts step detection; a
 * stop posts onStopped, which re-arms the trigger and starts transit detection. A ride disarms
 * both until BikingDetector.stop() calls back onStoppedBiking.
 */
package ch.soltelix.sense.sensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ch.soltelix.sense.SoltelixSenseStatus;
import ch.soltelix.sense.data.DataUploadManager;
import ch.soltelix.sense.logging.FileLogger;
import ch.soltelix.sense.logging.Logging;
import ch.soltelix.sense.sensing.detector.BikingDetector;
import ch.soltelix.sense.sensing.detector.FusedLocationProvider;
import ch.soltelix.sense.sensing.detector.StepDetectionAlgo;
import ch.soltelix.sense.sensing.detector.StepDetector;
import ch.soltelix.sense.sensing.detector.TransitDetector;
import ch.soltelix.sense.sensing.detector.WalkingDataCollector;
import ch.soltelix.sense.sensing.detector.WifiDetector;
import ch.soltelix.sense.sensing.listener.BikingListener;
import ch.soltelix.sense.sensing.listener.TransitListener;
import ch.soltelix.sense.sensing.trigger.MotionTrigger;

/**
 * Joins the detectors: the motion trigger starts step detection, a stop re-arms the trigger and
 * looks for transit; biking suspends both until the ride ends. Every action runs on the looper
 * given to the constructor.
 *
 * Status codes: 0 not sensing, 1 stationary, 3 walking, 4 running, 5 biking, 6 in transit.
 */
public class SensingChain implements MotionTrigger.MotionTriggerListener,
        StepDetector.StepDetectorListener, TransitListener, BikingListener {
    private static final String TAG = SensingChain.class.getSimpleName();

    private static final long STATUS_NOT_SENSING = 0;
    private static final long STATUS_STATIONARY = 1;
    private static final long STATUS_WALKING = 3;
    private static final long STATUS_RUNNING = 4;
    private static final long STATUS_BIKING = 5;
    private static final long STATUS_IN_TRANSIT = 6;

    /** From this speed on, moving on foot counts as running. */
    private static final double RUNNING_SPEED_IN_KMH = 8.0;

    private final Context mContext;
    private final Handler mHandler;
    private final FileLogger mLog;

    private final MotionTrigger mMotionTrigger;
    private final StepDetector mStepDetector;
    private final WalkingDataCollector mWalkingDataCollector;
    private final TransitDetector mTransitDetector;
    private final WifiDetector mWifiDetector;
    private final BikingDetector mBikingDetector;

    /**
     * Volatile because the walking and transit callbacks read these flags off the handler thread.
     * In the shown code every write happens inside posted runnables, or in onStoppedBiking, which
     * BikingDetector.stop() calls from them.
     */
    private volatile boolean mSensing;
    private volatile boolean mBiking;
    private volatile boolean mStepDetecting;

    public SensingChain(Context context, Looper looper) {
        mContext = context;
        mHandler = new Handler(looper);
        mLog = Logging.getDefaultLogger(context);

        mMotionTrigger = MotionTrigger.getDetector(context);
        mStepDetector = new StepDetector(context, new StepDetectionAlgo(), this);
        mWalkingDataCollector = new WalkingDataCollector(context);
        mTransitDetector = new TransitDetector(context);
        mTransitDetector.registerTransitListener(this);
        mWifiDetector = new WifiDetector(context, new FusedLocationProvider(context), mHandler);
        mBikingDetector = new BikingDetector(context);
        mBikingDetector.registerBikingListener(this);
    }

    public void startSensing() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLog.info(TAG, "startSensing");
                // The guard makes a repeated startSensing harmless for the trigger and the
                // periodic upload. The config fetch and the wifi restart below still run on every
                // call.
                if (!mSensing) {
                    mSensing = true;
                    SoltelixSenseStatus.setLastStartedSensing(mContext, System.currentTimeMillis());
                    // During a ride the trigger stays disarmed. Because mSensing is now true,
                    // onStoppedBiking arms it when the ride ends.
                    if (!mBiking) {
                        SoltelixSenseStatus.setStatus(mContext, STATUS_STATIONARY);
                        mMotionTrigger.registerListener(SensingChain.this);
                        mMotionTrigger.arm();
                    }
                    DataUploadManager.getManager(mContext).startPeriodicUpload();
                }
                // The config decides whether wifi scanning runs.
                SoltelixSenseConfig.getInstance(mContext).getConfigFromServer();
                // Stopping before starting lets every call begin wifi detection afresh, even when
                // sensing was already on.
                mWifiDetector.stop();
                mWifiDetector.start();
            }
        });
    }

    public void stopSensing() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLog.info(TAG, "stopSensing");
                // BikingDetector.stop() calls onStoppedBiking at once. That clears mBiking and,
                // since mSensing is still true here, arms the trigger and sets status 1. The steps
                // below then disarm the trigger and overwrite the status with 0.
                if (mBiking) {
                    mBikingDetector.stop();
                }
                mSensing = false;
                mMotionTrigger.disarm();
                stopStepDetection();
                mTransitDetector.stop();
                mWifiDetector.stop();
                DataUploadManager.getManager(mContext).stopPeriodicUpload();
                SoltelixSenseStatus.setStatus(mContext, STATUS_NOT_SENSING);
                SoltelixSenseStatus.setLastStoppedSensing(mContext, System.currentTimeMillis());
            }
        });
    }

    public void startBiking() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLog.info(TAG, "startBiking");
                // A second request during a ride does nothing, so the running ride's start time
                // and distance are kept.
                if (mBiking) return;
                mBiking = true;
                // mBiking is set first, so walking callbacks arriving on other threads from now on
                // return early.
                mMotionTrigger.disarm();
                stopStepDetection();
                mTransitDetector.stop();
                SoltelixSenseStatus.setStatus(mContext, STATUS_BIKING);
                mBikingDetector.start();
            }
        });
    }

    public void stopBiking() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLog.info(TAG, "stopBiking");
                // The rest is done by the ride's end through onStoppedBiking.
                if (mBiking) {
                    mBikingDetector.stop();
                }
            }
        });
    }

    public void upload() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                DataUploadManager.getManager(mContext).upload();
            }
        });
    }

    /**
     * Clearing the flag here makes any onStopped runnable still queued return at its first check.
     * It then neither re-arms the trigger nor starts transit detection.
     */
    private void stopStepDetection() {
        if (mStepDetecting) {
            mStepDetecting = false;
            mStepDetector.stop();
            mWalkingDataCollector.onStoppedMoving();
        }
    }

    /** Called by BikingDetector.stop(): back to what sensing was before the ride. */
    @Override
    public void onStoppedBiking(long starttime, long stoptime) {
        mLog.info(TAG, "biked from %d to %d", starttime, stoptime);
        mBiking = false;
        // A ride begun while sensing ends with status 1 and the trigger armed. A ride begun with
        // sensing off ends with status 0 and the trigger left off.
        if (mSensing) {
            SoltelixSenseStatus.setStatus(mContext, STATUS_STATIONARY);
            mMotionTrigger.registerListener(this);
            mMotionTrigger.arm();
        } else {
            SoltelixSenseStatus.setStatus(mContext, STATUS_NOT_SENSING);
        }
    }

    /** Motion trigger thread. */
    @Override
    public void onTrigger() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Triggers during a running detection are dropped. Detection starts only while
                // sensing, not biking and not already detecting.
                if (!mSensing || mBiking || mStepDetecting) return;
                mLog.info(TAG, "motion triggered: start step detection");
                mStepDetecting = true;
                mStepDetector.start();
            }
        });
    }

    /** Step detector thread. */
    @Override
    public void onStartedWalking() {
        // Runs on the step detector's thread and only reads the flags. No state of the chain is
        // changed here.
        if (mBiking) return;
        SoltelixSenseStatus.setStatus(mContext, STATUS_WALKING);
        mWalkingDataCollector.onStartedWalking();
    }

    @Override
    public void onMoved(long ts_seg_start, long ts_start, long ts_stop, long distance_in_m, double speed_in_kmh, long steps, double step_freq, double ma, double mi, double th) {
        if (mBiking) return;
        SoltelixSenseStatus.incSteps(mContext, steps);
        SoltelixSenseStatus.incDistanceOnFoot(mContext, distance_in_m);
        SoltelixSenseStatus.setSpeed(mContext, speed_in_kmh);
        // step_freq is per second: 1.8 steps per second gives 108 steps per minute.
        SoltelixSenseStatus.setStepsPerMin(mContext, Math.round(step_freq * 60));
        // 9.5 km/h sets running (4) and 6 km/h sets walking (3). Exactly 8.0 km/h already counts
        // as running.
        SoltelixSenseStatus.setStatus(mContext, speed_in_kmh >= RUNNING_SPEED_IN_KMH ? STATUS_RUNNING : STATUS_WALKING);
        mWalkingDataCollector.onMoved(ts_seg_start, ts_start, ts_stop, distance_in_m, speed_in_kmh, steps, step_freq, ma, mi, th);
    }

    @Override
    public void onStoppedWalking() {
        if (mBiking) return;
        SoltelixSenseStatus.setLastWalkingStopped(mContext, System.currentTimeMillis());
        mWalkingDataCollector.onStoppedWalking();
        onStopped();
    }

    @Override
    public void onStoppedMoving() {
        if (mBiking) return;
        mWalkingDataCollector.onStoppedMoving();
        onStopped();
    }

    /** Stationary again: re-arm the trigger and look for transit. */
    private void onStopped() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checking and clearing on the handler thread turns a second stop callback for the
                // same detection into a no-op. The flag is cleared even when sensing or biking has
                // ended, so a later trigger can start detection again.
                if (!mStepDetecting) return;
                mStepDetecting = false;
                if (!mSensing || mBiking) return;
                SoltelixSenseStatus.setStatus(mContext, STATUS_STATIONARY);
                SoltelixSenseStatus.setSpeed(mContext, 0);
                SoltelixSenseStatus.setStepsPerMin(mContext, 0);
                // The trigger waits for the next motion while transit detection watches for riding
                // in a vehicle.
                mMotionTrigger.arm();
                mTransitDetector.start();
            }
        });
    }

    /** Location looper of the transit detector. */
    @Override
    public void onTransit(long currenttime) {
        // Runs on the transit detector's looper. A transit report during a ride or after
        // stopSensing leaves the status unchanged.
        if (mSensing && !mBiking) {
            mLog.info(TAG, "in transit");
            SoltelixSenseStatus.setStatus(mContext, STATUS_IN_TRANSIT);
        }
    }
}

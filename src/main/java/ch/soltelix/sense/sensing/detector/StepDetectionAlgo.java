package ch.soltelix.sense.sensing.detector;

/**
 * Peak detector for steps on the smoothed magnitude of the acceleration (m/s², gravity included).
 *
 * The recent maximum and minimum follow every new peak and valley at once and otherwise relax
 * towards the signal. The threshold lies half way between them. A step is the signal rising
 * through the threshold after it has been below it, provided the swing between maximum and
 * minimum is large enough and the last step is at least MIN_STEP_INTERVAL ago. Times are in ms.
 */
public class StepDetectionAlgo {
    /** Time constant (ms) with which maximum and minimum relax towards the signal. */
    private static final double DECAY_TIME = 1000;
    /** Smallest swing (m/s²) between maximum and minimum that counts as walking. */
    private static final double MIN_SWING = 1.0;
    /** Shortest time (ms) between two steps, i.e. at most 4 steps per second. */
    private static final long MIN_STEP_INTERVAL = 250;
    /** Hysteresis around the threshold, as part of the swing. */
    private static final double HYSTERESIS = 0.1;

    private double mMa;
    private double mMi;
    private double mThreshold;
    private long mLastTime;
    private long mLastStepTime;
    private boolean mBelow;
    private boolean mStarted;

    public StepDetectionAlgo() {
        init();
    }

    public void init() {
        mMa = 0;
        mMi = 0;
        mThreshold = 0;
        mLastTime = 0;
        mLastStepTime = 0;
        mBelow = false;
        mStarted = false;
    }

    /**
     * @param time      time of the sample in ms
     * @param magnitude smoothed acceleration magnitude
     * @return 1 if the sample completes a step, else 0
     */
    public int detectStep(long time, double magnitude) {
        if (!mStarted) {
            mStarted = true;
            mMa = magnitude;
            mMi = magnitude;
            mThreshold = magnitude;
            mLastTime = time;
            return 0;
        }
        double dt = Math.max(0, time - mLastTime);
        mLastTime = time;
        double relax = 1 - Math.exp(-dt / DECAY_TIME);

        mMa = magnitude > mMa ? magnitude : mMa - (mMa - magnitude) * relax;
        mMi = magnitude < mMi ? magnitude : mMi + (magnitude - mMi) * relax;
        mThreshold = (mMa + mMi) / 2;
        double swing = mMa - mMi;
        if (swing < MIN_SWING) {
            mBelow = false;
            return 0;
        }

        double margin = swing * HYSTERESIS;
        if (magnitude < mThreshold - margin) {
            mBelow = true;
        } else if (mBelow && magnitude > mThreshold + margin) {
            mBelow = false;
            if (time - mLastStepTime >= MIN_STEP_INTERVAL) {
                mLastStepTime = time;
                return 1;
            }
        }
        return 0;
    }

    public double getMa() {
        return mMa;
    }

    public double getMi() {
        return mMi;
    }

    public double getCurrentThreshold() {
        return mThreshold;
    }
}

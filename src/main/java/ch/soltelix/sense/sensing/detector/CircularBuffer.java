package ch.soltelix.sense.sensing.detector;

/**
 * Holds the last size values put into it, for their moving mean and standard deviation.
 * Until the buffer is full, both are taken over the values put so far.
 */
public class CircularBuffer {
    private final double[] mValues;
    private int mNext;
    private int mCount;

    public CircularBuffer(int size) {
        mValues = new double[size];
    }

    public void put(double value) {
        mValues[mNext] = value;
        mNext = (mNext + 1) % mValues.length;
        if (mCount < mValues.length) {
            mCount++;
        }
    }

    public double getMean() {
        if (mCount == 0) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i < mCount; i++) {
            sum += mValues[i];
        }
        return sum / mCount;
    }

    /**
     * Population standard deviation of the held values; 0 while empty.
     */
    public double getStd() {
        if (mCount == 0) {
            return 0;
        }
        double mean = getMean();
        double sum = 0;
        for (int i = 0; i < mCount; i++) {
            double d = mValues[i] - mean;
            sum += d * d;
        }
        return Math.sqrt(sum / mCount);
    }

    public void reset() {
        mNext = 0;
        mCount = 0;
    }
}

package ch.soltelix.sense.sensing.detector;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import ch.soltelix.sense.SoltelixSenseStatus;
import ch.soltelix.sense.logging.Logging;
import ch.soltelix.sense.sensing.listener.BikingListener;

import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Measures a bike ride from frequent high-accuracy location updates.
 *
 * Every fix sets the GPS status; good fixes give the ride's distance and its track segments.
 * stop() stores the segments and credits the distance unless the ride was cheated, tells the
 * listener and broadcasts the end of the ride.
 */
public class BikingDetector extends FusedLocationProvider implements Detector {
    private static final String TAG = BikingDetector.class.getSimpleName();

    /** A ride whose average speed is above this is not taken for a bike ride. */
    private static final double MAX_BIKING_SPEED_IN_KMH = 40.0;
    /** Fixes at least this accurate are good fixes. */
    private static final float GOOD_FIX_ACCURACY_IN_M = 25;
    /** Length of one track segment (fix time). */
    private static final long SEGMENT_DURATION_MS = 60 * 1000;

    private BikingListener mListener;
    private boolean mStarted;
    private long mStartTime;
    private boolean mHadLocationUpdate;
    private double mDistance;
    private Location mAnchor;
    private long mFirstFixTime;
    private long mSegmentStart;
    private double mSegmentDistance;
    /** The ride's segments as {start, stop, distance in m, speed in km/h}, kept until stop(). */
    private final List<double[]> mSegments = new ArrayList<>();

    public BikingDetector(Context context) {
        super(context);
    }

    @Override
    public void start() {
        if (mStarted) return;
        mStarted = true;
        mStartTime = System.currentTimeMillis();
        mHadLocationUpdate = false;
        mDistance = 0;
        mAnchor = null;
        mSegmentDistance = 0;
        mSegments.clear();
        SoltelixSenseStatus.setBikingStatus(mContext, 0, SoltelixSenseStatus.GPS_STATUS_SEARCHING);
        Logging.getDefaultLogger(mContext).info(TAG, "started biking");

        LocationRequest request = new LocationRequest();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        request.setInterval(2000);
        request.setFastestInterval(1000);
        getLocationUpdates(request);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (!mStarted) return;
        mHadLocationUpdate = true;
        int gpsStatus = SoltelixSenseStatus.GPS_STATUS_BAD_FIX;
        if (location.getAccuracy() <= GOOD_FIX_ACCURACY_IN_M) {
            gpsStatus = SoltelixSenseStatus.GPS_STATUS_GOOD_FIX;
            long t = location.getTime();
            if (mAnchor == null) {
                mAnchor = location;
                mFirstFixTime = t;
                mSegmentStart = t;
            } else {
                // Moves within the fix's accuracy are GPS jitter: the anchor stays.
                float d = mAnchor.distanceTo(location);
                if (d >= location.getAccuracy()) {
                    mDistance += d;
                    mSegmentDistance += d;
                    mAnchor = location;
                    if (t - mSegmentStart >= SEGMENT_DURATION_MS) {
                        storeSegment(t);
                    }
                }
            }
        }
        SoltelixSenseStatus.setBikingStatus(mContext, Math.round(mDistance), gpsStatus);
    }

    private void storeSegment(long ts_stop) {
        if (mSegmentDistance > 0 && ts_stop > mSegmentStart) {
            double speed_in_kmh = mSegmentDistance / (ts_stop - mSegmentStart) * 1000 * 3.6;
            mSegments.add(new double[]{mSegmentStart, ts_stop, Math.round(mSegmentDistance), speed_in_kmh});
        }
        mSegmentStart = ts_stop;
        mSegmentDistance = 0;
    }

    /** Average speed between the first and the last counted good fix above the limit. */
    private boolean isCheated() {
        if (mAnchor == null || mDistance <= 0) return false;
        double hours = (mAnchor.getTime() - mFirstFixTime) / 3600000.0;
        return mDistance / 1000.0 > MAX_BIKING_SPEED_IN_KMH * hours;
    }

    @Override
    public void stop() {
        if (!mStarted) return;
        mStarted = false;
        stopLocationUpdates();
        long now = System.currentTimeMillis();
        if (mAnchor != null) {
            storeSegment(mAnchor.getTime());
        }

        long distance = Math.round(mDistance);
        boolean cheated = isCheated();
        String action;
        if (!mHadLocationUpdate) {
            action = SoltelixSenseStatus.ACTION_BIKING_STOPPED_NO_LOCATION_UPDATES;
        } else if (cheated) {
            action = SoltelixSenseStatus.ACTION_BIKING_STOPPED_CHEATED;
        } else {
            action = SoltelixSenseStatus.ACTION_BIKING_STOPPED;
        }
        Logging.getDefaultLogger(mContext).info(TAG, "stopped biking: %d m, %s", distance, action);

        if (!cheated) {
            for (double[] segment : mSegments) {
                mStorage.insertTrack(mStartTime, (long) segment[0], (long) segment[1], (long) segment[2], segment[3]);
            }
        }

        SoltelixSenseStatus.incDistanceOnBike(mContext, cheated ? 0 : distance);
        SoltelixSenseStatus.setBikingStatus(mContext, distance, SoltelixSenseStatus.GPS_STATUS_STOPPED);
        SoltelixSenseStatus.setLastBikingStopped(mContext, now);
        if (mListener != null) {
            mListener.onStoppedBiking(mStartTime, now);
        }

        Intent intent = new Intent(action);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(SoltelixSenseStatus.KEY_BIKING_DISTANCE, distance);
        mContext.sendBroadcast(intent);
    }

    public void registerBikingListener(BikingListener listener) {
        mListener = listener;
    }
}

package ch.soltelix.sense.sensing.detector;

import android.content.Context;
import android.location.Location;

import ch.soltelix.sense.sensing.listener.TransitListener;

import com.google.android.gms.location.LocationRequest;

/**
 * Detects transit situation based on location updates.
 *
 */
public class TransitDetector extends FusedLocationProvider implements Detector {

    private TransitListener mListener;
    private Location mLastLocation;
    private int mCounter;
    private boolean mCheckForTransit;


    public TransitDetector(Context context) {
        super(context);
    }

    /**
     * The counter includes updates rejected below for accuracy, so the limits count every
     * delivered fix.
     */
    @Override
    public void onLocationChanged(Location location) {
        mCounter++;
        long now = System.currentTimeMillis();

        // Don't store locations with accuracy > 100m
        if (location.getAccuracy() > 100) return;

        // Only fixes within 100 m are stored. Only those within 40 m go on to transit detection.
        mStorage.insertLocation(now, location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getBearing(), location.getSpeed());

        // Bail out if accuracy of current location is not good enough for further processing
        if (location.getAccuracy() > 40) return;

        // First location
        if (mLastLocation == null) mLastLocation = location;

        // If we are currently checking for a transit scenario
        if (mCheckForTransit) {

            // Did we move far enough?
            if (mLastLocation.distanceTo(location) > 300) {
                // A move of more than 300 m between two consecutive accepted fixes counts as
                // transit.
                if (mListener != null) {
                    mListener.onTransit(location.getTime());
                }
                // Switch to 5 s updates for 4 minutes
                LocationRequest request = new LocationRequest();
                request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                request.setInterval(5000);
                request.setFastestInterval(5000);
                request.setExpirationDuration(4 * 60 * 1000); // 4 Minutes
                getLocationUpdates(request);
                mCheckForTransit = false;
                // Restarting the count makes the 48-update limit apply to the 5 s phase: 48 × 5 s
                // = 240 s, matching the 4-minute expiration.
                mCounter = 0;
            }

            // No transit detected after 5 updates -> stop
            if (mCounter == 5) {
                // Five updates is the number start() requests. Reaching it without a 300 m move
                // ends the check phase.
                stop();
            }
        }

        // Stop after 48 updates
        if (mCounter == 48) {
            stop();
        }

        // Distances are therefore always measured from the previous accepted fix, not from the
        // first.
        mLastLocation = location;
    }

    @Override
    public void start() {
        // Check phase: at most 5 fixes, 30 s apart, about 2.5 minutes in total.
        mCounter = 0;
        mLastLocation = null;
        mCheckForTransit = true;
        LocationRequest request = new LocationRequest();
        request.setInterval(30000);
        request.setFastestInterval(30000);
        request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        request.setNumUpdates(5);
        getLocationUpdates(request);
    }

    @Override
    public void stop() {
        stopLocationUpdates();
    }

    public void registerTransitListener(TransitListener listener) {
        mListener = listener;
    }
}

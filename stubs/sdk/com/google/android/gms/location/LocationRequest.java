/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationRequest (a host
 * program on the device, not served as a jar): what a fused location request asks for.
 */
package com.google.android.gms.location;

import android.os.SystemClock;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long mFastestInterval = 60 * 60 * 1000 / 6;
    private boolean mFastestIntervalSet;
    private int mNumUpdates = Integer.MAX_VALUE;
    /** Elapsed realtime at which the request ends. */
    private long mExpireAt = Long.MAX_VALUE;

    /** The priority is taken and not used. */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        if (!mFastestIntervalSet) {
            mFastestInterval = millis / 6;
        }
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        mFastestIntervalSet = true;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        if (numUpdates <= 0) {
            throw new IllegalArgumentException("invalid numUpdates: " + numUpdates);
        }
        mNumUpdates = numUpdates;
        return this;
    }

    /** The request ends this long after this call. */
    public LocationRequest setExpirationDuration(long millis) {
        long now = SystemClock.elapsedRealtime();
        mExpireAt = millis > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + millis;
        if (mExpireAt < 0) {
            mExpireAt = 0;
        }
        return this;
    }

    public long getFastestInterval() {
        return mFastestInterval;
    }

    public int getNumUpdates() {
        return mNumUpdates;
    }

    public long getExpirationTime() {
        return mExpireAt;
    }
}

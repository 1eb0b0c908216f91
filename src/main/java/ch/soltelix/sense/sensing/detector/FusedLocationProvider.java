package ch.soltelix.sense.sensing.detector;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import ch.soltelix.sense.data.Storage;
import ch.soltelix.sense.logging.Logging;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Location updates through the fused location provider of Google Play services. Fixes arrive in
 * onLocationChanged on the looper of the thread that requested them (the main looper otherwise);
 * by default they are handed on to the registered listener.
 */
public class FusedLocationProvider implements LocationListener {
    private static final String TAG = FusedLocationProvider.class.getSimpleName();

    protected Context mContext;
    protected Storage mStorage;
    private GoogleApiClient mGoogleApiClient;
    private LocationListener mListener;

    public FusedLocationProvider(Context context) {
        mContext = context;
        mStorage = Storage.getStorage(context);
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Blocking connect: not to be called on the main thread.
     */
    private boolean connect() {
        if (mGoogleApiClient.isConnected()) return true;
        ConnectionResult result = mGoogleApiClient.blockingConnect();
        if (!result.isSuccess()) {
            Logging.getDefaultLogger(mContext).error(TAG, "could not connect to google play services.");
        }
        return result.isSuccess();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (mListener != null) {
            mListener.onLocationChanged(location);
        }
    }

    public void registerLocationListener(LocationListener listener) {
        mListener = listener;
    }

    /**
     * Replaces any running request of this provider.
     */
    public void getLocationUpdates(LocationRequest request) {
        if (!connect()) return;
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, request, this, looper);
    }

    /**
     * One accurate fix, within a minute.
     */
    public void getLocationUpdate() {
        LocationRequest request = new LocationRequest();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        request.setInterval(1000);
        request.setFastestInterval(0);
        request.setNumUpdates(1);
        request.setExpirationDuration(60 * 1000);
        getLocationUpdates(request);
    }

    public void stopLocationUpdates() {
        if (!mGoogleApiClient.isConnected()) return;
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    public Location getLastKnownLocation() {
        if (!connect()) return null;
        return LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
    }
}

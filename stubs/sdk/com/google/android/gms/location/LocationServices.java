/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationServices (a host
 * program on the device, not served as a jar). Its FusedLocationApi hands each request on to
 * android.location.LocationManager (the GPS and network providers), delivers every fix to the
 * LocationListener on the looper it was given, and honours the request's fastest interval (as the
 * providers' minimum time between fixes), number of updates and expiration.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocation();

    private LocationServices() {
    }

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private static LocationManager locationManager(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static final class FusedLocation implements FusedLocationProviderApi {
        private final Map<LocationListener, Registration> mRegistrations = new HashMap<>();

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager lm = locationManager(client);
            Location last = null;
            // The stub takes the newest fix by wall-clock time across the non-passive providers,
            // where Play services returns its own fused location.
            for (String provider : lm.getAllProviders()) {
                if (LocationManager.PASSIVE_PROVIDER.equals(provider)) continue;
                Location location = lm.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
            return last;
        }

        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener, Looper looper) {
            LocationManager lm = locationManager(client);
            Registration registration = new Registration(lm, request, listener, looper);
            synchronized (this) {
                Registration old = mRegistrations.put(listener, registration);
                if (old != null) old.cancel();
                registration.register();
            }
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            Registration old;
            synchronized (this) {
                old = mRegistrations.remove(listener);
            }
            if (old != null) old.cancel();
        }

        private synchronized void remove(Registration registration) {
            if (mRegistrations.get(registration.mListener) == registration) {
                mRegistrations.remove(registration.mListener);
            }
            registration.cancel();
        }

        /** One request of one listener: a provider listener for each provider. */
        private final class Registration implements Runnable {
            private final LocationManager mLocationManager;
            private final LocationRequest mRequest;
            private final LocationListener mListener;
            private final Looper mLooper;
            private final Handler mHandler;
            private final List<android.location.LocationListener> mProviderListeners = new ArrayList<>();
            private int mDelivered;
            private volatile boolean mActive = true;

            Registration(LocationManager lm, LocationRequest request, LocationListener listener, Looper looper) {
                mLocationManager = lm;
                mRequest = request;
                mListener = listener;
                mLooper = looper;
                mHandler = new Handler(looper);
            }

            void register() {
                List<String> available = mLocationManager.getAllProviders();
                for (String provider : PROVIDERS) {
                    if (!available.contains(provider)) continue;
                    android.location.LocationListener providerListener = new android.location.LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            deliver(location);
                        }

                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {
                        }

                        @Override
                        public void onProviderEnabled(String provider) {
                        }

                        @Override
                        public void onProviderDisabled(String provider) {
                        }
                    };
                    mProviderListeners.add(providerListener);
                    // Each provider delivers on its own, so GPS and network fixes both reach the
                    // listener and each one counts toward the number of updates. Play services
                    // instead sends one fused stream paced by the request's interval; here the
                    // fastest interval is each provider's minimum time between fixes.
                    mLocationManager.requestLocationUpdates(provider, mRequest.getFastestInterval(), 0, providerListener, mLooper);
                }
                long expireAt = mRequest.getExpirationTime();
                if (expireAt != Long.MAX_VALUE) {
                    mHandler.postDelayed(this, Math.max(0, expireAt - SystemClock.elapsedRealtime()));
                }
            }

            /** Runs on the looper of the request. */
            private void deliver(Location location) {
                if (!mActive) return;
                if (SystemClock.elapsedRealtime() >= mRequest.getExpirationTime()) {
                    remove(this);
                    return;
                }
                mDelivered++;
                if (mDelivered >= mRequest.getNumUpdates()) {
                    // removed before the call, so that the listener may request again
                    remove(this);
                }
                mListener.onLocationChanged(location);
            }

            /** Expiration. */
            @Override
            public void run() {
                remove(this);
            }

            void cancel() {
                mActive = false;
                mHandler.removeCallbacks(this);
                for (android.location.LocationListener providerListener : mProviderListeners) {
                    mLocationManager.removeUpdates(providerListener);
                }
            }
        }
    }
}

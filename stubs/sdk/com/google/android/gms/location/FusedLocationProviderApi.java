/*
 * Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi (a
 * host program on the device, not served as a jar): the fused location calls that the sensing
 * library makes. LocationServices.FusedLocationApi hands them on to android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {

    /** The newest fix any provider has, or null. */
    Location getLastLocation(GoogleApiClient client);

    /** Replaces an earlier request of the same listener; fixes arrive on the given looper. */
    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener, Looper looper);

    void removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}

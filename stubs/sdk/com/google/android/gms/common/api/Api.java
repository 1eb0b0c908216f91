/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.Api (a host program on the
 * device, not served as a jar): the token of an API that a GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

public final class Api {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}

/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (a host
 * program on the device, not served as a jar): the result codes that the sensing library reads.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public boolean isSuccess() {
        return mErrorCode == SUCCESS;
    }
}

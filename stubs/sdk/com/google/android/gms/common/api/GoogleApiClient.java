/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient (a host
 * program on the device, not served as a jar). The stand-in services run in this process, so a
 * connection always succeeds at once.
 */
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    private final Context mContext;
    private volatile boolean mConnected;

    private GoogleApiClient(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public ConnectionResult blockingConnect() {
        mConnected = true;
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    public boolean isConnected() {
        return mConnected;
    }

    public static final class Builder {
        private final Context mContext;
        private boolean mHasApi;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addApi(Api api) {
            mHasApi = true;
            return this;
        }

        public GoogleApiClient build() {
            if (!mHasApi) {
                throw new IllegalStateException("must call addApi() to add at least one API");
            }
            return new GoogleApiClient(mContext);
        }
    }
}

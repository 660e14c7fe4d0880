/*
 * Stand-in for com.google.android.gms.common.api.GoogleApiClient (Google Play services base), which
 * no registry serves. The app only implements its connection-failure listener and never builds a
 * client.
 */
package com.google.android.gms.common.api;

import com.google.android.gms.common.ConnectionResult;

public abstract class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}

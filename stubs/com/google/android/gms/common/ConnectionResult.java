/*
 * Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services base), which no
 * registry serves: why a Google API client could not connect.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    private final int mStatusCode;

    public ConnectionResult(int statusCode) {
        mStatusCode = statusCode;
    }

    public int getErrorCode() {
        return mStatusCode;
    }
}

/*
 * Gson-mapped cancellation that holds only a reason string, null when absent.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

public class Cancellation {

    @Expose
    private String reason;

    public String getReason() {
        return reason;
    }
}

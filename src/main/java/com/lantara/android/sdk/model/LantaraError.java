/*
 * Gson-mapped server error body, a numeric status plus a message, produced by
 * ErrorUtils.getLantaraError.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

public class LantaraError {

    @Expose
    private int status;
    @Expose
    private String error;

    public int getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }
}

/*
 * Gson-mapped rating that holds one int, which is 0 when absent.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

public class Rating {

    @Expose
    private int rating;

    public int getRating() {
        return rating;
    }
}

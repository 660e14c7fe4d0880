/*
 * Holds a page size and a starting point, an id and a time, for a paged request. Nothing validates
 * or defaults them, so perPage starts at 0 and both start values at null.
 */
package com.lantara.android.sdk.model.data;

import java.util.Date;

public class PagingParams {

    private int perPage;
    private String startId;
    private Date startTime;

    public int getPerPage() {
        return perPage;
    }

    public void setPerPage(int perPage) {
        this.perPage = perPage;
    }

    public String getStartId() {
        return startId;
    }

    public void setStartId(String startId) {
        this.startId = startId;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getStartTime() {
        return startTime;
    }
}

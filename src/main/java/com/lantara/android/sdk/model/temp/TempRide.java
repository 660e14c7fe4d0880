/*
 * Extends Ride with the ids a ride request needs: service level, group, quote and user.
 * CreateNewRide fills a new or given ride from booking inputs and returns it, copying the service
 * level's id and group into the two id fields; the other members are plain accessors. These extra
 * fields carry no @Expose.
 */
package com.lantara.android.sdk.model.temp;

import android.text.TextUtils;

import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.ServiceLevel;

import java.util.Date;
import java.util.List;

public class TempRide extends Ride {

    /**
     * If ride is null a fresh TempRide is made; otherwise the given object is changed in place and
     * returned. startTime, both addresses and passengers are always overwritten, even with null,
     * while a null point, a null serviceLevel or an empty coupon leave earlier values, so a new
     * ride keeps empty location lists. endPoint goes to destLoc, not endLoc.
     */
    public static TempRide CreateNewRide(TempRide ride,
                                         Date startTime,
                                         List<Float> startPoint,
                                         List<Float> endPoint,
                                         String startAddress,
                                         String endAddress,
                                         int passengers,
                                         ServiceLevel serviceLevel,
                                         String couponCode) {
        if(ride == null) {
            ride = new TempRide();
        }

        ride.setStartTime(startTime);
        if (startPoint != null)
            ride.setStartLoc(startPoint);
        ride.setFrom(startAddress);
        ride.setTo(endAddress);
        ride.setPassengers(passengers);
        if (endPoint != null)
            ride.setDestLoc(endPoint);

        if (serviceLevel != null) {
            ride.setServiceLevelId(serviceLevel.getId());
            ride.setGroupId(serviceLevel.getGroup());
        }

        // TextUtils.isEmpty is true for both null and "", so neither clears a coupon that was
        // already set.
        if (!TextUtils.isEmpty(couponCode))
            ride.setCouponCode(couponCode);

        return ride;
    }

    private String serviceLevelId;
    private String groupId;
    private String quoteId;
    private String userId;

    public void setServiceLevelId(String id) {
        serviceLevelId = id;
    }

    public String getServiceLevelId() {
        return serviceLevelId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getQuoteId() {
        return quoteId;
    }

    public void setQuoteId(String quoteId) {
        this.quoteId = quoteId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}

/*
 * Stand-in for com.lyft.networking.apis.LyftPublicApi (Lyft Android SDK, networking), which no
 * registry serves: the Retrofit interface of Lyft's public API. A null ride type leaves the
 * parameter out, which asks for every ride type.
 */
package com.lyft.networking.apis;

import com.lyft.networking.apiObjects.CostEstimateResponse;
import com.lyft.networking.apiObjects.EtaEstimateResponse;
import com.lyft.networking.apiObjects.NearbyDriversResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface LyftPublicApi {

    @GET("v1/cost")
    Call<CostEstimateResponse> getCosts(@Query("start_lat") Double startLat, @Query("start_lng") Double startLng,
                                        @Query("ride_type") String rideType,
                                        @Query("end_lat") Double endLat, @Query("end_lng") Double endLng);

    @GET("v1/eta")
    Call<EtaEstimateResponse> getEtas(@Query("lat") Double lat, @Query("lng") Double lng,
                                      @Query("ride_type") String rideType);

    @GET("v1/drivers")
    Call<NearbyDriversResponse> getDrivers(@Query("lat") Double lat, @Query("lng") Double lng);
}

package com.lantara.android.template.lyft;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Lyft's OAuth endpoint, used for the public client token.
 */
public interface LyftService {

    /**
     * The path is relative to the Retrofit base URL. The caller builds the body.
     */
    @POST("oauth/token")
    Call<ResponseBody> getAccessToken(@Body RequestBody body);
}

/*
 * Stand-in for com.lyft.networking.LyftApiFactory (Lyft Android SDK, networking), which no registry
 * serves: builds the Retrofit LyftPublicApi that sends the config's client token as a bearer token.
 * The base URL is Lyft's public API, https://api.lyft.com/, unless the system property
 * lyft.api.url (with a trailing "/") names another. Callbacks run on the main thread, as they do
 * on Android.
 */
package com.lyft.networking;

import android.os.Handler;
import android.os.Looper;

import com.lyft.networking.apis.LyftPublicApi;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class LyftApiFactory {

    private static final String LYFT_API_URL = "https://api.lyft.com/";

    private final ApiConfig mApiConfig;

    public LyftApiFactory(ApiConfig apiConfig) {
        mApiConfig = apiConfig;
    }

    public LyftPublicApi getLyftPublicApi() {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request().newBuilder()
                                .header("Authorization", "Bearer " + mApiConfig.mClientToken)
                                .build();
                        return chain.proceed(request);
                    }
                })
                .build();

        final Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("lyft.api.url", LYFT_API_URL))
                .client(client)
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(LyftPublicApi.class);
    }
}

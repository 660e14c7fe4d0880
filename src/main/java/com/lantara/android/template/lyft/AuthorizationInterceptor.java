/*
 * Adds an HTTP Basic Authorization header, built from the client id and secret, to each request
 * that passes through the OkHttp chain.
 */
package com.lantara.android.template.lyft;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Signs every Lyft request with the app's client id and secret (HTTP Basic).
 */
public class AuthorizationInterceptor implements Interceptor {

    /**
     * Encoded once in the constructor and reused for every request.
     */
    private final String mCredentials;

    public AuthorizationInterceptor(String clientId, String clientSecret) {
        mCredentials = Credentials.basic(clientId, clientSecret);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces any Authorization header the request already has instead of adding a
        // second one.
        Request request = chain.request().newBuilder()
                .header("Authorization", mCredentials)
                .build();
        return chain.proceed(request);
    }
}

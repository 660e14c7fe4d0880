package com.lantara.android.sdk.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * A GET with the given headers whose response body is delivered as a String.
 */
public class CustomStringRequest extends StringRequest {

    private final Map<String, String> mHeaders;

    public CustomStringRequest(String url, Map<String, String> headers,
                               Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // The URL-only StringRequest constructor makes this a GET.
        super(url, listener, errorListener);
        // Held by reference, not copied; headers must not be null when Volley reads them.
        mHeaders = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mHeaders;
    }
}

/*
 * Volley request that sends the caller's header map and an optional body, then passes the raw
 * response text to the listener through StringRequest.
 */
package com.lantara.android.sdk.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.lantara.android.sdk.api.HeaderHelper;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Sends headers and an optional string body; the response body is delivered as a raw String.
 */
public class CustomResponseRequest extends StringRequest {

    private final Map<String, String> mHeaders;
    private final String mBody;

    public CustomResponseRequest(int method, String url, Map<String, String> headers, String body,
                                 Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        // The map is stored, not copied, so later changes made by the caller are sent too.
        mHeaders = headers;
        mBody = body;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mHeaders;
    }

    @Override
    public String getBodyContentType() {
        // The content type is read from the same header map, so a map without that key gives null.
        return mHeaders.get(HeaderHelper.KEY_CONTENT_TYPE);
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        try {
            // A null body gives null, which Volley treats as no body.
            return mBody != null ? mBody.getBytes("UTF-8") : null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}

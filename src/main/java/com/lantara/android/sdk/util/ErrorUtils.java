package com.lantara.android.sdk.util;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lantara.android.sdk.model.LantaraError;

import java.io.UnsupportedEncodingException;

public class ErrorUtils {

    /**
     * Reads the server's error body, {"status": int, "error": "message"}. Returns null when the
     * error carries no response body or the body is not that JSON.
     */
    public static LantaraError getLantaraError(VolleyError error) {
        // Timeouts and no-connection failures have no networkResponse, so they return null here.
        if (error == null || error.networkResponse == null || error.networkResponse.data == null) {
            return null;
        }

        try {
            // Decodes with the charset from the response headers, falling back to UTF-8.
            String json = new String(error.networkResponse.data,
                    HttpHeaderParser.parseCharset(error.networkResponse.headers, "UTF-8"));
            // Gson returns null for an empty body, so an empty error reply also gives null.
            return new Gson().fromJson(json, LantaraError.class);
        } catch (UnsupportedEncodingException | JsonParseException e) {
            return null;
        }
    }
}

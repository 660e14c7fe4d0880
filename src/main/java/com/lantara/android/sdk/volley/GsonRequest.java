/*
 * Volley request that sends the caller's headers and an optional UTF-8 body, parses the response
 * on the network thread into the given type with one shared Gson, and passes the result to the
 * listener. deliverResponse receives a result only when parseNetworkResponse succeeds; a parse
 * failure becomes a ParseError for the error listener.
 */
package com.lantara.android.sdk.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lantara.android.sdk.api.HeaderHelper;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * Sends an optional string body and parses the JSON response into T with Gson. The type is a
 * class (User.class) or a TypeToken type for lists. An empty response body gives null.
 */
public class GsonRequest<T> extends Request<T> {

    /**
     * A default Gson reads ISO-8601 UTC dates ("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") and is thread
     * safe, so one instance serves every request.
     */
    private static final Gson sGson = new Gson();

    private final Type mType;
    private final Map<String, String> mHeaders;
    private final String mBody;
    /**
     * The error listener goes to the Request superclass; only the success listener is kept here,
     * for deliverResponse to call.
     */
    private final Response.Listener<T> mListener;

    public GsonRequest(int method, String url, Type type, Map<String, String> headers,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // Delegates with a null body, which getBody turns into no body.
        this(method, url, type, headers, null, listener, errorListener);
    }

    public GsonRequest(int method, String url, Type type, Map<String, String> headers, String body,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mType = type;
        mHeaders = headers;
        mBody = body;
        mListener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mHeaders;
    }

    @Override
    public String getBodyContentType() {
        // The content type comes from the header map under HeaderHelper.KEY_CONTENT_TYPE, so a map
        // without it gives null.
        return mHeaders.get(HeaderHelper.KEY_CONTENT_TYPE);
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        try {
            return mBody != null ? mBody.getBytes("UTF-8") : null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the response's Content-Type header, with UTF-8 used when none
            // is named.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            T result = sGson.fromJson(json, mType);
            // The response's cache headers decide how Volley may cache this parsed result.
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            // Undecodable text, or JSON that does not fit the type, is reported as a ParseError,
            // so deliverResponse is not called.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        mListener.onResponse(response);
    }
}

package com.lantara.android.sdk.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.lantara.android.sdk.api.HeaderHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Uploads one file as multipart/form-data, delimited by HeaderHelper.HEADERVAL_BOUNDARY. The
 * file part's name and filename come from the "Content-Disposition" entry of the header map,
 * which is a part header and so is not sent with the request. Each key of an optional JSON
 * object body goes in as a text part before the file. The response body is delivered as a String.
 */
public class CustomMultipartRequest extends StringRequest {

    private static final String KEY_CONTENT_DISPOSITION = "Content-Disposition";
    private static final String LINE_END = "\r\n";
    private static final String TWO_HYPHENS = "--";

    private final Map<String, String> mHeaders;
    private final String mFileDisposition;
    private final File mFile;
    private final String mBody;

    public CustomMultipartRequest(int method, String url, Map<String, String> headers, File file,
                                  Response.Listener<String> listener, Response.ErrorListener errorListener) {
        this(method, url, headers, file, null, listener, errorListener);
    }

    public CustomMultipartRequest(int method, String url, Map<String, String> headers, File file, String body,
                                  Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        // Copied so that removing the disposition leaves the caller's map untouched; headers must
        // not be null.
        mHeaders = new HashMap<>(headers);
        // The map must carry this entry. Without it the file part header reads
        // "Content-Disposition: null".
        mFileDisposition = mHeaders.remove(KEY_CONTENT_DISPOSITION);
        mFile = file;
        mBody = body;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Sent without the Content-Disposition entry, which belongs to the file part only.
        return mHeaders;
    }

    @Override
    public String getBodyContentType() {
        // The server splits the body on the boundary this type names, so it must agree with
        // HEADERVAL_BOUNDARY.
        return HeaderHelper.VALUE_HEADERVAL_MULTIPARTFORM;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // The whole body, file included, is built in memory, so memory use grows with the file
        // size.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (mBody != null) {
                // mBody must be JSON object text; anything else throws JSONException, which is
                // rethrown below.
                JSONObject fields = new JSONObject(mBody);
                Iterator<String> keys = fields.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // For example, a body of {"a":1} writes "--" + boundary, then
                    // Content-Disposition: form-data; name="a", then a blank line, then 1, each
                    // ending in CRLF.
                    writeString(out, TWO_HYPHENS + HeaderHelper.HEADERVAL_BOUNDARY + LINE_END);
                    writeString(out, KEY_CONTENT_DISPOSITION + ": form-data; name=\"" + key + "\"" + LINE_END + LINE_END);
                    // Nested objects and arrays go in as their JSON text, and a JSON null goes in
                    // as "null".
                    writeString(out, fields.get(key).toString() + LINE_END);
                }
            }

            writeString(out, TWO_HYPHENS + HeaderHelper.HEADERVAL_BOUNDARY + LINE_END);
            writeString(out, KEY_CONTENT_DISPOSITION + ": " + mFileDisposition + LINE_END);
            // Always labelled image/jpeg, whatever mFile holds.
            writeString(out, "Content-Type: image/jpeg" + LINE_END + LINE_END);
            InputStream in = new FileInputStream(mFile);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                // Closed even when a read fails partway.
                in.close();
            }
            // The CRLF ends the file bytes, and the trailing "--" marks the final boundary.
            writeString(out, LINE_END + TWO_HYPHENS + HeaderHelper.HEADERVAL_BOUNDARY + TWO_HYPHENS + LINE_END);
        } catch (IOException | JSONException e) {
            // Thrown on the network thread, where Volley turns it into a VolleyError for the
            // error listener.
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }

    private static void writeString(ByteArrayOutputStream out, String s) throws IOException {
        // Always UTF-8, so non-ASCII keys and values keep their bytes.
        out.write(s.getBytes("UTF-8"));
    }
}

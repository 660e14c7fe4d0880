package com.lantara.android.template.async;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.lantara.android.template.listeners.IGetRideDirectionsListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a Google Directions JSON answer for the given URL and hands the first route's travel
 * time (seconds) to the listener. The system property lantara.directions.url, when set (e.g.
 * "http://127.0.0.1:8080"), replaces the scheme, host and port of the URL.
 */
public class MapsDownloadTask extends AsyncTask<String, Void, String> {

    private static final String TAG = MapsDownloadTask.class.getSimpleName();

    private IGetRideDirectionsListener mListener;

    public MapsDownloadTask(IGetRideDirectionsListener listener) {
        mListener = listener;
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            // Only the first URL is used, so execute needs at least one. Bad JSON or a missing
            // "routes", "legs" or "duration" throws JSONException, and the listener then hears
            // nothing.
            JSONObject json = new JSONObject(download(urls[0]));
            JSONArray routes = json.getJSONArray("routes");
            // No route between the two points: there is no duration to give.
            if (routes.length() == 0) {
                return null;
            }
            // Only the first route's first leg is read.
            JSONObject leg = routes.getJSONObject(0).getJSONArray("legs").getJSONObject(0);
            // "value" is the whole number of seconds, e.g. 754, passed on as "754".
            return String.valueOf(leg.getJSONObject("duration").getInt("value"));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Directions request failed: " + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(String duration) {
        // The listener is only told about a duration that was found.
        if (duration != null) {
            mListener.GetRideDirectionsComplete(duration);
        }
    }

    private String download(String url) throws IOException {
        String host = System.getProperty("lantara.directions.url");
        if (!TextUtils.isEmpty(host)) {
            // getFile() is the path with its query.
            url = host + new URL(url).getFile();
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // An HTTP error status makes getInputStream throw IOException, which doInBackground
            // logs.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            reader.close();
            return body.toString();
        } finally {
            // Runs on success and on failure alike.
            connection.disconnect();
        }
    }
}

/*
 * Keeps the access and refresh tokens and their expiry times in static fields, backed by the
 * default shared preferences. Getters fill the fields lazily from preferences. validateSession
 * decides between three outcomes. If the access token is still valid, it reports a valid session.
 * If only the refresh token is valid, it asks the server for a new session through Volley.
 * Otherwise it reports an invalid session and clears all auth data. initialize should be called
 * first so the invalid-session callback is set. Without it, invalid sessions are still cleared but
 * nobody is told.
 */
package com.lantara.android.shared.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.google.gson.internal.$Gson$Preconditions;

public class SessionUtils {

    private static final String TAG = LogUtils.makeLogTag(SessionUtils.class);

    public interface SessionInvalidCallback {
        void onSessionInvalid();
    }

    public interface Callback {
        void onSessionValid();
    }

    // Stores User's Current Access Token
    private static final String PREF_ACCESS_TOKEN = "access_token";

    // Stores User's Access Token Expiration time
    private static final String PREF_ACCESS_TOKEN_EXPIRATION = "access_token_expiration";

    // Stores User's Refresh Token
    private static final String PREF_REFRESH_TOKEN = "refresh_token";

    // Stores User's Refresh Token Expiration time
    private static final String PREF_REFRESH_TOKEN_EXPIRATION = "refresh_token_expiration";

    // Cache the access token for later use.
    private static String sAccessToken;
    /**
     * Zero means "not loaded yet" to the expiration getters, which then read preferences. A stored
     * zero is read again on each call.
     */
    private static long sAccessTokenExpiration;

    // Cache the refresh token for later use
    private static String sRefreshToken;
    private static long sRefreshTokenExpiration;

    /**
     * Set by initialize and shared by validateSession and the refresh error path.
     */
    private static SessionInvalidCallback sessionInvalidCallback;

    public static void initialize(SessionInvalidCallback cb) {
        sessionInvalidCallback = cb;
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * True only for a non-empty access token. Its expiry is not checked, so an expired token still
     * counts.
     */
    public static boolean hasActiveAccount(Context context) {
        String accessToken = getAccessToken(context);
        return !android.text.TextUtils.isEmpty(accessToken);
    }

    public static String getAccessToken(Context context) {
        if (sAccessToken == null) {
            sAccessToken = getSharedPreferences(context).getString(PREF_ACCESS_TOKEN, null);
        }

        return sAccessToken;
    }

    /**
     * Null expiry dates leave the previous expiration values in place, and those are then written
     * back to preferences along with the new tokens.
     */
    public static void setAuthData(Context ctx, Session session) {

        $Gson$Preconditions.checkNotNull(session);

        // Cache the info
        sAccessToken = session.getToken();

        if (session.getExpires() != null) {
            sAccessTokenExpiration = session.getExpires().getTime();
        }

        sRefreshToken = session.getRefreshToken();

        if (session.getRefreshTokenExpires() != null) {
            sRefreshTokenExpiration = session.getRefreshTokenExpires().getTime();
        }

        // Store in Shared preferences for later use.
        SharedPreferences sp = getSharedPreferences(ctx);
        SharedPreferences.Editor spe = sp.edit();

        spe.putString(PREF_ACCESS_TOKEN, sAccessToken);
        spe.putLong(PREF_ACCESS_TOKEN_EXPIRATION, sAccessTokenExpiration);

        spe.putString(PREF_REFRESH_TOKEN, sRefreshToken);
        spe.putLong(PREF_REFRESH_TOKEN_EXPIRATION, sRefreshTokenExpiration);

        // commit writes synchronously, so the tokens are on disk before this returns.
        spe.commit();
    }

    public static void invalidateAuthData(Context context) {
        sAccessToken = null;
        sAccessTokenExpiration = 0;

        sRefreshToken = null;
        sRefreshTokenExpiration = 0;

        SharedPreferences sp = getSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();

        spe.remove(PREF_ACCESS_TOKEN);
        spe.remove(PREF_ACCESS_TOKEN_EXPIRATION);

        spe.remove(PREF_REFRESH_TOKEN);
        spe.remove(PREF_REFRESH_TOKEN_EXPIRATION);

        spe.commit();
    }

    public static void validateSession(Context context, Callback callback) {
        validateSession(context, null, callback);
    }

    /**
     * Checks the validity of the current session and acts accordingly.
     */
    public static void validateSession(final Context context,
                                       final ProgressDialog progressDialog, Callback callback) {
        long now = System.currentTimeMillis();

        // An expiration of 0, meaning never stored, is not greater than now, so a token without a
        // known expiry counts as expired. An expiry equal to now counts as expired too.
        if ((getAccessToken(context) != null) && (getAccessTokenExpiration(context) > now)) {
            callback.onSessionValid();
        } else if ((getRefreshToken(context) != null) && (getRefreshTokenExpiration(context) > now)) {
            // The callback runs later, from the Volley response, and only if the refresh succeeds.
            refreshAccessToken(context, progressDialog, callback);
        } else {
            // The dialog is dismissed before the invalid-session callback, so any UI shown by that
            // callback is not covered by it.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (sessionInvalidCallback != null) {
                sessionInvalidCallback.onSessionInvalid();
            }

            // Runs after the callback has been notified. For an Activity context, it also
            // recreates the activity.
            invalidateAuthDataAndRefresh(context);
        }
    }

    public static void invalidateAuthDataAndRefresh(Context context) {
        invalidateAuthData(context);

        // Other contexts, such as an application context, only have their auth data cleared.
        if (context instanceof Activity) {
            ((Activity) context).recreate();
        }
    }

    private static long getAccessTokenExpiration(Context context) {

        // This is the lazy load for the zero sentinel described at the field.
        if (sAccessTokenExpiration == 0) {
            sAccessTokenExpiration = getSharedPreferences(context).getLong(PREF_ACCESS_TOKEN_EXPIRATION, 0);
        }

        return sAccessTokenExpiration;
    }

    private static long getRefreshTokenExpiration(Context context) {

        if (sRefreshTokenExpiration == 0) {
            sRefreshTokenExpiration = getSharedPreferences(context).getLong(PREF_REFRESH_TOKEN_EXPIRATION, 0);
        }

        return sRefreshTokenExpiration;
    }

    public static String getRefreshToken(Context context) {

        if (sRefreshToken == null) {
            sRefreshToken = getSharedPreferences(context).getString(PREF_REFRESH_TOKEN, null);
        }

        return sRefreshToken;
    }

    /**
     * Refresh the access token
     */
    private static void refreshAccessToken(final Context context,
                                           final ProgressDialog dialog,
                                           final Callback callback) {
        // The request sends the stored refresh token. Its result goes to one of the two listeners
        // below.
        Request<Session> req = RequestHelper.getInstance(context)
                .BuildCreateSessionRequest(getRefreshToken(context), new Response.Listener<Session>() {
                    @Override
                    public void onResponse(Session session) {
                        // The new session is stored before onSessionValid runs, so the callback
                        // sees the fresh tokens.
                        setAuthData(context, session);
                        callback.onSessionValid();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // validateSession passes on its dialog, which may be null.
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        if (sessionInvalidCallback != null) {
                            sessionInvalidCallback.onSessionInvalid();
                        }

                        invalidateAuthDataAndRefresh(context);
                    }
                });

        // The request is tagged with the context, so Volley can cancel it by that tag.
        VolleyHelper.getInstance(context).addToRequestQueue(req.setTag(context));
    }

}

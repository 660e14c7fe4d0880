/*
 * Builds ready-to-send Volley requests for the backend's session, user, card, ride, driver,
 * vehicle, surcharge and configuration endpoints, but never queues or sends them itself.
 * initialize gathers device details into a DeviceInfo and creates the single shared instance. That
 * instance owns a UrlHelper, a HeaderHelper and a BodyHelper. Each Build method asks those three
 * helpers for the URL, the headers and the body, then wraps them with the expected response type
 * and the caller's listeners. initialize must run before getInstance, which throws until an
 * instance exists. The caller dispatches each returned request and receives the parsed result or
 * error through the listeners it passed in.
 */
package com.lantara.android.sdk.api;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.android.volley.Request;
import com.android.volley.Response;
import com.lantara.android.sdk.model.Airline;
import com.lantara.android.sdk.model.AppConfig;
import com.lantara.android.sdk.model.Card;
import com.lantara.android.sdk.model.Chat;
import com.lantara.android.sdk.model.Company;
import com.lantara.android.sdk.model.CorporateAccount;
import com.lantara.android.sdk.model.DeviceInfo;
import com.lantara.android.sdk.model.Quote;
import com.lantara.android.sdk.model.Rating;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.ServiceLevel;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.model.Surcharge;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.model.UserMetadata;
import com.lantara.android.sdk.model.Vehicle;
import com.lantara.android.sdk.model.data.PagingParams;
import com.lantara.android.sdk.model.temp.DriveHistoryWrapper;
import com.lantara.android.sdk.model.temp.DriveSessionNoCarCompany;
import com.lantara.android.sdk.model.temp.DriverEndedRide;
import com.lantara.android.sdk.model.temp.DriverLocation;
import com.lantara.android.sdk.model.temp.DriverRide;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.sdk.model.temp.TempRide;
import com.lantara.android.sdk.util.SystemUtils;
import com.lantara.android.sdk.volley.CustomMultipartRequest;
import com.lantara.android.sdk.volley.CustomResponseRequest;
import com.lantara.android.sdk.volley.CustomStringRequest;
import com.lantara.android.sdk.volley.GsonRequest;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Every Build method is a final instance method that reads only the helper fields set in the
 * constructor, so a request depends only on its arguments plus the isDev flag, API key and
 * DeviceInfo given to initialize.
 */
public class RequestHelper {
    /**
     * Set only by initialize and read by getInstance. Calling initialize again replaces it, but
     * references already handed out keep the configuration they were built with.
     */
    private static RequestHelper mInstance;
    /**
     * Static, and overwritten by every constructor call. It holds the Application passed to
     * initialize, so it is the application-wide context rather than an activity.
     */
    private static Context mCtx;
    /**
     * Starts as false and is always replaced in the constructor. The same flag is what UrlHelper
     * receives, so it is what every URL built here depends on.
     */
    private boolean mIsDev = false;
    /**
     * The same key is given to HeaderHelper, which is where it takes part in the requests built
     * here.
     */
    private String mApiKey;

    /**
     * Source of every endpoint URL. It is fixed at construction from the isDev flag.
     */
    private UrlHelper mUrlHelper;
    /**
     * Built from the API key and device info. Every builder gets its standard or multipart headers
     * here, passing either a session token or null.
     */
    private HeaderHelper mHeaderHelper;
    /**
     * Stateless as constructed here. It turns arguments and model objects into request bodies, and
     * some of its methods also take mDeviceInfo.
     */
    private BodyHelper mBodyHelper;
    /**
     * Kept so that the login, signup and session body builders can embed the same device details
     * that HeaderHelper received.
     */
    private DeviceInfo mDeviceInfo;

    /**
     * Private, so initialize is the only way to create an instance. The helpers are built from the
     * parameters rather than the fields, so the order of assignments here does not matter.
     */
    private RequestHelper(Application cxt, boolean isDev, String apiKey, DeviceInfo deviceInfo) {
        mCtx = cxt;
        mIsDev = isDev;
        mApiKey = apiKey;
        mUrlHelper = new UrlHelper(isDev);
        mHeaderHelper = new HeaderHelper(apiKey, deviceInfo);
        mBodyHelper = new BodyHelper();
        mDeviceInfo = deviceInfo;
    }

    /**
     * TODO: Should we make this not singleton pattern?
     */
    public static synchronized RequestHelper getInstance(Context context) {
        // Fails fast with an unchecked exception rather than returning null, so every caller of a
        // Build method needs initialize to have run first, typically from the Application's
        // startup. The lock only covers this read.
        if (mInstance == null) {
            throw new RuntimeException("ApiHelper not initialized.");
        }
        // Returns the one shared instance, so all callers share the same helpers and device info.
        return mInstance;
    }

    /**
     * Create the DeviceInfo object, and instantiate the ApiHelper instance
     */
    public static void initialize(Application cxt, String apiKey, boolean isDev) {
        // Parse the necessary device information
        String brand = Build.BRAND + " - " + Build.DISPLAY;
        // Joins manufacturer and model with a spaced dash, for example "Acme - X100", in the same
        // pattern as brand.
        String model = Build.MANUFACTURER + " - " + Build.MODEL;
        // Appends the SDK level to the os.version system property, so a kernel string "4.14" on
        // API 30 becomes "4.14 (SDK: 30)".
        String osVersion = System.getProperty("os.version") + " (SDK: " + Build.VERSION.SDK_INT + ")";
        // Loads the app's display label and strips every character that is not a letter, digit or
        // underscore, so "My App!" becomes "MyApp" and spaces never reach the device info.
        String appName = cxt.getApplicationInfo().loadLabel(cxt.getPackageManager()).toString().replaceAll("\\W", "");
        // The version is looked up from the package manager and this app's own package name.
        String appVersion = SystemUtils.GetPackageVersion(
                cxt.getPackageManager(),
                cxt.getPackageName()
        );
        // Fixed API version string sent with every DeviceInfo. Changing it changes what all login,
        // signup and session bodies carry.
        String api_version = "1.1";

        // Build DeviceInfo object to reuse
        DeviceInfo deviceInfo = new DeviceInfo(brand, model, osVersion, appName, appVersion, api_version);

        // Instantiate the instance which runs everything
        mInstance = new RequestHelper(cxt, isDev, apiKey, deviceInfo);
    }


    /** User-related requests **/

    public final GsonRequest BuildEmailLoginRequest(
            String email,
            String password,
            String token,
            Response.Listener<Session> listener,
            Response.ErrorListener errorListener) {

        // Login is a PUT with a null header token, because no session exists yet. The token
        // argument goes into the body together with the device info, email and password. The
        // server's reply is parsed as a Session.
        return new GsonRequest<>(
                Request.Method.PUT,
                mUrlHelper.getEmailLoginURL(),
                Session.class,
                mHeaderHelper.getStandardHeader(null),
                mBodyHelper.getEmailLoginBody(mDeviceInfo, email, password, token),
                listener,
                errorListener);
    }

    /**
     * Same URL, method and header as BuildEmailLoginRequest. Only the body builder differs, so the
     * legacy and current flows hit one endpoint with two body layouts.
     */
    public final GsonRequest BuildLegacyEmailLoginRequest(
            String email,
            String password,
            String token,
            Response.Listener<Session> listener,
            Response.ErrorListener errorListener) {

        return new GsonRequest<>(
                Request.Method.PUT,
                mUrlHelper.getEmailLoginURL(),
                Session.class,
                mHeaderHelper.getStandardHeader(null),
                mBodyHelper.getLegacyEmailLoginBody(mDeviceInfo, email, password, token),
                listener,
                errorListener);
    }

    /**
     * Signup is a POST to the signup URL with no session token in the header. The names, phone and
     * token are all passed to the body builder alongside the device info.
     */
    public final GsonRequest BuildEmailSignupRequest(
            String email,
            String password,
            String firstName,
            String lastName,
            String phone,
            String token,
            Response.Listener<Session> listener,
            Response.ErrorListener errorListener) {

        return new GsonRequest<>(
                Request.Method.POST,
                mUrlHelper.getEmailSignupURL(),
                Session.class,
                mHeaderHelper.getStandardHeader(null),
                mBodyHelper.getEmailSignupBody(mDeviceInfo, email, password, firstName, lastName, phone, token),
                listener,
                errorListener);
    }

    /**
     * Mirrors BuildEmailSignupRequest exactly except for the legacy body builder. Keep the URL and
     * method in step if either one changes.
     */
    public final GsonRequest BuildLegacyEmailSignupRequest(
            String email,
            String password,
            String firstName,
            String lastName,
            String phone,
            String token,
            Response.Listener<Session> listener,
            Response.ErrorListener errorListener) {

        return new GsonRequest<>(
                Request.Method.POST,
                mUrlHelper.getEmailSignupURL(),
                Session.class,
                mHeaderHelper.getStandardHeader(null),
                mBodyHelper.getLegacyEmailSignupBody(mDeviceInfo, email, password, firstName, lastName, phone, token),
                listener,
                errorListener);
    }

    /**
     * The only session-ending call. The session token goes in the header, the body is null, and
     * the reply is delivered raw as a String through CustomResponseRequest rather than parsed by
     * Gson.
     */
    public final CustomResponseRequest BuildLogoutRequest(
            String token,
            Response.Listener<String> listener,
            Response.ErrorListener errorListener) {

        return new CustomResponseRequest(
                Request.Method.PUT,
                mUrlHelper.getLogoutURL(),
                mHeaderHelper.getStandardHeader(token),
                null,
                listener,
                errorListener);
    }

    /**
     * Convenience overload that passes null for params, so the body builder must cope with a
     * missing extra-parameter map.
     */
    public final GsonRequest BuildCreateSessionRequest(
            String refreshToken,
            Response.Listener<Session> listener,
            Response.ErrorListener errorListener) {

        return BuildCreateSessionRequest(refreshToken, null, listener, errorListener);
    }

    /**
     * The params map, possibly null from the shorter overload, is handed to the body builder
     * unchanged, and the result is parsed as a new Session.
     */
    public final GsonRequest BuildCreateSessionRequest(
            String refreshToken,
            Map<String, Object> params,
            Response.Listener<Session> listener,
            Response.ErrorListener errorListener) {

        // The refresh token travels in the body, and the header is built with a null token.
        return new GsonRequest<>(
                Request.Method.POST,
                mUrlHelper.getCreateSessionURL(),
                Session.class,
                mHeaderHelper.getStandardHeader(null),
                mBodyHelper.getCreateSessionBody(mDeviceInfo, refreshToken, params),
                listener,
                errorListener);
    }

    /**
     * Like session creation, the token goes into the body with the device info and the header gets
     * null. The difference is that this is a PUT to the update URL.
     */
    public final GsonRequest BuildUpdateSessionRequest(
            String token,
            Response.Listener<Session> listener,
            Response.ErrorListener errorListener) {

        return new GsonRequest<>(
                Request.Method.PUT,
                mUrlHelper.getUpdateSessionURL(),
                Session.class,
                mHeaderHelper.getStandardHeader(null),
                mBodyHelper.getUpdateSessionBody(mDeviceInfo, token),
                listener,
                errorListener);
    }

    /**
     * Passes null as userId, so the card URL is whatever UrlHelper builds when no user id is
     * given.
     */
    public final GsonRequest BuildCreateCardRequest(
            String token,
            String stripe_token,
            String label,
            Response.Listener<Card> listener,
            Response.ErrorListener errorListener) {

        return BuildCreateCardRequest(token, null, stripe_token, label, listener, errorListener);
    }

    /**
     * The header carries the session token. The reply is a single Card.
     */
    public final GsonRequest BuildCreateCardRequest(
            String token,
            String userId,
            String stripe_token,
            String label,
            Response.Listener<Card> listener,
            Response.ErrorListener errorListener) {

        // userId only affects the URL, while the payment token and label go in the body.
        return new GsonRequest<>(
                Request.Method.POST,
                mUrlHelper.getCreateCardURL(userId),
                Card.class,
                mHeaderHelper.getStandardHeader(token),
                mBodyHelper.getCreateCardBody(stripe_token, label),
                listener,
                errorListener
        );
    }

    /**
     * Delegates with a null userId, like the other card overloads.
     */
    public final GsonRequest BuildGetCardsRequest(
            String token,
            Response.Listener<List<Card>> listener,
            Response.ErrorListener errorListener) {
        return BuildGetCardsRequest(token, null, listener, errorListener);
    }

    /**
     * The anonymous TypeToken subclass keeps the generic type Collection<Card> at runtime so Gson
     * can parse a JSON array. For a plain Collection type Gson builds an ArrayList, which matches
     * the List listener. This is a GET, so the constructor without a body argument is used.
     */
    public final GsonRequest BuildGetCardsRequest(
            String token,
            String userId,
            Response.Listener<List<Card>> listener,
            Response.ErrorListener errorListener) {

        return new GsonRequest<>(
                Request.Method.GET,
                mUrlHelper.getCardsURL(userId),
                new TypeToken<Collection<Card>>() {
                }.getType(),
                mHeaderHelper.getStandardHeader(token),
                listener,
                errorListener
        );
    }

    /**
     * Passes null as userId so only the card id shapes the URL.
     */
    public final GsonRequest BuildDeleteCardRequest(
            String token,
            String card_id,
            Response.Listener<Card> listener,
            Response.ErrorListener errorListener) {
        return BuildDeleteCardRequest(token, null, card_id, listener, errorListener);
    }

    /**
     * A DELETE with no body argument. The removed card is parsed from the reply as a single Card.
     */
    public final GsonRequest BuildDeleteCardRequest(
            String token,
            String userId,
            String card_id,
            Response.Listener<Card> listener,
            Response.ErrorListener errorListener) {

        return new GsonRequest<>(
                Request.Method.DELETE,
                mUrlHelper.getDeleteCardURL(userId, card_id),
                Card.class,
                mHeaderHelper.getStandardHeader(token),
                listener,
                errorListener
        );
    }

    /**
     * Delegates with a null userId.
     */
    public final GsonRequest BuildSetPrimaryCardRequest(
            String token,
            String card_id,
            Response.Listener<List<Card>> listener,
            Response.ErrorListener errorListener) {
        return BuildSetPrimaryCardRequest(token, null, card_id, listener, errorListener);
    }

    /**
     * A PUT with an explicit null body. The card to promote is named only in the URL, and the
     * reply is parsed as the full card list rather than one card.
     */
    public final GsonRequest BuildSetPrimaryCardRequest(
            String token,
            String userId,
            String card_id,
            Response.Listener<List<Card>> listener,
            Response.ErrorListener errorListener) {

        return new GsonRequest<>(
                Request.Method.PUT,
                mUrlHelper.getSetPrimaryCardURL(userId, card_id),
                new TypeToken<Collection<Card>>() {
                }.getType(),
                mHeaderHelper.getStandardHeader(token),
                null,
                listener,
                errorListener
        );
    }

    /**
     * card.getId() is read while the URL is built, so a null card throws here before any request
     * object exists. The same card also supplies the body.
     */
    public final GsonRequest BuildUpdateCardRequest(
            String token,
            Card card,
            Response.Listener<Card> listener,
            Response.ErrorListener errorListener) {

        return new GsonRequest<>(
                Request.Method.PUT,
                mUrlHelper.getUpdateCardURL(card.getId()),
                Card.class,
                mHeaderHelper.getStandardHeader(token),
                mBodyHelper.getUpdateCardBody(card),
                listener,
                errorListener
        );
    }

    /**
     * Delegates with a null userId.
     */
    public final GsonRequest BuildGetFailedRidesRequest(
            String token,
            Response.Listener<List<Ride>> listener,
            Response.ErrorListener errorListener) {
        return BuildGetFailedRidesRequest(token, null, listener, errorListener);
    }

    /**
     * A GET parsed as a collection of Ride through a TypeToken, as with cards.
     */
    public final GsonRequest BuildGetFailedRidesRequest(
            String token,
            String userId,
            Response.Listener<List<Ride>> listener,
            Response.ErrorListener errorListener) {

        return new GsonRequest<>(
                Request.Method.GET,
                mUrlHelper.getFailedRidesURL(userId),
                new TypeToken<Collection<Ride>>() {
                }.getType(),
                mHeaderHelper.getStandardHeader(token),
                listener,
                errorListener
        );
    }

    /**
     * Delegates with a null userId.
     */
    public final GsonRequest BuildReconcileFailedRidesRequest(
            String token,
            Response.Listener<List<Ride>> listener,
            Response.ErrorListener errorListener) {
        return BuildReconcileFailedRidesRequest(token, null, listener, errorListener);
    }

    /**
     * A POST with an explicit null body. The action is named entirely by the URL, and the reply is
     * the list of rides.
     */
    public final GsonRequest BuildReconcileFailedRidesRequest(
            String token,
            String userId,
            Response.Listener<List<Ride>> listener,
            Response.ErrorListener errorListener) {

        return new GsonRequest<>(
                Request.Method.POST,
                mUrlHelper.getReconcileFailedRidesURL(userId),
                new TypeToken<Collection<Ride>>() {
                }.getType(),
                mHeaderHelper.getStandardHeader(token),
                null,
                listener,
                errorListener
        );
    }

    /**
     * The URL has no user id, so which profile comes back is decided only from the session token
     * carried in the header.
     */
    public final GsonRequest BuildGetUserPrivateProfileRequest(
            String token,
            Response.Listener<User> listener,
            Response.ErrorListener errorListener) {

        return new GsonRequest<>(
                Request.Method.GET,
                mUrlHelper.getUserPrivateProfileURL(),
                User.class,
                mHeaderHelper.getStandardHeader(token),
                listener,
                errorListener
        );
    }

    /**
     * The target user's id goes into the URL, while the token in the header identifies the caller.
     */
    public final GsonRequest BuildGetUserPublicProfileRequest(
            String token,
            String userId,
            Response.Listener<User> listener,
            Response.ErrorListener errorListener) {

        return new GsonRequest<>(
                Request.Method.GET,
                mUrlHelper.getUserPublicProfileURL(userId),
                User.class,
                mHeaderHelper.getStandardHeader(token),
                listener,
                errorListener
        );
    }

    /**
     * A PUT whose body is built from the whole User object. The reply is parsed back into a User.
     */
    public final GsonRequest BuildUpdateUserRequest(
            String token,
            User user,
            Response.Listener<User> listener,
            Response.ErrorListener errorListener) {

        return new GsonRequest<>(
                Request.Method.PUT,
                mUrlHelper.getUpdateUserURL(),
                User.class,
                mHeaderHelper.getStandardHeader(token),
                mBodyHelper.getUpdateUserBody(user),
                listener,
                errorListener
        );
    }

    /**
     * Shares the metadata URL with BuildGetUserMetadataRequest. Only the method (PUT here) and the
     * body built from params differ.
     */
    public final GsonRequest BuildUpdateUserMetadataRequest(
            String token,
            UserMetadata.UserMetadataUpdateParams params,
            Response.Listener<UserMetadata> listener,
            Response.ErrorListener errorListener) {

        return new GsonRequest<>(
                Request.Method.PUT,
                mUrlHelper.getUserMetadataURL(),
                UserMetadata.class,
                mHeaderHelper.getStandardHeader(token),
                mBodyHelper.getUpdateUserMetadataBody(params),
                listener,
                errorListener
        );
    }

    /**
     * A GET on the same metadata URL used for updates, with no body argument.
     */
    public final GsonRequest BuildGetUserMetadataRequest(
            String token,
            Response.Listener<UserMetadata> listener,
            Response.ErrorListener errorListener) {

        return new GsonRequest<>(
                Request.Method.GET,
                mUrlHelper.getUserMetadataURL(),
                UserMetadata.class,
                mHeaderHelper.getStandardHeader(token),
                listener,
                errorListener
        );
    }

    /**
     * The waypoints array, bearing and speed all go into the body. The URL is fixed, and the reply
     * is parsed as a User.
     */
    public final GsonRequest BuildUpdateLocationRequest(
            String token,
            JSONArray waypoints,
            float bearing,
            float speed,
            Response.Listener<User> listener,
            Response.ErrorListener errorListener) {

        return new GsonRequest<>(
                Request.Method.PUT,
                mUrlHelper.getUpdateLocationURL(),
                User.class,
                mHeaderHelper.getStandardHeader(token),
                mBodyHelper.getUpdateLocationBody(waypoints, bearing, speed),
                listener,
                errorListener
        );
    }

    /**
     * The corporate account id travels in the body of a POST, not in the URL. The reply is the
     * joined CorporateAccount.
     */
    public final GsonRequest BuildJoinCorporateAccountRequest(
            String token,
            String corporate_account_id,
            Response.Listener<CorporateAccount> listener,
            Response.ErrorListener errorListener) {

        return new GsonRequest<>(
                Request.Method.POST,
                mUrlHelper.getJoinCorporateAccountURL(),
                CorporateAccount.class,
                mHeaderHelper.getStandardHeader(token),
                mBodyHelper.getJoinCorporateAccountBody(corporate_account_id),
                listener,
                errorListener
        );
    }

    /**
     * The header has no auth token, because the user cannot log in. The redirect URL goes into
     * the body with the email.
     */
    public final CustomResponseRequest BuildForgotPasswordRequest(
            String email,
            String redirectURL,
            Response.Listener<String> listener,
            Response.ErrorListener errorListener) {

        // Like logout, the reply is delivered as a raw String rather than parsed by Gson.
        return new CustomResponseRequest(
                Request.Method.PUT,
                mUrlHelper.getForgotPasswordURL(),
                mHeaderHelper.getStandardHeader(null),
                mBodyHelper.getForgotPasswordBody(email, redirectURL),
                listener,
                errorListener
        );
    }

    /**
     * The header also has no auth token here. The temporary password is sent in the body with the
     * two new-password fields.
     */
    public final GsonRequest BuildChangeTemporaryPasswordRequest(
            String temp_password,
            String password,
            String password_confirmation,
            Response.Listener<User> listener,
            Response.ErrorListener errorListener) {

        // The reply is parsed as the User whose password changed.
        return new GsonRequest<>(
                Request.Method.PUT,
                mUrlHelper.getChangeTemporaryPasswordURL(),
                User.class,
                mHeaderHelper.getStandardHeader(null),
                mBodyHelper.getChangeTemporaryPasswordBody(temp_password, password, password_confirmation),
                listener,
                errorListener
        );
    }

    public final GsonRequest BuildChangePasswordRequest(
            String token,
            String old_password,
            String password,
            Response.Listener<User> listener,
            Response.ErrorListener errorListener) {

        // Unlike the temporary-password flow, this one needs the session token in the header. Its
        // body takes the old and new password, with no confirmation field.
        return new GsonRequest<>(
                Request.Method.PUT,
                mUrlHelper.getChangePasswordURL(),
                User.class,
                mHeaderHelper.getStandardHeader(token),
                mBodyHelper.getChangePasswordBody(old_password, password),
                listener,
                errorListener
        );
    }

    /**
     * Header arguments are passed as token then file_name, as in the other multipart builders.
     */
    public final CustomMultipartRequest BuildUpdateUserPhotoRequest(
            String token,
            String file_name,
            File file,
            Response.Listener listener,
            Response.ErrorListener errorListener) {

        // The whole File is handed to CustomMultipartRequest with no body map, and the file name
        // goes into the multipart header rather than the URL. The listener is a raw type, so the
        // reply type is set by CustomMultipartRequest.
        return new CustomMultipartRequest(
                Request.Method.PUT,
                mUrlHelper.getUpdateUserPhotoURL(),
                mHeaderHelper.getMultipartHeader(token, file_name),
                file,
                listener,
                errorListener
        );
    }


    /** Ride-related requests **/

    public final GsonRequest BuildCreateRideRequest(
            String token,
            TempRide ride,
            Response.Listener<RiderRide> listener,
            Response.ErrorListener errorListener) {

        // A POST whose body is built from the TempRide. The created ride comes back as a
        // RiderRide.
        return new GsonRequest<>(
                Request.Method.POST,
                mUrlHelper.getCreateRideURL(),
                RiderRide.class,
                mHeaderHelper.getStandardHeader(token),
                mBodyHelper.getCreateRideBody(ride),
                listener,
                errorListener);
    }

    /**
     * skipNum is passed to the URL helper as is, with no range check here.
     */
    public final GsonRequest BuildGetRideHistoryRiderRequest(
            String token,
            int skipNum,
            Response.Listener<List<RiderRide>> listener,
            Response.ErrorListener errorListener) {

        // The rider's past rides are parsed as a collection of RiderRide, one page per call as
        // offset by skipNum.
        return new GsonRequest<>(
                Request.Method.GET,
                mUrlHelper.getRideHistoryRiderURL(skipNum),
                new TypeToken<Collection<RiderRide>>() {
                        }.getType(),
                mHeaderHelper.getStandardHeader(token),
                listener,
                errorListener
        );
    }

    public final GsonRequest BuildGetRidesRequest(
            String token,
            Response.Listener<List<RiderRide>> listener,
            Response.ErrorListener errorListener) {

        // Takes no paging or id argument, so the URL is fixed and the list returned depends only
        // on the token's session.
        return new GsonRequest<>(
                Request.Method.GET,
                mUrlHelper.getRidesURL(),
                new TypeToken<Collection<RiderRide>>(){
                        }.getType(),
                mHeaderHelper.getStandardHeader(token),
                listener,
                errorListener
        );
    }

    public final GsonRequest BuildGetRiderRideRequest(
            String token,
            String ride,
            Response.Listener<RiderRide> listener,
            Response.ErrorListener errorListener) {

        // The ride id is the only part of the URL. The reply is the rider's view of that ride.
        return new GsonRequest<>(
                Request.Method.GET,
                mUrlHelper.getRideURL(ride),
                RiderRide.class,
                mHeaderHelper.getStandardHeader(token),
                listener,
                errorListener
        );
    }

    public final GsonRequest BuildGetDriverRidesRequest(
            String token,
            String userID,
            String role,
            PagingParams paging_params,
            Response.Listener<List<DriverRide>> listener,
            Response.ErrorListener errorListener) {

        // userID, role and the paging parameters all shape the GET URL. Nothing goes in a body,
        // and the reply is a collection of DriverRide.
        return new GsonRequest<>(
                Request.Method.GET,
                mUrlHelper.getDriverRides(userID, role, paging_params),
                new TypeToken<Collection<DriverRide>>() {
                        }.getType(),
                mHeaderHelper.getStandardHeader(token),
                listener,
                errorListener
        );
    }

    public final GsonRequest BuildGetDriverRideRequest(
            String token,
            String ride,
            Response.Listener<DriverRide> listener,
            Response.ErrorListener errorListener) {

        // Same shape as the rider ride lookup, but it hits the driver URL and parses a DriverRide.
        return new GsonRequest<>(
                Request.Method.GET,
                mUrlHelper.getDriverRideURL(ride),
                DriverRide.class,
                mHeaderHelper.getStandardHeader(token),
                listener,
                errorListener
        );
    }

    public final GsonRequest BuildGetRideHistoryDriverRequest(
            String token,
            int skipNum,
            Response.Listener<DriveHistoryWrapper> listener,
            Response.ErrorListener errorListener) {

        // Unlike rider history, the driver history reply is a single DriveHistoryWrapper object,
        // not a collection, so no TypeToken is needed.
        return new GsonRequest<>(
                Request.Method.GET,
                mUrlHelper.getRideHistoryDriverURL(skipNum),
                DriveHistoryWrapper.class,
                mHeaderHelper.getStandardHeader(token),
                listener,
                errorListener
        );
    }

    /**
     * The tip amount goes into the body as an int, with no range check here. The raw String reply
     * comes through CustomResponseRequest.
     */
    public final CustomResponseRequest BuildTipRideRequest(
            String token,
            String ride_id,
            int tip_amount,
            Response.Listener<String> listener,
            Response.ErrorListener errorListener) {

        return new CustomResponseRequest(
                Request.Method.PUT,
                mUrlHelper.getTipRideURL(ride_id),
                mHeaderHelper.getStandardHeader(token),
                mBodyHelper.getTipRideBody(tip_amount),
                listener,
                errorListener
        );
    }

    /**
     * Uses the same tip body as the rider tip and differs only in the driver URL, so both requests
     * change together if getTipRideBody changes.
     */
    public final CustomResponseRequest BuildDriverTipRideRequest(
            String token,
            String ride_id,
            int tip_amount,
            Response.Listener<String> listener,
            Response.ErrorListener errorListener) {

        return new CustomResponseRequest(
                Request.Method.PUT,
                mUrlHelper.getDriverTipRideURL(ride_id),
                mHeaderHelper.getStandardHeader(token),
                mBodyHelper.getTipRideBody(tip_amount),
                listener,
                errorListener
        );
    }

    /**
     * A multipart POST, not the PUT used for the user photo. The ride id is placed in the URL and
     * the file name in the header.
     */
    public final CustomMultipartRequest BuildUploadTipSignatureRequest(
            String token,
            String ride_id,
            String file_name,
            File file,
            Response.Listener listener,
            Response.ErrorListener errorListener) {

        return new CustomMultipartRequest(
                Request.Method.POST,
                mUrlHelper.getUploadTipSignatureURL(ride_id),
                mHeaderHelper.getMultipartHeader(token, file_name),
                file,
                listener,
                errorListener
        );
    }

    /**
     * The body is built from distance, waitingTime and the endLoc array.
     */
    public final GsonRequest BuildEndRideRequest(
            String token,
            String ride_id,
            double distance,
            int waitingTime,
            double[] endLoc,
            Response.Listener<DriverEndedRide> listener,
            Response.ErrorListener errorListener) {

        // The ride id goes into the URL, and the reply is parsed as a DriverEndedRide.
        return new GsonRequest<>(
                Request.Method.PUT,
                mUrlHelper.getEndRideURL(ride_id),
                DriverEndedRide.class,
                mHeaderHelper.getStandardHeader(token),
                mBodyHelper.getEndRideBody(distance, waitingTime, endLoc),
                listener,
                errorListener
        );
    }

    /**
     * Delegates with driver_views set to false.
     */
    public final GsonRequest BuildCreateQuoteRequest(
            String token,
            TempRide ride,
            Response.Listener<Quote> listener,
            Response.ErrorListener errorListener) {

        return BuildCreateQuoteRequest(token, ride, false, listener, errorListener);
    }

    public final GsonRequest BuildCreateQuoteRequest(
            String token,
            TempRide ride,
            boolean driver_views,
            Response.Listener<Quote> listener,
            Response.ErrorListener errorListener) {

        // Whatever the overload, the quote body is built from the TempRide and the driver_views
        // flag, POSTed to a fixed URL and parsed as a Quote.
        return new GsonRequest<>(
                Request.Method.POST,
                mUrlHelper.getQuoteURL(),
                Quote.class,
                mHeaderHelper.getStandardHeader(token),
                mBodyHelper.buildQuoteBody(ride, driver_views),
                listener,
                errorListener
        );
    }

    /**
     * The rider message fetch passes user_id to the URL.
     */
    public final GsonRequest BuildGetMessagesRiderRequest(
            String token,
            String ride_id,
            String user_id,
            Response.Listener<Chat> listener,
            Response.ErrorListener errorListener) {

        // Nothing goes in a body. The reply is parsed as a Chat.
        return new GsonRequest<>(
                Request.Method.GET,
                mUrlHelper.getMessagesRiderURL(ride_id, user_id),
                Chat.class,
                mHeaderHelper.getStandardHeader(token),
                listener,
                errorListener
        );
    }

    public final GsonRequest BuildGetMessagesDriverRequest(
            String token,
            String ride_id,
            String message_id,
            Response.Listener<Chat> listener,
            Response.ErrorListener errorListener) {

        // The URL is built from the ride id alone. The reply is a Chat, the same as the rider
        // fetch.
        return new GsonRequest<>(
                Request.Method.GET,
                mUrlHelper.getMessagesDriverURL(ride_id),
                Chat.class,
                mHeaderHelper.getStandardHeader(token),
                listener,
                errorListener
        );
    }

    /**
     * The rider send URL has no user id, while the driver send URL below does.
     */
    public final GsonRequest BuildMessageRiderRequest(
            String token,
            String ride_id,
            String message,
            Response.Listener<Chat> listener,
            Response.ErrorListener errorListener) {

        // A POST with the message text in the body. The updated Chat comes back.
        return new GsonRequest<>(
                Request.Method.POST,
                mUrlHelper.getMessageRiderURL(ride_id),
                Chat.class,
                mHeaderHelper.getStandardHeader(token),
                mBodyHelper.getMessageBody(message),
                listener,
                errorListener
        );
    }

    /**
     * Uses the same message body as the rider send, with user_id in the URL.
     */
    public final GsonRequest BuildMessageDriverRequest(
            String token,
            String ride_id,
            String user_id,
            String message,
            Response.Listener<Chat> listener,
            Response.ErrorListener errorListener) {

        // The reply is a Chat, the same as the rider send.
        return new GsonRequest<>(
                Request.Method.POST,
                mUrlHelper.getMessageDriverURL(ride_id, user_id),
                Chat.class,
                mHeaderHelper.getStandardHeader(token),
                mBodyHelper.getMessageBody(message),
                listener,
                errorListener
        );
    }

    public final GsonRequest BuildUpdateRideRequest(
            String token,
            String ride_id,
            Ride.RideUpdateParams params,
            Response.Listener<DriverRide> listener,
            Response.ErrorListener errorListener) {

        // The RideUpdateParams become the body of a PUT. The reply is the driver's view of the
        // ride.
        return new GsonRequest<>(
                Request.Method.PUT,
                mUrlHelper.getUpdateRideURL(ride_id),
                DriverRide.class,
                mHeaderHelper.getStandardHeader(token),
                mBodyHelper.getUpdateRideBody(params),
                listener,
                errorListener
        );
    }

    /**
     * CustomStringRequest gets only the URL, headers and listeners, with no method or body
     * argument here, and the receipt is delivered as a String.
     */
    public final CustomStringRequest BuildGetRideReceiptRequest(
            String token,
            String ride,
            Response.Listener listener,
            Response.ErrorListener errorListener) {

        return new CustomStringRequest(
                mUrlHelper.getRideReceiptURL(ride),
                mHeaderHelper.getStandardHeader(token),
                listener,
                errorListener
        );
    }

    public final GsonRequest BuildResendRideReceiptRequest(
            String token,
            String ride_id,
            Response.Listener<User> listener,
            Response.ErrorListener errorListener) {

        // A POST with an explicit null body. The reply is parsed as a User rather than as a ride
        // or receipt.
        return new GsonRequest<>(
                Request.Method.POST,
                mUrlHelper.getResendRideReceiptURL(ride_id),
                User.class,
                mHeaderHelper.getStandardHeader(token),
                null,
                listener,
                errorListener
        );
    }

    public final GsonRequest BuildReportDriverRequest(
            String token,
            String ride_id,
            String message,
            Response.Listener<Ride> listener,
            Response.ErrorListener errorListener) {

        // The report text becomes the body, the ride id goes into the URL, and the reply is parsed
        // as a Ride.
        return new GsonRequest<>(
                Request.Method.POST,
                mUrlHelper.getReportDriverURL(ride_id),
                Ride.class,
                mHeaderHelper.getStandardHeader(token),
                mBodyHelper.getReportBody(message),
                listener,
                errorListener
        );
    }

    /**
     * Ratings are parsed as a collection per user.
     */
    public final GsonRequest BuildGetRatingsRiderRequest(
            String token,
            String user_id,
            Response.Listener<List<Rating>> listener,
            Response.ErrorListener errorListener) {
        // A GET with the user id in the URL. Nothing goes in a body.
        return new GsonRequest<>(
                Request.Method.GET,
                mUrlHelper.getRatingsRiderURL(user_id),
                new TypeToken<Collection<Rating>>() {
                }.getType(),
                mHeaderHelper.getStandardHeader(token),
                listener,
                errorListener
        );
    }

    public final GsonRequest BuildGetRatingsDriverRequest(
            String token,
            String user_id,
            Response.Listener<List<Rating>> listener,
            Response.ErrorListener errorListener) {
        // Same as the rider ratings lookup, but it hits the driver URL.
        return new GsonRequest<>(
                Request.Method.GET,
                mUrlHelper.getRatingsDriverURL(user_id),
                new TypeToken<Collection<Rating>>() {
                }.getType(),
                mHeaderHelper.getStandardHeader(token),
                listener,
                errorListener
        );
    }

    public final GsonRequest BuildRateRiderRequest(
            String token,
            String rideId,
            int rating,
            String comment,
            Response.Listener<Rating> listener,
            Response.ErrorListener errorListener) {
        // The rating int and comment go through the same body builder the driver rating uses. No
        // range check on rating happens here.
        return new GsonRequest<>(
                Request.Method.POST,
                mUrlHelper.getRateRiderURL(rideId),
                Rating.class,
                mHeaderHelper.getStandardHeader(token),
                mBodyHelper.getRatingBody(rating, comment),
                listener,
                errorListener
        );
    }

    public final GsonRequest BuildRateDriverRequest(
            String token,
            String rideId,
            int rating,
            String comment,
            Response.Listener<Rating> listener,
            Response.ErrorListener errorListener) {
        // Identical to BuildRateRiderRequest except for the URL, so the two share one body layout.
        return new GsonRequest<>(
                Request.Method.POST,
                mUrlHelper.getRateDriverURL(rideId),
                Rating.class,
                mHeaderHelper.getStandardHeader(token),
                mBodyHelper.getRatingBody(rating, comment),
                listener,
                errorListener
        );
    }

    public final GsonRequest BuildRiderCancelRideRequest(
            String token,
            String ride,
            Response.Listener<Ride> listener,
            Response.ErrorListener errorListener) {
        // The cancel action is expressed by the PUT URL alone. The updated ride comes back as a
        // Ride.
        return new GsonRequest<>(
                Request.Method.PUT,
                mUrlHelper.getRiderCancelRideURL(ride),
                Ride.class,
                mHeaderHelper.getStandardHeader(token),
                null /* No Body */,
                listener,
                errorListener
        );
    }

    public final GsonRequest BuildDriverCancelRideRequest(
            String token,
            String ride,
            Response.Listener<Ride> listener,
            Response.ErrorListener errorListener) {
        // Same as the rider cancel but on the driver URL.
        return new GsonRequest<>(
                Request.Method.PUT,
                mUrlHelper.getDriverCancelRideURL(ride),
                Ride.class,
                mHeaderHelper.getStandardHeader(token),
                null /* No Body */,
                listener,
                errorListener
        );
    }

    /**
     * The group, car and current location come in as strings and are passed to the body
     * unchanged.
     */
    public final GsonRequest BuildGoOnlineRequest(
            String token,
            String group,
            String car,
            String currentLoc,
            Response.Listener<DriveSessionNoCarCompany> listener,
            Response.ErrorListener errorListener) {
        // A POST whose reply is the new DriveSessionNoCarCompany.
        return new GsonRequest<>(
                Request.Method.POST,
                mUrlHelper.getGoOnlineURL(),
                DriveSessionNoCarCompany.class,
                mHeaderHelper.getStandardHeader(token),
                mBodyHelper.getGoOnlineBody(group, car, currentLoc),
                listener,
                errorListener
        );
    }

    public final GsonRequest BuildGetDriveSessionRequest(
            String token,
            Response.Listener<DriveSessionNoCarCompany> listener,
            Response.ErrorListener errorListener) {
        // A GET with no id. The session returned is determined by the token in the header.
        return new GsonRequest<>(
                Request.Method.GET,
                mUrlHelper.getDriveSessionURL(),
                DriveSessionNoCarCompany.class,
                mHeaderHelper.getStandardHeader(token),
                listener,
                errorListener
        );
    }

    public final GsonRequest BuildGoOfflineRequest(
            String token,
            Response.Listener<DriveSessionNoCarCompany> listener,
            Response.ErrorListener errorListener) {
        // A PUT with no body that ends the drive session. The reply has the same session type that
        // going online returns.
        return new GsonRequest<>(
                Request.Method.PUT,
                mUrlHelper.getGoOfflineURL(),
                DriveSessionNoCarCompany.class,
                mHeaderHelper.getStandardHeader(token),
                null /* No Body */,
                listener,
                errorListener
        );
    }

    public final GsonRequest BuildFulfillRideRequest(
            String token,
            String ride,
            Response.Listener<DriverRide> listener,
            Response.ErrorListener errorListener) {
        // Each of the ride-status PUTs from here on names the transition only by its URL. The
        // updated DriverRide is parsed from the reply.
        return new GsonRequest<>(
                Request.Method.PUT,
                mUrlHelper.getFulfillRideURL(ride),
                DriverRide.class,
                mHeaderHelper.getStandardHeader(token),
                null /* No Body */,
                listener,
                errorListener
        );
    }

    public final GsonRequest BuildSetDriverArrivedRequest(
            String token,
            String ride,
            Response.Listener<DriverRide> listener,
            Response.ErrorListener errorListener) {
        // Sends no body. The arrival is recorded purely through the URL for this ride.
        return new GsonRequest<>(
                Request.Method.PUT,
                mUrlHelper.getSetDriverArrivedURL(ride),
                DriverRide.class,
                mHeaderHelper.getStandardHeader(token),
                null /* No Body */,
                listener,
                errorListener
        );
    }

    public final GsonRequest BuildSetRideEnRouteRequest(
            String token,
            String ride,
            Response.Listener<DriverRide> listener,
            Response.ErrorListener errorListener) {
        // A PUT built with the GsonRequest constructor that takes no body argument, the same
        // constructor the GET builders use.
        return new GsonRequest<>(
                Request.Method.PUT,
                mUrlHelper.getSetRideEnRouteURL(ride),
                DriverRide.class,
                mHeaderHelper.getStandardHeader(token),
                listener,
                errorListener
        );
    }

    public final GsonRequest BuildStartRideRequest(
            String token,
            String ride,
            Response.Listener<DriverRide> listener,
            Response.ErrorListener errorListener) {
        // A PUT with an explicit null body. The reply is the started DriverRide.
        return new GsonRequest<>(
                Request.Method.PUT,
                mUrlHelper.getStartRideURL(ride),
                DriverRide.class,
                mHeaderHelper.getStandardHeader(token),
                null /* No Body */,
                listener,
                errorListener
        );
    }

    /**
     * The reply is parsed as a Ride, not a DriverRide, unlike the other driver status changes.
     */
    public final GsonRequest BuildDeclineRideRequest(
            String token,
            String ride,
            Response.Listener<Ride> listener,
            Response.ErrorListener errorListener) {
        return new GsonRequest<>(
                Request.Method.PUT,
                mUrlHelper.getDeclineRideURL(ride),
                Ride.class,
                mHeaderHelper.getStandardHeader(token),
                null /* No Body */,
                listener,
                errorListener
        );
    }

    public final GsonRequest BuildGetDriversNearbyRequest(
            String token,
            List<Float> coords,
            Response.Listener<List<DriverLocation>> listener,
            Response.ErrorListener errorListener) {
        // The coordinate list is turned into the GET URL. The reply is a collection of
        // DriverLocation.
        return new GsonRequest<>(
                Request.Method.GET,
                mUrlHelper.getDriversNearbyURL(coords),
                new TypeToken<Collection<DriverLocation>>() {
                }.getType(),
                mHeaderHelper.getStandardHeader(token),
                listener,
                errorListener
        );
    }

    public final GsonRequest BuildGetFleetVehiclesRequest(
            String token,
            Response.Listener<List<Vehicle>> listener,
            Response.ErrorListener errorListener) {
        // Passes a null driver username and page 0, so the first page of the unfiltered fleet URL
        // is requested.
        return BuildGetFleetVehiclesRequest(token, null, 0, listener, errorListener);
    }

    public final GsonRequest BuildGetFleetVehiclesRequest(
            String authToken,
            String driverusername,
            int pageNumber,
            Response.Listener<List<Vehicle>> listener,
            Response.ErrorListener errorListener) {
        // The username and page number shape the URL only. The reply is a collection of Vehicle.
        return new GsonRequest<>(
                Request.Method.GET,
                mUrlHelper.getFleetVehiclesURL(driverusername, pageNumber),
                new TypeToken<Collection<Vehicle>>() {
                }.getType(),
                mHeaderHelper.getStandardHeader(authToken),
                listener,
                errorListener
        );
    }

    public final GsonRequest BuildGetDriverVehiclesRequest(
            String authToken,
            Response.Listener<List<Vehicle>> listener,
            Response.ErrorListener errorListener) {
        // Same defaults as the fleet overload: a null username and page 0.
        return BuildGetDriverVehiclesRequest(authToken, null, 0, listener, errorListener);
    }

    public final GsonRequest BuildGetDriverVehiclesRequest(
            String authToken,
            String driverUsername,
            int pageNumber,
            Response.Listener<List<Vehicle>> listener,
            Response.ErrorListener errorListener) {
        // Mirrors the fleet vehicles request but uses the driver vehicles URL.
        return new GsonRequest<>(
                Request.Method.GET,
                mUrlHelper.getDriverVehiclesURL(driverUsername, pageNumber),
                new TypeToken<Collection<Vehicle>>() {
                }.getType(),
                mHeaderHelper.getStandardHeader(authToken),
                listener,
                errorListener
        );
    }

    public final GsonRequest BuildGetVehicleRequest(
            String authToken,
            String vehicle_id,
            Response.Listener<Vehicle> listener,
            Response.ErrorListener errorListener) {
        // A single vehicle fetched by the id in its URL.
        return new GsonRequest<>(
                Request.Method.GET,
                mUrlHelper.getVehicleURL(vehicle_id),
                Vehicle.class,
                mHeaderHelper.getStandardHeader(authToken),
                listener,
                errorListener
        );
    }

    public final GsonRequest BuildCreateVehicleRequest(
            String token,
            Vehicle vehicle,
            Response.Listener<Vehicle> listener,
            Response.ErrorListener errorListener) {

        // The whole Vehicle object becomes the POST body. The created Vehicle comes back.
        return new GsonRequest<>(
                Request.Method.POST,
                mUrlHelper.getCreateVehicleURL(),
                Vehicle.class,
                mHeaderHelper.getStandardHeader(token),
                mBodyHelper.getCreateVehicleBody(vehicle),
                listener,
                errorListener
        );
    }

    public final GsonRequest BuildDeleteVehicleRequest(
            String token,
            String vehicle,
            Response.Listener<Vehicle> listener,
            Response.ErrorListener errorListener) {

        // A DELETE with no body argument. The vehicle id is named in the URL.
        return new GsonRequest<>(
                Request.Method.DELETE,
                mUrlHelper.getDeleteVehicleURL(vehicle),
                Vehicle.class,
                mHeaderHelper.getStandardHeader(token),
                listener,
                errorListener
        );
    }

    /**
     * Unlike the user and signature uploads, this multipart request also carries an extra body
     * from getUpdateVehiclePhotoBody alongside the file.
     */
    public final CustomMultipartRequest BuildUpdateVehiclePhotoRequest(
            String token,
            String vehicle_id,
            String file_name,
            File file,
            Response.Listener listener,
            Response.ErrorListener errorListener) {

        return new CustomMultipartRequest(
                Request.Method.POST,
                mUrlHelper.getUpdateVehiclePhotoURL(vehicle_id),
                mHeaderHelper.getMultipartHeader(token, file_name),
                file,
                mBodyHelper.getUpdateVehiclePhotoBody(),
                listener,
                errorListener
        );
    }

    public final GsonRequest BuildCreateSurchargeRequest(
            String token,
            String companyId,
            Surcharge surchargeObj,
            Response.Listener<Surcharge> listener,
            Response.ErrorListener errorListener) {

        // Creation and listing both call getSurchargesURL with a null surcharge id, while update
        // and delete pass a real id. So a company id "c1" yields the collection URL here and the
        // item URL for surcharge "s9".
        return new GsonRequest<>(
                Request.Method.POST,
                mUrlHelper.getSurchargesURL(companyId, null),
                Surcharge.class,
                mHeaderHelper.getStandardHeader(token),
                mBodyHelper.getSurchargeBody(surchargeObj),
                listener,
                errorListener
        );
    }

    public final GsonRequest BuildDeleteSurchargeRequest(
            String token,
            String companyId,
            String surchargeId,
            Response.Listener<Surcharge> listener,
            Response.ErrorListener errorListener) {

        // The DELETE URL combines the company id with the surcharge id. Nothing goes in a body.
        return new GsonRequest<>(
                Request.Method.DELETE,
                mUrlHelper.getSurchargesURL(companyId, surchargeId),
                Surcharge.class,
                mHeaderHelper.getStandardHeader(token),
                listener,
                errorListener
        );
    }

    public final GsonRequest BuildUpdateSurchargeRequest(
            String token,
            String companyId,
            Surcharge surchargeObj,
            Response.Listener<Surcharge> listener,
            Response.ErrorListener errorListener) {

        // surchargeObj.getId() is read to build the URL, so a null surcharge throws here. The same
        // object also supplies the PUT body.
        return new GsonRequest<>(
                Request.Method.PUT,
                mUrlHelper.getSurchargesURL(companyId, surchargeObj.getId()),
                Surcharge.class,
                mHeaderHelper.getStandardHeader(token),
                mBodyHelper.getSurchargeBody(surchargeObj),
                listener,
                errorListener
        );
    }

    public final GsonRequest BuildGetSurchargesRequest(
            String token,
            String companyId,
            Response.Listener<List<Surcharge>> listener,
            Response.ErrorListener errorListener) {

        // Same collection URL as create, but a GET parsed as a collection of Surcharge.
        return new GsonRequest<>(
                Request.Method.GET,
                mUrlHelper.getSurchargesURL(companyId, null),
                new TypeToken<Collection<Surcharge>>(){}.getType(),
                mHeaderHelper.getStandardHeader(token),
                listener,
                errorListener
        );
    }

    public final GsonRequest BuildGetCompaniesRequest(
            String token,
            Response.Listener<List<Company>> listener,
            Response.ErrorListener errorListener) {
        // A GET parsed as a collection of Company.
        return new GsonRequest<>(
                Request.Method.GET,
                mUrlHelper.getCompaniesURL(),
                new TypeToken<Collection<Company>>(){}.getType(),
                mHeaderHelper.getStandardHeader(token),
                listener,
                errorListener
        );
    }

    /**
     * This overload is a PUT without a company id. The one below is a POST with a company id, so the
     * two differ in both method and URL.
     */
    public final GsonRequest BuildChargeRideRequest(
            String token,
            String ride_id,
            int payment_method,
            boolean send_email_receipt,
            Response.Listener<DriverEndedRide> listener,
            Response.ErrorListener errorListener) {

        // The payment method int and the email flag go into the body. The reply is parsed as a
        // DriverEndedRide.
        return new GsonRequest<>(
                Request.Method.PUT,
                mUrlHelper.getChargeRideURL(ride_id),
                DriverEndedRide.class,
                mHeaderHelper.getStandardHeader(token),
                mBodyHelper.getChargeRideBody(payment_method, send_email_receipt),
                listener,
                errorListener
        );
    }

    /**
     * The POST variant includes company_id in the URL and uses the same body.
     */
    public final GsonRequest BuildChargeRideRequest(
            String token,
            String company_id,
            String ride_id,
            int payment_method,
            boolean send_email_receipt,
            Response.Listener<DriverEndedRide> listener,
            Response.ErrorListener errorListener) {

        // The reply type matches the PUT overload, so callers get a DriverEndedRide either way.
        return new GsonRequest<>(
                Request.Method.POST,
                mUrlHelper.getChargeRideURL(company_id, ride_id),
                DriverEndedRide.class,
                mHeaderHelper.getStandardHeader(token),
                mBodyHelper.getChargeRideBody(payment_method, send_email_receipt),
                listener,
                errorListener
        );
    }

    /**
     * The pickup coordinates and the isAvailable flag are both folded into the GET URL. The reply
     * is a collection of ServiceLevel.
     */
    public final GsonRequest BuildGetServiceLevelsRequest(
            String token,
            double[] pickup,
            boolean isAvailable,
            Response.Listener<List<ServiceLevel>> listener,
            Response.ErrorListener errorListener) {

        return new GsonRequest<>(
                Request.Method.GET,
                mUrlHelper.getServiceLevelsURL(pickup,isAvailable),
                new TypeToken<Collection<ServiceLevel>>(){}.getType(),
                mHeaderHelper.getStandardHeader(token),
                listener,
                errorListener
        );
    }

    public final GsonRequest BuildGetAppConfigRequest(
            Response.Listener<List<AppConfig>> listener,
            Response.ErrorListener errorListener) {

        // The only builder that takes no token parameter at all. It always builds a header with a
        // null token, so it can run before login.
        return new GsonRequest<>(
                Request.Method.GET,
                mUrlHelper.getAppConfigURL(),
                new TypeToken<Collection<AppConfig>>(){}.getType(),
                mHeaderHelper.getStandardHeader(null),
                listener,
                errorListener
        );
    }

    public final GsonRequest BuildGetCorporateAccountsRequest(
            String token,
            Response.Listener<List<CorporateAccount>> listener,
            Response.ErrorListener errorListener) {

        // A GET parsed as a collection of CorporateAccount. It pairs with
        // BuildJoinCorporateAccountRequest, which takes one of these ids.
        return new GsonRequest<>(
                Request.Method.GET,
                mUrlHelper.getCorporateAccountsURL(),
                new TypeToken<Collection<CorporateAccount>>(){}.getType(),
                mHeaderHelper.getStandardHeader(token),
                listener,
                errorListener
        );
    }

    public final GsonRequest BuildGetAirlinesRequest(
            String token,
            Response.Listener<List<Airline>> listener,
            Response.ErrorListener errorListener) {

        // A GET parsed as a collection of Airline through a TypeToken, like the other list
        // endpoints.
        return new GsonRequest<>(
                Request.Method.GET,
                mUrlHelper.getAirlinesURL(),
                new TypeToken<Collection<Airline>>(){}.getType(),
                mHeaderHelper.getStandardHeader(token),
                listener,
                errorListener
        );
    }

}

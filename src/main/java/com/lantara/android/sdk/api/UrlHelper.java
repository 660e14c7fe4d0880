/*
 * Builds the full URL strings for the server endpoints this SDK calls. The constructor fixes one
 * immutable base Uri: the host comes from the lantara.api.url system property, or else from the
 * dev or prod host chosen by isDev, followed by a version segment. Every getter starts a fresh
 * Uri.Builder from that base with buildUpon, appends path segments and optional query parameters,
 * and returns the built string. Getters never change BASE_URL, so they can be called in any order
 * and any number of times on one instance. Ids and search text go through Uri.Builder, which
 * percent-encodes them, so each one stays inside its own segment or parameter.
 */
package com.lantara.android.sdk.api;

import android.net.Uri;
import android.text.TextUtils;

import com.lantara.android.sdk.model.data.PagingParams;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class UrlHelper {

    /**
     * Inserted into PATH_BASE_API_VERSION by the constructor, so every URL carries the segment
     * "v1.1" right after the host.
     */
    public static final String API_VERSION = "1.1";

    /**
     * Format pattern whose %s is replaced by API_VERSION, giving "v1.1".
     */
    public static final String PATH_BASE_API_VERSION = "v%s";

    /**
     * Default host when the constructor gets isDev true and the lantara.api.url property is unset.
     */
    public static final String URL_BASE_DEV = "https://api.dev.rides.example";

    /**
     * Default host when isDev is false and the lantara.api.url property is unset.
     */
    public static final String URL_BASE_PROD = "https://api.rides.example";

    /**
     * Each PATH_ constant is passed whole to appendPath as a single segment, so the order in which
     * a getter appends them is the order they appear in the URL.
     */
    public static final String PATH_ADD = "add";

    public static final String PATH_AIRLINES = "airlines";

    public static final String PATH_ALL = "all";

    public static final String PATH_APP_CONFIGURATION = "app-configuration";

    public static final String PATH_ARRIVED = "arrived";

    public static final String PATH_BILLING = "billing";

    public static final String PATH_CANCEL = "cancel";

    public static final String PATH_CAR = "car";

    public static final String PATH_CARD = "card";

    public static final String PATH_CARDS = "cards";

    public static final String PATH_CARS = "cars";

    public static final String PATH_CHANGE = "change";

    public static final String PATH_CHARGE = "charge";

    public static final String PATH_COMPANY = "company";

    public static final String PATH_COMPLETE = "complete";

    public static final String PATH_CORPORATE = "corporate";

    public static final String PATH_CREATE = "create";

    public static final String PATH_CURRENT = "current";

    public static final String PATH_DECLINE = "decline";

    public static final String PATH_DEFAULT = "default";

    public static final String PATH_DETAILS = "details";

    public static final String PATH_DRIVER = "driver";

    public static final String PATH_DRIVERS = "drivers";

    public static final String PATH_END = "end";

    public static final String PATH_ENROUTE = "enroute";

    public static final String PATH_FAILED = "failed";

    public static final String PATH_FEEDBACK = "feedback";

    public static final String PATH_FLIGHTS = "flights";

    public static final String PATH_FLIGHTSTATS = "flight-stats";

    public static final String PATH_FORGOT = "forgot";

    public static final String PATH_FULFILL = "fulfill";

    public static final String PATH_GROUPS = "groups";

    public static final String PATH_HISTORY = "history";

    public static final String PATH_LOCATION = "location";

    public static final String PATH_LOGIN = "login";

    public static final String PATH_LOGOUT = "logout";

    public static final String PATH_MESSAGES = "messages";

    public static final String PATH_NEARBY = "nearby";

    public static final String PATH_PASSWORD = "password";

    public static final String PATH_PHOTO = "photo";

    public static final String PATH_PHOTOS = "photos";

    public static final String PATH_PROFILE = "profile";

    public static final String PATH_QUOTE = "quote";

    public static final String PATH_RATEDRIVER = "rateDriver";

    public static final String PATH_RATERIDER = "rateRider";

    public static final String PATH_RATINGS = "ratings";

    public static final String PATH_RECEIPT = "receipt";

    public static final String PATH_RECONCILE = "reconcile";

    public static final String PATH_REPORT = "report";

    public static final String PATH_RIDE = "ride";

    public static final String PATH_RIDER = "rider";

    public static final String PATH_RIDES = "rides";

    public static final String PATH_SEND = "send";

    public static final String PATH_SIGNUP = "signup";

    public static final String PATH_START = "start";

    public static final String PATH_STOP = "stop";

    public static final String PATH_SURCHARGES = "surcharges";

    public static final String PATH_TIP = "tip";

    public static final String PATH_UPDATE = "update";

    public static final String PATH_USER = "user";

    public static final String PATH_VEHICLES = "vehicles";

    public static final String PATH_SESSION = "session";

    public static final String PATH_SERVICES = "services";

    public static final String PATH_FOR_LOCATION = "for_location";

    public static final String PATH_QUEUE = "queue";

    public static final String PATH_METADATA = "metadata";

    public static final String PATH_RESET = "reset";

    public static final String PATH_FOR_EMAIL = "for_email";

    public static final String PATH_JOIN = "join";

    public static final String PATH_REFRESH = "refresh";

    public static final String PATH_PRIMARY = "primary";

    public static final String PATH_SIGNATURE = "signature";

    public static final String PATH_SERVICE_LEVELS = "service_levels";


    /**
     * Each PARAM_ constant is a query key for appendQueryParameter, which percent-encodes both key
     * and value.
     */
    public static final String PARAM_SEARCHQUERY = "searchQuery";

    public static final String PARAM_STARTID = "startId";

    public static final String PARAM_STARTTIME = "startTime";

    public static final String PARAM_PERPAGE = "perPage";

    public static final String PARAM_TYPE = "type";

    public static final String PARAM_SKIPNUM = "skipNum";

    /**
     * Appended twice with the same key, once per coordinate, to send a two-element array.
     * appendQueryParameter encodes the brackets, so the key reaches the URL as startLoc%5B%5D.
     */
    public static final String PARAM_STARTLOC_ARRAY = "startLoc[]";

    public static final String PARAM_DESTLOC_ARRAY = "destLoc[]";

    public static final String CHAR_SLASH = "/";

    public static final String CHAR_QUESTION = "?";

    public static final String CHAR_AND = "&";

    /**
     * Scheme, host, any path from the base string, and the version segment. Getters only read it
     * through buildUpon, which returns a new builder, so appends in one call never show up in the
     * next.
     */
    private final Uri BASE_URL;

    /**
     * isDev only picks the default host. A set lantara.api.url system property overrides it in
     * both modes.
     */
    public UrlHelper(boolean isDev) {
        // System.getProperty returns the second argument only when the property is absent. For
        // example, with no property and isDev true, urlBase is the dev host.
        String urlBase = System.getProperty("lantara.api.url", isDev ? URL_BASE_DEV : URL_BASE_PROD);
        // String.format("v%s", "1.1") yields "v1.1".
        String versionStr = String.format(PATH_BASE_API_VERSION, API_VERSION);
        // Uri.parse keeps any path already in urlBase, and the version is appended after it. A
        // property value ending in /api gives a base ending in /api/v1.1.
        BASE_URL = Uri.parse(urlBase).buildUpon()
                .appendPath(versionStr)
                .build();
    }


    /**
     * Result is <base>/app-configuration, with no parameters.
     */
    public String getAppConfigURL() {
        return BASE_URL.buildUpon()
                .appendPath(PATH_APP_CONFIGURATION)
                .build()
                .toString();
    }

    /**
     * Follows the driver ride-action shape driver/rides/{rideID}/{action}. For example, ride id 42
     * gives <base>/driver/rides/42/arrived. Start, end, decline, fulfill, charge, update, tip,
     * enroute and rateRider use the same shape with their own last segment.
     */
    public final String getSetDriverArrivedURL(String rideID) {
        return BASE_URL.buildUpon()
                .appendPath(PATH_DRIVER)
                .appendPath(PATH_RIDES)
                .appendPath(rideID)
                .appendPath(PATH_ARRIVED)
                .build()
                .toString();
    }

    /**
     * The rider-side cancel uses the singular ride/{rideID}/cancel. The driver-side cancel below
     * sits under driver/rides.
     */
    public final String getRiderCancelRideURL(String rideID) {
        return BASE_URL.buildUpon()
                .appendPath(PATH_RIDE)
                .appendPath(rideID)
                .appendPath(PATH_CANCEL)
                .build()
                .toString();
    }

    /**
     * Same ride id as the rider cancel, but under driver/rides, giving
     * driver/rides/{rideID}/cancel.
     */
    public final String getDriverCancelRideURL(String rideID) {
        return BASE_URL.buildUpon()
                .appendPath(PATH_DRIVER)
                .appendPath(PATH_RIDES)
                .appendPath(rideID)
                .appendPath(PATH_CANCEL)
                .build()
                .toString();
    }

    /**
     * With a null userID the result is billing/user/cards. With "u1" it is billing/user/u1/cards.
     * Only null skips the segment; an empty string is not checked here.
     */
    public final String getCardsURL(String userID) {
        Uri.Builder baseUrlBuilder = BASE_URL.buildUpon()
                .appendPath(PATH_BILLING)
                .appendPath(PATH_USER);
        // Add user id to path, if one was provided
        if (userID != null) {
            baseUrlBuilder.appendPath(userID);
        }
        return baseUrlBuilder
                .appendPath(PATH_CARDS)
                .build()
                .toString();
    }

    /**
     * user/password/change. The temporary-password variant below ends in reset instead.
     */
    public final String getChangePasswordURL() {
        return BASE_URL.buildUpon()
                .appendPath(PATH_USER)
                .appendPath(PATH_PASSWORD)
                .appendPath(PATH_CHANGE)
                .build()
                .toString();
    }

    /**
     * user/password/reset, the same prefix as getChangePasswordURL with a different last segment.
     */
    public final String getChangeTemporaryPasswordURL() {
        return BASE_URL.buildUpon()
                .appendPath(PATH_USER)
                .appendPath(PATH_PASSWORD)
                .appendPath(PATH_RESET)
                .build()
                .toString();
    }

    /**
     * Single-argument overload: driver/rides/{rideId}/charge.
     */
    public String getChargeRideURL(String rideId) {
        return BASE_URL.buildUpon()
                .appendPath(PATH_DRIVER)
                .appendPath(PATH_RIDES)
                .appendPath(rideId)
                .appendPath(PATH_CHARGE)
                .build()
                .toString();
    }

    /**
     * Company overload: the ride sits under groups/{companyId}, so companyId "c1" and rideId "r1"
     * give groups/c1/rides/r1/charge.
     */
    public String getChargeRideURL(String companyId, String rideId) {
        return BASE_URL.buildUpon()
                .appendPath(PATH_GROUPS)
                .appendPath(companyId)
                .appendPath(PATH_RIDES)
                .appendPath(rideId)
                .appendPath(PATH_CHARGE)
                .build()
                .toString();
    }

    /**
     * driver/groups, with no id segment.
     */
    public final String getCompaniesURL() {
        return BASE_URL.buildUpon()
                .appendPath(PATH_DRIVER)
                .appendPath(PATH_GROUPS)
                .build()
                .toString();
    }

    /**
     * corporate/for_email. Any email value has to travel outside the URL, because none is appended
     * here.
     */
    public String getCorporateAccountsURL() {
        return BASE_URL.buildUpon()
                .appendPath(PATH_CORPORATE)
                .appendPath(PATH_FOR_EMAIL)
                .build()
                .toString();
    }

    /**
     * Builds exactly the same string as getCardsURL for the same userID, including the null case,
     * so the URL alone does not tell the two apart.
     */
    public final String getCreateCardURL(String userID) {
        Uri.Builder baseUrlBuilder = BASE_URL.buildUpon()
                .appendPath(PATH_BILLING)
                .appendPath(PATH_USER);
        // Add user id to path, if one was provided
        if (userID != null) {
            baseUrlBuilder
                    .appendPath(userID);
        }
        return baseUrlBuilder
                .appendPath(PATH_CARDS)
                .build()
                .toString();
    }

    public final String getCreateRideURL() {
        return BASE_URL.buildUpon()
                .appendPath(PATH_RIDE)
                .appendPath(PATH_CREATE)
                .build()
                .toString();
    }

    /**
     * session/refresh. getUpdateSessionURL below uses the bare session segment.
     */
    public String getCreateSessionURL() {
        return BASE_URL.buildUpon()
                .appendPath(PATH_SESSION)
                .appendPath(PATH_REFRESH)
                .build()
                .toString();
    }

    /**
     * Just <base>/session.
     */
    public String getUpdateSessionURL() {
        return BASE_URL.buildUpon()
                .appendPath(PATH_SESSION)
                .build()
                .toString();
    }

    /**
     * driver/vehicles with no query. This is the same path getDriverVehiclesURL returns when it
     * adds no parameters.
     */
    public final String getCreateVehicleURL() {
        return BASE_URL.buildUpon()
                .appendPath(PATH_DRIVER)
                .appendPath(PATH_VEHICLES)
                .build()
                .toString();
    }

    /**
     * driver/rides/{rideID}/decline.
     */
    public final String getDeclineRideURL(String rideID) {
        return BASE_URL.buildUpon()
                .appendPath(PATH_DRIVER)
                .appendPath(PATH_RIDES)
                .appendPath(rideID)
                .appendPath(PATH_DECLINE)
                .build()
                .toString();
    }

    /**
     * userID is optional as in getCardsURL, but cardID is always appended. For example, (null,
     * "k9") gives billing/user/cards/k9.
     */
    public final String getDeleteCardURL(String userID, String cardID) {
        Uri.Builder baseUrlBuilder = BASE_URL.buildUpon()
                .appendPath(PATH_BILLING)
                .appendPath(PATH_USER);
        // Append userID
        if (userID != null) {
            baseUrlBuilder
                    .appendPath(userID);
        }
        return baseUrlBuilder
                .appendPath(PATH_CARDS)
                .appendPath(cardID)
                .build()
                .toString();
    }

    /**
     * driver/vehicles/{vehicleID}, one level below getCreateVehicleURL.
     */
    public final String getDeleteVehicleURL(String vehicleID) {
        return BASE_URL.buildUpon()
                .appendPath(PATH_DRIVER)
                .appendPath(PATH_VEHICLES)
                .appendPath(vehicleID)
                .build()
                .toString();
    }

    /**
     * Reads exactly entries 0 and 1 of the list, in list order, and ignores any further entries. A
     * list with fewer than two entries throws IndexOutOfBoundsException. For example, [1.5, 2.5]
     * gives drivers/nearby?startLoc%5B%5D=1.5&startLoc%5B%5D=2.5.
     */
    public final String getDriversNearbyURL(List<Float> location) {
        return BASE_URL.buildUpon()
                .appendPath(PATH_DRIVERS)
                .appendPath(PATH_NEARBY)
                .appendQueryParameter(PARAM_STARTLOC_ARRAY, String.valueOf(location.get(0)))
                .appendQueryParameter(PARAM_STARTLOC_ARRAY, String.valueOf(location.get(1)))
                .build()
                .toString();
    }

    /**
     * driver/current.
     */
    public final String getDriveSessionURL() {
        return BASE_URL.buildUpon()
                .appendPath(PATH_DRIVER)
                .appendPath(PATH_CURRENT)
                .build()
                .toString();
    }

    /**
     * <base>/login.
     */
    public final String getEmailLoginURL() {
        return BASE_URL.buildUpon()
                .appendPath(PATH_LOGIN)
                .build()
                .toString();
    }

    /**
     * <base>/signup.
     */
    public final String getEmailSignupURL() {
        return BASE_URL.buildUpon()
                .appendPath(PATH_SIGNUP)
                .build()
                .toString();
    }

    /**
     * driver/rides/{rideID}/end.
     */
    public final String getEndRideURL(String rideID) {
        return BASE_URL.buildUpon()
                .appendPath(PATH_DRIVER)
                .appendPath(PATH_RIDES)
                .appendPath(rideID)
                .appendPath(PATH_END)
                .build()
                .toString();
    }

    /**
     * billing/user[/{userID}]/rides/failed. getReconcileFailedRidesURL extends this same path with
     * one more segment.
     */
    public final String getFailedRidesURL(String userID) {
        Uri.Builder baseUrlBuilder = BASE_URL.buildUpon()
                .appendPath(PATH_BILLING)
                .appendPath(PATH_USER);
        // Add user id to path, if one was provided
        if (userID != null) {
            baseUrlBuilder.appendPath(userID);
        }
        return baseUrlBuilder
                .appendPath(PATH_RIDES)
                .appendPath(PATH_FAILED)
                .build()
                .toString();
    }

    /**
     * flight-stats/airlines. getFlightsURL shares the flight-stats prefix.
     */
    public final String getAirlinesURL() {
        return BASE_URL.buildUpon()
                .appendPath(PATH_FLIGHTSTATS)
                .appendPath(PATH_AIRLINES)
                .build()
                .toString();
    }

    /**
     * Uses the plural drivers/{driverId}/rides, unlike the driver/rides action URLs. Query
     * parameters are added in the order type, perPage, startId, startTime, each only when it has a
     * value. For example, type "T" with perPage 20 and startId "r9" gives
     * drivers/d1/rides?type=T&perPage=20&startId=r9.
     */
    public String getDriverRides(String driverId, String rideType, PagingParams paging) {
        Uri.Builder baseUrlBuilder = BASE_URL.buildUpon()
                .appendPath(PATH_DRIVERS)
                .appendPath(driverId)
                .appendPath(PATH_RIDES);
        // TextUtils.isEmpty is true for both null and "", so either one leaves out the type
        // parameter.
        if (!TextUtils.isEmpty(rideType)) {
            baseUrlBuilder.appendQueryParameter(PARAM_TYPE, rideType);
        }
        // A null paging object skips every paging parameter and leaves only the optional type.
        if (paging != null) {
            // Zero or negative page sizes are left out rather than sent.
            if (paging.getPerPage() > 0) {
                baseUrlBuilder.appendQueryParameter(PARAM_PERPAGE, String.valueOf(paging.getPerPage()));
            }
            if (!TextUtils.isEmpty(paging.getStartId())) {
                baseUrlBuilder.appendQueryParameter(PARAM_STARTID, paging.getStartId());
            }
            if (paging.getStartTime() != null) {
                // SimpleDateFormat is not thread-safe, so a new instance is built per call rather
                // than shared. The time is formatted in UTC with ASCII digits, as the literal 'Z'
                // says. For example, 14:30 UTC on 3 March prints as 2024-03-03T14:30Z, with
                // seconds dropped.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.ENGLISH);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                // appendQueryParameter encodes the colon, so a time of 14:30 appears in the URL as
                // 14%3A30.
                baseUrlBuilder.appendQueryParameter(PARAM_STARTTIME, sdf.format(paging.getStartTime()));
            }
        }
        // With no type and null paging, this returns the bare drivers/{driverId}/rides path.
        return baseUrlBuilder
                .build()
                .toString();
    }

    /**
     * flight-stats/flights.
     */
    public final String getFlightsURL() {
        return BASE_URL.buildUpon()
                .appendPath(PATH_FLIGHTSTATS)
                .appendPath(PATH_FLIGHTS)
                .build()
                .toString();
    }

    /**
     * user/password/forgot, the third sibling under user/password.
     */
    public final String getForgotPasswordURL() {
        return BASE_URL.buildUpon()
                .appendPath(PATH_USER)
                .appendPath(PATH_PASSWORD)
                .appendPath(PATH_FORGOT)
                .build()
                .toString();
    }

    /**
     * driver/rides/{rideID}/fulfill.
     */
    public final String getFulfillRideURL(String rideID) {
        return BASE_URL.buildUpon()
                .appendPath(PATH_DRIVER)
                .appendPath(PATH_RIDES)
                .appendPath(rideID)
                .appendPath(PATH_FULFILL)
                .build()
                .toString();
    }

    /**
     * driver/stop. It has no ride id, unlike getEndRideURL.
     */
    public final String getGoOfflineURL() {
        return BASE_URL.buildUpon()
                .appendPath(PATH_DRIVER)
                .appendPath(PATH_STOP)
                .build()
                .toString();
    }

    /**
     * driver/start. This is not the same as getStartRideURL, which is driver/rides/{rideID}/start.
     */
    public final String getGoOnlineURL() {
        return BASE_URL.buildUpon()
                .appendPath(PATH_DRIVER)
                .appendPath(PATH_START)
                .build()
                .toString();
    }

    /**
     * corporate/join, a sibling of corporate/for_email.
     */
    public String getJoinCorporateAccountURL() {
        return BASE_URL.buildUpon()
                .appendPath(PATH_CORPORATE)
                .appendPath(PATH_JOIN)
                .build()
                .toString();
    }

    /**
     * <base>/logout.
     */
    public final String getLogoutURL() {
        return BASE_URL.buildUpon()
                .appendPath(PATH_LOGOUT)
                .build()
                .toString();
    }

    /**
     * The user id is a segment between the ride id and messages, so "r1" and "u1" give
     * ride/r1/u1/messages/send. The literal "send" matches PATH_SEND.
     */
    public final String getMessageDriverURL(String rideID, String userID) {
        return BASE_URL.buildUpon()
                .appendPath(PATH_RIDE)
                .appendPath(rideID)
                .appendPath(userID)
                .appendPath(PATH_MESSAGES)
                .appendPath("send")
                .build()
                .toString();
    }

    /**
     * Driver path driver/rides/{rideID}/messages/send, with no user id segment.
     */
    public final String getMessageRiderURL(String rideID) {
        return BASE_URL.buildUpon()
                .appendPath(PATH_DRIVER)
                .appendPath(PATH_RIDES)
                .appendPath(rideID)
                .appendPath(PATH_MESSAGES)
                .appendPath("send")
                .build()
                .toString();
    }

    /**
     * Same driver path as getMessageRiderURL without the trailing send:
     * driver/rides/{rideID}/messages.
     */
    public final String getMessagesDriverURL(String rideID) {
        return BASE_URL.buildUpon()
                .appendPath(PATH_DRIVER)
                .appendPath(PATH_RIDES)
                .appendPath(rideID)
                .appendPath(PATH_MESSAGES)
                .build()
                .toString();
    }

    /**
     * Rider path ride/{rideID}/{userID}/messages, matching getMessageDriverURL without send.
     */
    public final String getMessagesRiderURL(String rideID, String userID) {
        return BASE_URL.buildUpon()
                .appendPath(PATH_RIDE)
                .appendPath(rideID)
                .appendPath(userID)
                .appendPath(PATH_MESSAGES)
                .build()
                .toString();
    }

    /**
     * ride/quote.
     */
    public final String getQuoteURL() {
        return BASE_URL.buildUpon()
                .appendPath(PATH_RIDE)
                .appendPath(PATH_QUOTE)
                .build()
                .toString();
    }

    /**
     * ride/{rideID}/rateDriver. appendPath keeps the mixed case of the segment as it is.
     */
    public final String getRateDriverURL(String rideID) {
        return BASE_URL.buildUpon()
                .appendPath(PATH_RIDE)
                .appendPath(rideID)
                .appendPath(PATH_RATEDRIVER)
                .build()
                .toString();
    }

    /**
     * driver/rides/{rideID}/rateRider.
     */
    public final String getRateRiderURL(String rideID) {
        return BASE_URL.buildUpon()
                .appendPath(PATH_DRIVER)
                .appendPath(PATH_RIDES)
                .appendPath(rideID)
                .appendPath(PATH_RATERIDER)
                .build()
                .toString();
    }

    /**
     * user/{userID}/ratings/rider. userID is always appended, with no null check.
     */
    public final String getRatingsRiderURL(String userID) {
        return BASE_URL.buildUpon()
                .appendPath(PATH_USER)
                .appendPath(userID)
                .appendPath(PATH_RATINGS)
                .appendPath(PATH_RIDER)
                .build()
                .toString();
    }

    /**
     * The user id is passed to appendPath, which percent-encodes it, so characters such as '@' or
     * '/' stay inside one segment.
     */
    public final String getRatingsDriverURL(String userID) {
        // Differs from getRatingsRiderURL only in its last segment, driver instead of rider.
        return BASE_URL.buildUpon()
                .appendPath(PATH_USER)
                .appendPath(userID)
                .appendPath(PATH_RATINGS)
                .appendPath(PATH_DRIVER)
                .build()
                .toString();
    }

    /**
     * billing/user[/{userID}]/rides/failed/reconcile. The userID handling is the same null-only
     * check as getFailedRidesURL.
     */
    public final String getReconcileFailedRidesURL(String userID) {
        Uri.Builder baseUrlBuilder = BASE_URL.buildUpon()
                .appendPath(PATH_BILLING)
                .appendPath(PATH_USER);
        // Add user id to path, if one was provided
        if (userID != null) {
            baseUrlBuilder
                    .appendPath(userID);
        }
        return baseUrlBuilder
                .appendPath(PATH_RIDES)
                .appendPath(PATH_FAILED)
                .appendPath(PATH_RECONCILE)
                .build()
                .toString();
    }

    /**
     * ride/{rideID}/report.
     */
    public final String getReportDriverURL(String rideID) {
        return BASE_URL.buildUpon()
                .appendPath(PATH_RIDE)
                .appendPath(rideID)
                .appendPath(PATH_REPORT)
                .build()
                .toString();
    }

    /**
     * billing/rides/{rideID}/receipt. The literal "rides" equals PATH_RIDES, so this returns the
     * same string as getRideReceiptURL for the same id.
     */
    public final String getResendRideReceiptURL(String rideID) {
        return BASE_URL.buildUpon()
                .appendPath(PATH_BILLING)
                .appendPath("rides")
                .appendPath(rideID)
                .appendPath(PATH_RECEIPT)
                .build()
                .toString();
    }

    /**
     * driver/rides/{rideId}/details.
     */
    public String getDriverRideURL(String rideId) {
        return BASE_URL.buildUpon()
                .appendPath(PATH_DRIVER)
                .appendPath("rides")
                .appendPath(rideId)
                .appendPath(PATH_DETAILS)
                .build()
                .toString();
    }

    /**
     * ride/{rideID}, the bare singular-ride resource.
     */
    public final String getRideURL(String rideID) {
        return BASE_URL.buildUpon()
                .appendPath(PATH_RIDE)
                .appendPath(rideID)
                .build()
                .toString();
    }

    /**
     * skipNum is always sent, even when it is 0 or negative, unlike the vehicle lists, which drop
     * it when it is not positive. For example, 20 gives driver/user/rides/history?skipNum=20.
     */
    public final String getRideHistoryDriverURL(int skipNum) {
        return BASE_URL.buildUpon()
                .appendPath(PATH_DRIVER)
                .appendPath(PATH_USER)
                .appendPath(PATH_RIDES)
                .appendPath(PATH_HISTORY)
                .appendQueryParameter(PARAM_SKIPNUM, String.valueOf(skipNum))
                .build()
                .toString();
    }

    /**
     * The literals match PATH_BILLING, PATH_USER, PATH_RIDES and PATH_COMPLETE, giving
     * billing/user/rides/complete?skipNum=N. There is no user id segment here, and skipNum is
     * always sent.
     */
    public final String getRideHistoryRiderURL(int skipNum) {
        return BASE_URL.buildUpon()
                .appendPath("billing")
                .appendPath("user")
                .appendPath("rides")
                .appendPath("complete")
                .appendQueryParameter(PARAM_SKIPNUM, String.valueOf(skipNum))
                .build()
                .toString();
    }

    /**
     * ride/all.
     */
    public final String getRidesURL() {
        return BASE_URL.buildUpon()
                .appendPath(PATH_RIDE)
                .appendPath(PATH_ALL)
                .build()
                .toString();
    }

    /**
     * Built from literals that equal the PATH_ constants. The result is identical to
     * getResendRideReceiptURL.
     */
    public final String getRideReceiptURL(String rideID) {
        return BASE_URL.buildUpon()
                .appendPath("billing")
                .appendPath("rides")
                .appendPath(rideID)
                .appendPath("receipt")
                .build()
                .toString();
    }

    /**
     * user/feedback.
     */
    public final String getSendFeedbackURL() {
        return BASE_URL.buildUpon()
                .appendPath(PATH_USER)
                .appendPath(PATH_FEEDBACK)
                .build()
                .toString();
    }

    /**
     * Reads location[0] and location[1] in that order. An array shorter than two throws
     * ArrayIndexOutOfBoundsException. Both endpoints take the same two startLoc[] parameters.
     */
    public final String getServiceLevelsURL(double[] location, boolean forLocation) {
        Uri.Builder baseUrlBuilder = BASE_URL.buildUpon();
        // Location-based services and service levels use different endpoints
        if (forLocation) {
            // forLocation true gives services/for_location?startLoc%5B%5D=..&startLoc%5B%5D=..
            baseUrlBuilder
                    .appendPath(PATH_SERVICES)
                    .appendPath(PATH_FOR_LOCATION);
        } else {
            // forLocation false gives service_levels with the same query parameters.
            baseUrlBuilder
                    .appendPath(PATH_SERVICE_LEVELS);
        }
        // String.valueOf(double) writes 1.5 as "1.5", so the coordinates appear in plain decimal
        // text.
        return baseUrlBuilder
                .appendQueryParameter(PARAM_STARTLOC_ARRAY, String.valueOf(location[0]))
                .appendQueryParameter(PARAM_STARTLOC_ARRAY, String.valueOf(location[1]))
                .build()
                .toString();
    }

    /**
     * user/groups/default.
     */
    public final String getSetDefaultCompanyURL() {
        return BASE_URL.buildUpon()
                .appendPath(PATH_USER)
                .appendPath(PATH_GROUPS)
                .appendPath(PATH_DEFAULT)
                .build()
                .toString();
    }

    /**
     * Extends the delete-card path with primary: (null, "k9") gives billing/user/cards/k9/primary,
     * and ("u1", "k9") gives billing/user/u1/cards/k9/primary.
     */
    public final String getSetPrimaryCardURL(String userID, String cardID) {
        Uri.Builder baseUrlBuilder = BASE_URL.buildUpon()
                .appendPath(PATH_BILLING)
                .appendPath(PATH_USER);
        // Add user id to path, if one was provided
        if (userID != null) {
            baseUrlBuilder
                    .appendPath(userID);
        }
        return baseUrlBuilder
                .appendPath(PATH_CARDS)
                .appendPath(cardID)
                .appendPath(PATH_PRIMARY)
                .build()
                .toString();
    }

    /**
     * driver/rides/{rideId}/enroute.
     */
    public String getSetRideEnRouteURL(String rideId) {
        return BASE_URL.buildUpon()
                .appendPath(PATH_DRIVER)
                .appendPath(PATH_RIDES)
                .appendPath(rideId)
                .appendPath(PATH_ENROUTE)
                .build()
                .toString();
    }

    /**
     * driver/rides/{rideID}/start.
     */
    public final String getStartRideURL(String rideID) {
        return BASE_URL.buildUpon()
                .appendPath(PATH_DRIVER)
                .appendPath(PATH_RIDES)
                .appendPath(rideID)
                .appendPath(PATH_START)
                .build()
                .toString();
    }

    /**
     * Uses the plural rides at the root, with no driver or ride prefix. A null or empty
     * surchargeID yields the collection rides/{rideID}/surcharges. Any other value adds one more
     * segment for a single surcharge.
     */
    public final String getSurchargesURL(String rideID, String surchargeID) {
        Uri.Builder baseUrlBuilder = BASE_URL.buildUpon()
                .appendPath(PATH_RIDES)
                .appendPath(rideID)
                .appendPath(PATH_SURCHARGES);
        if (!TextUtils.isEmpty(surchargeID)) {
            baseUrlBuilder
                    .appendPath(surchargeID);
        }
        return baseUrlBuilder
                .build()
                .toString();
    }

    /**
     * Driver side: driver/rides/{rideID}/tip.
     */
    public final String getDriverTipRideURL(String rideID) {
        return BASE_URL.buildUpon()
                .appendPath(PATH_DRIVER)
                .appendPath(PATH_RIDES)
                .appendPath(rideID)
                .appendPath(PATH_TIP)
                .build()
                .toString();
    }

    /**
     * Rider side: ride/{rideID}/tip/add, one segment deeper than the driver tip URL.
     */
    public final String getTipRideURL(String rideID) {
        return BASE_URL.buildUpon()
                .appendPath(PATH_RIDE)
                .appendPath(rideID)
                .appendPath(PATH_TIP)
                .appendPath(PATH_ADD)
                .build()
                .toString();
    }

    /**
     * Has no userID segment at all, so it always equals getDeleteCardURL(null, cardID):
     * billing/user/cards/{cardID}.
     */
    public final String getUpdateCardURL(String cardID) {
        return BASE_URL.buildUpon()
                .appendPath(PATH_BILLING)
                .appendPath(PATH_USER)
                .appendPath(PATH_CARDS)
                .appendPath(cardID)
                .build()
                .toString();
    }

    /**
     * user/location, with no coordinates in the URL.
     */
    public final String getUpdateLocationURL() {
        return BASE_URL.buildUpon()
                .appendPath(PATH_USER)
                .appendPath(PATH_LOCATION)
                .build()
                .toString();
    }

    /**
     * driver/rides/{rideID}/update.
     */
    public final String getUpdateRideURL(String rideID) {
        return BASE_URL.buildUpon()
                .appendPath(PATH_DRIVER)
                .appendPath(PATH_RIDES)
                .appendPath(rideID)
                .appendPath(PATH_UPDATE)
                .build()
                .toString();
    }

    /**
     * user/update.
     */
    public final String getUpdateUserURL() {
        return BASE_URL.buildUpon()
                .appendPath(PATH_USER)
                .appendPath(PATH_UPDATE)
                .build()
                .toString();
    }

    /**
     * user/photo, singular. The vehicle variant below ends in photos.
     */
    public final String getUpdateUserPhotoURL() {
        return BASE_URL.buildUpon()
                .appendPath(PATH_USER)
                .appendPath(PATH_PHOTO)
                .build()
                .toString();
    }

    /**
     * The license number is percent-encoded as one segment, so a space becomes %20:
     * driver/vehicles/{licenseNumber}/photos.
     */
    public final String getUpdateVehiclePhotoURL(String licenseNumber) {
        return BASE_URL.buildUpon()
                .appendPath(PATH_DRIVER)
                .appendPath(PATH_VEHICLES)
                .appendPath(licenseNumber)
                .appendPath(PATH_PHOTOS)
                .build()
                .toString();
    }

    /**
     * user/metadata.
     */
    public String getUserMetadataURL() {
        return BASE_URL.buildUpon()
                .appendPath(PATH_USER)
                .appendPath(PATH_METADATA)
                .build().toString();
    }

    /**
     * user/profile without an id. getUserPublicProfileURL inserts the id between the two segments.
     */
    public final String getUserPrivateProfileURL() {
        return BASE_URL.buildUpon()
                .appendPath(PATH_USER)
                .appendPath(PATH_PROFILE)
                .build()
                .toString();
    }

    /**
     * user/{userID}/profile.
     */
    public final String getUserPublicProfileURL(String userID) {
        return BASE_URL.buildUpon()
                .appendPath(PATH_USER)
                .appendPath(userID)
                .appendPath(PATH_PROFILE)
                .build()
                .toString();

    }

    /**
     * Each parameter is optional and independent. ("abc", 0) gives
     * driver/vehicles?searchQuery=abc, (null, 10) gives driver/vehicles?skipNum=10, and (null, 0)
     * gives the bare path. Search text is percent-encoded, so spaces become %20.
     */
    public final String getDriverVehiclesURL(String searchQuery, int skipNum) {
        Uri.Builder baseUrlBuilder = BASE_URL.buildUpon()
                .appendPath(PATH_DRIVER)
                .appendPath(PATH_VEHICLES);
        // Add search query param if not empty
        if (!TextUtils.isEmpty(searchQuery)) {
            baseUrlBuilder.appendQueryParameter(PARAM_SEARCHQUERY, searchQuery);
        }
        // Add skip num param if more than zero
        if (skipNum > 0) {
            baseUrlBuilder.appendQueryParameter(PARAM_SKIPNUM, String.valueOf(skipNum));
        }
        return baseUrlBuilder
                .build()
                .toString();
    }

    /**
     * Same query rules as getDriverVehiclesURL, with one more path segment:
     * driver/vehicles/company.
     */
    public final String getFleetVehiclesURL(String searchQuery, int skipNum) {
        Uri.Builder baseUrlBuilder = BASE_URL.buildUpon()
                .appendPath(PATH_DRIVER)
                .appendPath(PATH_VEHICLES)
                .appendPath(PATH_COMPANY);
        // Add search query param if not empty
        if (!TextUtils.isEmpty(searchQuery)) {
            baseUrlBuilder.appendQueryParameter(PARAM_SEARCHQUERY, searchQuery);
        }
        // Add skip num param if more than zero
        if (skipNum > 0) {
            baseUrlBuilder.appendQueryParameter(PARAM_SKIPNUM, String.valueOf(skipNum));
        }
        return baseUrlBuilder
                .build()
                .toString();
    }

    /**
     * vehicles/{licenseNumber} at the root, with no driver prefix, unlike the photo URL.
     */
    public final String getVehicleURL(String licenseNumber) {
        return BASE_URL.buildUpon()
                .appendPath(PATH_VEHICLES)
                .appendPath(licenseNumber)
                .build()
                .toString();
    }

    /**
     * ride/{rideId}/signature.
     */
    public String getUploadTipSignatureURL(String rideId) {
        return BASE_URL.buildUpon()
                .appendPath(PATH_RIDE)
                .appendPath(rideId)
                .appendPath(PATH_SIGNATURE)
                .build()
                .toString();
    }


}

/*
 * Builds the JSON request bodies for the SDK's API calls as strings: each method fills a fresh
 * org.json JSONObject under the KEY_ constants and returns its toString(). The methods share no
 * state, so one instance can serve any number of calls in any order. Optional fields are left out
 * when null, and many also when empty, so the server sees them as absent rather than as null
 * values. Nested values come from BodyUtils (device info and two-number coordinate arrays) or from
 * Gson output parsed back into org.json. A JSONException is only printed, and the returned body
 * then holds just the keys put before the failure.
 */
package com.lantara.android.sdk.api;

import android.text.TextUtils;

import com.lantara.android.sdk.model.Card;
import com.lantara.android.sdk.model.DeviceInfo;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.Surcharge;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.model.UserMetadata;
import com.lantara.android.sdk.model.Vehicle;
import com.lantara.android.sdk.model.temp.TempRide;
import com.lantara.android.sdk.util.BodyUtils;
import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BodyHelper {

    public static final String KEY_ACCESSTOKEN = "accessToken";

    public static final String KEY_REFRESHTOKEN = "refreshToken";

    public static final String KEY_DEVICE = "device";

    public static final String KEY_FIRSTNAME = "firstName";

    public static final String KEY_LASTNAME = "lastName";

    public static final String KEY_PASSWORD = "password";

    public static final String KEY_ACCESS_TOKEN = "access_token";

    public static final String KEY_EMAIL = "email";

    public static final String KEY_PHONE = "phone";

    public static final String KEY_GROUP = "group";

    public static final String KEY_COUPONCODE = "couponCode";

    public static final String KEY_USER = "user";

    public static final String KEY_PHOTO = "photo";

    public static final String KEY_SERVICELEVEL = "serviceLevel";

    public static final String KEY_FROM = "from";

    public static final String KEY_TO = "to";

    public static final String KEY_MESSAGE = "message";

    public static final String KEY_TYPE = "type";

    public static final String KEY_RESOURCEOWNER = "resourceOwner";

    public static final String KEY_COLOR = "color";

    public static final String KEY_LICENSEPLATE = "licensePlate";

    public static final String KEY_MAKE = "make";

    public static final String KEY_MODEL = "model";

    public static final String KEY_YEAR = "year";

    public static final String KEY_WAV = "wav";

    public static final String KEY_LUXURY = "luxury";

    public static final String KEY_TAXI = "taxi";

    public static final String KEY_SEATS = "seats";

    public static final String KEY_AMOUNT = "amount";

    public static final String KEY_DESCRIPTION = "description";

    public static final String KEY_CARD_NUMBER = "card_number";

    public static final String KEY_SECURITY_CODE = "security_code";

    public static final String KEY_EXPIRATION_MONTH = "expiration_month";

    public static final String KEY_EXPIRATION_YEAR = "expiration_year";

    public static final String KEY_LABEL = "label";

    public static final String KEY_DISTANCE = "distance";

    public static final String KEY_WAITINGTIME = "waitingTime";

    public static final String KEY_ENDLOC = "endLoc";

    public static final String KEY_PAYMENTMETHOD = "paymentMethod";

    public static final String KEY_EMAIL_RECEIPT = "email_receipt";

    public static final String KEY_PICKUPTIME = "pickupTime";

    /**
     * These two wire names differ in style from the rest: both are capitalized and one contains
     * '#'. Any change here changes the keys sent with a created ride.
     */
    public static final String KEY_AIRLINE = "Airline";

    public static final String KEY_FLIGHTNUMBER = "Flight#";

    public static final String KEY_CUSTOMERNOTES = "customerNotes";

    public static final String KEY_BASELOC = "baseLoc";

    public static final String KEY_CURRENTLOC = "currentLoc";

    public static final String KEY_CAR = "car";

    public static final String KEY_PUSHTOKEN = "pushToken";

    public static final String KEY_RATING = "rating";

    public static final String KEY_CURRENTLOCBEARING = "currentLocBearing";

    public static final String KEY_CURRENTLOCSPEED = "currentLocSpeed";

    public static final String KEY_TIP = "tip";

    public static final String KEY_ETACOUNT = "etaCount";

    public static final String KEY_STARTLOC = "startLoc";

    public static final String KEY_DESTLOC = "destLoc";

    public static final String KEY_STARTTIME = "startTime";

    public static final String KEY_RETURNTIME = "returnTime";

    public static final String KEY_PASSENGERS = "passengers";

    public static final String KEY_QUOTE = "quote";

    public static final String KEY_REJECTEDDRIVERS = "rejectedDrivers";

    public static final String KEY_TOKEN = "token";

    public static final String KEY_LOCATIONS = "locations";

    public static final String KEY_PREFERREDDRIVERS = "preferredDrivers";

    public static final String KEY_NAMES = "names";

    public static final String KEY_VALUES = "values";

    public static final String KEY_EXTRAS = "extras";

    public static final String KEY_CURRENT_PASSWORD = "current_password";

    public static final String KEY_NEW_PASSWORD = "new_password";

    public static final String KEY_TEMP_PASSWORD = "temp_password";

    public static final String KEY_CONFIRM_NEW_PASSWORD = "confirm_new_password";

    public static final String KEY_REDIRECTURL = "redirectURL";

    public static final String KEY_FIREBASETOKEN = "firebaseToken";

    public static final String KEY_ACCOUNTNUMBER = "accountNumber";

    public static final String KEY_SCHEDULEDTIME = "scheduledTime";

    public static final String KEY_PRICING = "pricing";

    public static final String KEY_TRANSACTION = "transaction";

    /**
     * Returns a two-key object. A null argument leaves its key out, because org.json removes a key
     * whose put value is null.
     */
    public String getChangePasswordBody(String currentPassword, String newPassword) {

        JSONObject object = new JSONObject();

        try {
            object.put(KEY_CURRENT_PASSWORD, currentPassword);
            object.put(KEY_NEW_PASSWORD, newPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * The confirmation is sent as given. Nothing here checks that it equals newPassword.
     */
    public String getChangeTemporaryPasswordBody(String tempPassword, String newPassword, String confirmPassword) {

        JSONObject object = new JSONObject();

        try {
            object.put(KEY_TEMP_PASSWORD, tempPassword);
            object.put(KEY_NEW_PASSWORD, newPassword);
            object.put(KEY_CONFIRM_NEW_PASSWORD, confirmPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * Sends the payment method as a JSON number and the receipt flag as a JSON boolean, for
     * example {"paymentMethod":2,"email_receipt":true}.
     */
    public String getChargeRideBody(int paymentMethod, boolean sendEmailReceipt) {

        JSONObject object = new JSONObject();

        try {
            object.put(KEY_PAYMENTMETHOD, paymentMethod);
            object.put(KEY_EMAIL_RECEIPT, sendEmailReceipt);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    public String getCreateCardBody(String token, String label) {

        JSONObject object = new JSONObject();

        try {
            object.put(KEY_TOKEN, token);
            object.put(KEY_LABEL, label);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * Copies every vehicle field into the body and tags the resource owner as "driver".
     */
    public String getCreateVehicleBody(Vehicle vehicle) {

        JSONObject object = new JSONObject();

        try {
            object.put(KEY_COLOR, vehicle.getColor());
            object.put(KEY_LICENSEPLATE, vehicle.getLicensePlate());
            object.put(KEY_MAKE, vehicle.getMake());
            object.put(KEY_MODEL, vehicle.getModel());
            // Putting null removes the key in org.json, so "photo" never appears in this body.
            // getUpdateVehiclePhotoBody sends the same owner tag for the photo request.
            object.put(KEY_PHOTO, null);
            object.put(KEY_YEAR, vehicle.getYear());
            object.put(KEY_TYPE, vehicle.getType());
            object.put(KEY_LUXURY, vehicle.isLuxury());
            object.put(KEY_TAXI, vehicle.isTaxi());
            object.put(KEY_WAV, vehicle.isWav());
            object.put(KEY_SEATS, vehicle.getSeats());
            object.put(KEY_RESOURCEOWNER, "driver");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * Requires a non-null start location list with at least two numbers and a non-null start time.
     * Neither is checked, and the resulting exceptions are not the JSONException caught below.
     */
    public String getCreateRideBody(TempRide ride) {

        JSONObject object = new JSONObject();

        try {

            object.put(KEY_FROM, ride.getFrom());

            // Only null is skipped here, so an empty destination string is still sent.
            // buildQuoteBody skips empty strings as well.
            if (ride.getTo() != null) {
                object.put(KEY_TO, ride.getTo());
            }

            object.put(KEY_PASSENGERS, ride.getPassengers());
            object.put(KEY_SERVICELEVEL, ride.getServiceLevelId());
            object.put(KEY_GROUP, ride.getGroupId());
            // Coordinates are narrowed to float before BodyUtils builds the two-element array, so
            // precision beyond float is dropped.
            object.put(KEY_STARTLOC, BodyUtils.createLatLngArray(ride.getStartLoc().get(0).floatValue(),
                    ride.getStartLoc().get(1).floatValue()));

            // The destination is optional and is sent only when it has exactly two numbers; a list
            // of any other size is silently left out.
            if (ride.getDestLoc() != null && ride.getDestLoc().size() == 2) {
                object.put(KEY_DESTLOC, BodyUtils.createLatLngArray(ride.getDestLoc().get(0).floatValue(),
                        ride.getDestLoc().get(1).floatValue()));
            }

            // One formatter serves both startTime and returnTime, so both use the same pattern:
            // minute precision with seconds dropped. Both are rendered in the device's default
            // time zone, with no offset in the text. Locale.ENGLISH keeps the digits ASCII.
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);

            object.put(KEY_STARTTIME, formatter.format(ride.getStartTime()));

            // Airline and flight number go together. If only one of them is set, neither is sent.
            if (ride.getAirline() != null && ride.getFlightNumber() != null) {
                object.put(KEY_AIRLINE, ride.getAirline());
                object.put(KEY_FLIGHTNUMBER, ride.getFlightNumber());
            }

            if (!TextUtils.isEmpty(ride.getCustomerNotes())) {
                object.put(KEY_CUSTOMERNOTES, ride.getCustomerNotes());
            }

            if (!TextUtils.isEmpty(ride.getCouponCode())) {
                object.put(KEY_COUPONCODE, ride.getCouponCode());
            }

            if (ride.getReturnTime() != null) {
                object.put(KEY_RETURNTIME, formatter.format(ride.getReturnTime()));
            }

            if (!TextUtils.isEmpty(ride.getQuoteId())) {
                object.put(KEY_QUOTE, ride.getQuoteId());
            }

            // Extras are sent as two parallel arrays under "names" and "values". Their lengths are
            // not compared here, so the caller must keep both lists index-aligned.
            if (ride.getExtras() != null && ride.getExtras().getNames() != null && ride.getExtras().getValues() != null) {
                JSONArray names = new JSONArray(ride.getExtras().getNames());
                JSONArray values = new JSONArray(ride.getExtras().getValues());

                JSONObject extrasObject = new JSONObject();
                extrasObject.put(KEY_NAMES, names);
                extrasObject.put(KEY_VALUES, values);

                object.put(KEY_EXTRAS, extrasObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * Opens a session from a refresh token plus device info. It also copies firebaseToken and
     * group from params when they are non-empty.
     */
    public String getCreateSessionBody(DeviceInfo deviceInfo, String refreshToken, Map<String, Object> params) {

        JSONObject object = new JSONObject();

        try {
            object.put(KEY_DEVICE, BodyUtils.createDeviceInfoObject(deviceInfo));
            object.put(KEY_REFRESHTOKEN, refreshToken);

            if (params != null) {

                // The map is read with String casts. A non-String value under either key throws
                // ClassCastException, which is not caught here.
                String firebaseToken = (String) params.get(KEY_FIREBASETOKEN);

                if (!TextUtils.isEmpty(firebaseToken)) {
                    object.put(KEY_FIREBASETOKEN, firebaseToken);
                }

                String group = (String) params.get(KEY_GROUP);

                if (!TextUtils.isEmpty(group)) {
                    object.put(KEY_GROUP, group);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * Unlike getCreateSessionBody, only null is filtered, so an empty Firebase token is still
     * sent.
     */
    public String getUpdateSessionBody(DeviceInfo deviceInfo, String firebaseToken) {

        JSONObject object = new JSONObject();
        try {
            object.put(KEY_DEVICE, BodyUtils.createDeviceInfoObject(deviceInfo));

            if (firebaseToken != null) {
                object.put(KEY_FIREBASETOKEN, firebaseToken);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * A null firebaseToken removes the key, so the body then has only device, email and password.
     */
    public String getEmailLoginBody(DeviceInfo deviceInfo, String email, String password, String firebaseToken) {

        JSONObject object = new JSONObject();

        try {
            object.put(KEY_DEVICE, BodyUtils.createDeviceInfoObject(deviceInfo));
            object.put(KEY_EMAIL, email);
            object.put(KEY_PASSWORD, password);
            object.put(KEY_FIREBASETOKEN, firebaseToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * Same shape as getEmailLoginBody, but the push token goes under "pushToken" instead of
     * "firebaseToken".
     */
    public String getLegacyEmailLoginBody(DeviceInfo deviceInfo, String email, String password, String pushToken) {

        JSONObject object = new JSONObject();

        try {
            object.put(KEY_DEVICE, BodyUtils.createDeviceInfoObject(deviceInfo));
            object.put(KEY_EMAIL, email);
            object.put(KEY_PASSWORD, password);
            object.put(KEY_PUSHTOKEN, pushToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * Builds the full signup body with identity fields and the Firebase token. A null argument
     * drops that one key, and the others are still sent.
     */
    public String getEmailSignupBody(DeviceInfo deviceInfo, String email, String password,
                                     String firstName, String lastName, String phone, String firebaseToken) {

        JSONObject object = new JSONObject();

        try {
            object.put(KEY_DEVICE, BodyUtils.createDeviceInfoObject(deviceInfo));
            object.put(KEY_EMAIL, email);
            object.put(KEY_PASSWORD, password);
            object.put(KEY_FIRSTNAME, firstName);
            object.put(KEY_LASTNAME, lastName);
            object.put(KEY_PHONE, phone);
            object.put(KEY_FIREBASETOKEN, firebaseToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * Legacy variant of getEmailSignupBody that carries the push token under "pushToken".
     */
    public String getLegacyEmailSignupBody(DeviceInfo deviceInfo, String email, String password,
                                           String firstName, String lastName, String phone, String pushToken) {

        JSONObject object = new JSONObject();

        try {
            object.put(KEY_DEVICE, BodyUtils.createDeviceInfoObject(deviceInfo));
            object.put(KEY_EMAIL, email);
            object.put(KEY_PASSWORD, password);
            object.put(KEY_FIRSTNAME, firstName);
            object.put(KEY_LASTNAME, lastName);
            object.put(KEY_PHONE, phone);
            object.put(KEY_PUSHTOKEN, pushToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * endLoc must hold at least two numbers, and only indexes 0 and 1 are read. A NaN or infinite
     * distance makes put throw JSONException, so the body then holds nothing.
     */
    public String getEndRideBody(double distance, int waitingTime, double[] endLoc) {

        JSONObject object = new JSONObject();

        try {
            object.put(KEY_DISTANCE, distance);
            object.put(KEY_WAITINGTIME, waitingTime);
            object.put(KEY_ENDLOC, BodyUtils.createLatLngArray(endLoc[0], endLoc[1]));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    public String getForgotPasswordBody(String email, String redirectURL) {

        JSONObject object = new JSONObject();
        try {
            object.put(KEY_EMAIL, email);
            object.put(KEY_REDIRECTURL, redirectURL);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * currentLoc is put as a plain string here, while getUpdateLocationBody takes a JSONArray for
     * the same key. Callers must pre-format it.
     */
    public String getGoOnlineBody(String group, String car, String currentLoc) {

        JSONObject object = new JSONObject();

        try {
            object.put(KEY_GROUP, group);
            object.put(KEY_CAR, car);
            object.put(KEY_CURRENTLOC, currentLoc);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    public String getJoinCorporateAccountBody(String accountNumber) {

        JSONObject object = new JSONObject();
        try {
            object.put(KEY_ACCOUNTNUMBER, accountNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    public String getMessageBody(String message) {

        JSONObject object = new JSONObject();
        try {
            object.put(KEY_MESSAGE, message);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * Sends the rating as a number with an optional message. A null message drops the key.
     */
    public String getRatingBody(int rating, String message) {

        JSONObject object = new JSONObject();

        try {
            object.put(KEY_RATING, rating);
            object.put(KEY_MESSAGE, message);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * Produces the same {"message": ...} shape as getMessageBody.
     */
    public String getReportBody(String message) {

        JSONObject object = new JSONObject();
        try {
            object.put(KEY_MESSAGE, message);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * Sends only the group identifier. A null group yields "{}".
     */
    public String getSetDefaultCompanyBody(String group) {

        JSONObject object = new JSONObject();
        try {
            object.put(KEY_GROUP, group);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * Sends only the lists that are non-null, so an all-null params object yields "{}".
     */
    public String getUpdateUserMetadataBody(UserMetadata.UserMetadataUpdateParams params) {

        JSONObject object = new JSONObject();
        try {
            if (params.locations != null) {
                Gson gson = new Gson();
                // Gson serializes the list, and the text is parsed back into a JSONArray so it
                // nests as JSON rather than as a quoted string. If Gson's output is not an array,
                // the JSONException is caught, and any lists already added stay in the body.
                JSONArray locationsArray = new JSONArray(gson.toJson(params.locations));
                object.put(KEY_LOCATIONS, locationsArray);
            }

            if (params.preferredDrivers != null) {
                Gson gson = new Gson();
                JSONArray preferredDriversArray = new JSONArray(gson.toJson(params.preferredDrivers));
                object.put(KEY_PREFERREDDRIVERS, preferredDriversArray);
            }

            if (params.rejectedDrivers != null) {
                Gson gson = new Gson();
                JSONArray rejectedDriversArray = new JSONArray(gson.toJson(params.rejectedDrivers));
                object.put(KEY_REJECTEDDRIVERS, rejectedDriversArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * The tip is sent as a whole number.
     */
    public String getTipRideBody(int tip) {

        JSONObject object = new JSONObject();

        try {
            object.put(KEY_TIP, tip);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * Only expiration and label are sent; the card number and security code are not part of an
     * update.
     */
    public String getUpdateCardBody(Card card) {

        JSONObject object = new JSONObject();

        try {
            object.put(KEY_EXPIRATION_MONTH, card.getExpirationMonth());
            object.put(KEY_EXPIRATION_YEAR, card.getExpirationYear());
            object.put(KEY_LABEL, card.getLabel());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * currentLoc is nested as given. Bearing and speed are boxed as Float, so a NaN value makes
     * put throw and the later keys are missing.
     */
    public String getUpdateLocationBody(JSONArray currentLoc, float currentLocBearing, float currentLocSpeed) {

        JSONObject object = new JSONObject();

        try {
            object.put(KEY_CURRENTLOC, currentLoc);
            object.put(KEY_CURRENTLOCBEARING, currentLocBearing);
            object.put(KEY_CURRENTLOCSPEED, currentLocSpeed);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * A partial update: each field is sent only when non-null, so untouched fields stay absent
     * rather than being nulled.
     */
    public String getUpdateRideBody(Ride.RideUpdateParams params) {

        JSONObject object = new JSONObject();

        try {

            if (params.passengers != null) {
                // passengers is an Integer in params and is unboxed, so it is written as a JSON
                // number.
                object.put(KEY_PASSENGERS, params.passengers.intValue());
            }

            if (params.scheduledTime != null) {
                // Unlike ride creation, this pattern carries seconds, milliseconds and a zone
                // offset. The 'Z' letter writes the offset as four digits with a sign and no
                // colon, for example +0530.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);
                object.put(KEY_SCHEDULEDTIME, formatter.format(params.scheduledTime));
            }

            if (params.pricing != null) {
                Gson gson = new Gson();
                // Pricing and transaction are serialized by Gson and re-parsed as JSONObjects.
                // Their keys therefore follow the Gson field names of those classes.
                JSONObject pricingObject = new JSONObject(gson.toJson(params.pricing));
                object.put(KEY_PRICING, pricingObject);
            }

            if (params.transaction != null) {
                Gson gson = new Gson();
                JSONObject transaction = new JSONObject(gson.toJson(params.transaction));
                object.put(KEY_TRANSACTION, transaction);
            }

            if (params.waitingTime != null) {
                object.put(KEY_WAITINGTIME, params.waitingTime);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * Each profile field is sent only if set, so a User holding just a new phone number yields
     * {"phone": ...}.
     */
    public String getUpdateUserBody(User user) {

        JSONObject object = new JSONObject();
        try {
            if (user.getEmail() != null) {
                object.put(KEY_EMAIL, user.getEmail());
            }

            if (user.getFirstName() != null) {
                object.put(KEY_FIRSTNAME, user.getFirstName());
            }

            if (user.getLastName() != null) {
                object.put(KEY_LASTNAME, user.getLastName());
            }

            if (user.getPhone() != null) {
                object.put(KEY_PHONE, user.getPhone());
            }

            if (user.getFirebaseToken() != null) {
                object.put(KEY_FIREBASETOKEN, user.getFirebaseToken());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * The body is always {"resourceOwner":"driver"}.
     */
    public String getUpdateVehiclePhotoBody() {

        JSONObject object = new JSONObject();
        try {
            object.put(KEY_RESOURCEOWNER, "driver");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * Sends the description and amount exactly as the Surcharge holds them.
     */
    public String getSurchargeBody(Surcharge surcharge) {

        JSONObject object = new JSONObject();
        try {
            object.put(KEY_DESCRIPTION, surcharge.getDescription());
            object.put(KEY_AMOUNT, surcharge.getAmount());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * Builds a quote request. Every location and optional field is guarded, so a TempRide with
     * only service level, group, origin and passenger count still produces a valid body.
     */
    public String buildQuoteBody(TempRide ride, boolean isEta) {

        JSONObject object = new JSONObject();

        try {
            object.put(KEY_SERVICELEVEL, ride.getServiceLevelId());
            object.put(KEY_GROUP, ride.getGroupId());
            object.put(KEY_FROM, ride.getFrom());

            if (!TextUtils.isEmpty(ride.getTo())) {
                object.put(KEY_TO, ride.getTo());
            }

            // Unlike getCreateRideBody, a missing start location or one of the wrong size is
            // skipped here, so quotes can be asked for without coordinates.
            if (ride.getStartLoc() != null && ride.getStartLoc().size() == 2) {
                JSONArray startLoc = BodyUtils.createLatLngArray(ride.getStartLoc().get(0).floatValue(),
                        ride.getStartLoc().get(1).floatValue());

                object.put(KEY_STARTLOC, startLoc);
            }

            if (ride.getDestLoc() != null && ride.getDestLoc().size() == 2) {
                JSONArray destLoc = BodyUtils.createLatLngArray(ride.getDestLoc().get(0).floatValue(),
                        ride.getDestLoc().get(1).floatValue());

                object.put(KEY_DESTLOC, destLoc);
            }

            // The user id goes under the "user" key only when it is non-empty.
            if (!TextUtils.isEmpty(ride.getUserId())) {
                object.put(KEY_USER, ride.getUserId());
            }

            // Passengers is always written, even when it is zero.
            object.put(KEY_PASSENGERS, ride.getPassengers());

            if (ride.getStartTime() != null) {
                // Locale.ENGLISH keeps the digits ASCII, as in getCreateRideBody.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
                String startTime = formatter.format(ride.getStartTime());

                object.put(KEY_STARTTIME, startTime);
            }

            if (!TextUtils.isEmpty(ride.getCouponCode())) {
                object.put(KEY_COUPONCODE, ride.getCouponCode());
            }

            // When isEta is true, the count is sent as the string "1", not the number 1.
            if (isEta) {
                object.put(KEY_ETACOUNT, String.valueOf(1));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }
}

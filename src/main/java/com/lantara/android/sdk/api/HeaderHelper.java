/*
 * Assembles the HTTP header maps for API requests from an API key and device details captured once
 * in the constructor. getDefaultHeader builds the identification headers plus an optional bearer
 * token. getStandardHeader and getMultipartHeader each start from that map and add content headers
 * for JSON or file-upload requests.
 */
package com.lantara.android.sdk.api;

import com.lantara.android.sdk.model.DeviceInfo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class HeaderHelper {

    // headers for multipart data
    public static final String KEY_CONTENT_TYPE = "Content-type";
    /**
     * The boundary text here repeats HEADERVAL_BOUNDARY literally. Change both together, or parts
     * written with one will not match the header.
     */
    public static final String VALUE_HEADERVAL_MULTIPARTFORM = "multipart/form-data; boundary=DASHRIDEMULTIPARTITEMBOUNDARY";

    // headers for normal/regular json data
    public static final String HEADERVAL_BOUNDARY = "DASHRIDEMULTIPARTITEMBOUNDARY"; // boundary used for multipart (file upload) requests
    public static final String KEY_ACCEPT_LANGUAGE = "Accept-Language";
    public static final String VALUE_APPLICATIONJSON = "application/json";

    // default headers
    public static final String VALUE_BEARER = "Bearer %s";
    public static final String KEY_AUTHORIZATION = "Authorization";
    public static final String KEY_USERAGENT = "User-Agent";
    public static final String KEY_API_KEY = "LANTARA-API-KEY";
    public static final String KEY_APP_NAME = "lantara-app-name";
    public static final String KEY_APP_VERSION = "lantara-app-version";
    public static final String KEY_DEVICE_TYPE ="lantara-device-type";

    // per-instance header values
    private final String mApiKey;
    private final String mUserAgent;
    private final String mAppName;
    private final String mAppVersion;
    private final String mDeviceType;

    /**
     * DeviceInfo is read once, so later changes to it do not reach these headers. A new
     * HeaderHelper is needed to pick them up.
     */
    public HeaderHelper(String apiKey, DeviceInfo deviceInfo) {
        mApiKey = apiKey;
        mAppName = deviceInfo.getAppName();
        mAppVersion = deviceInfo.getAppVersion();
        mDeviceType = deviceInfo.getType();
        // Example User-Agent: "App/1.2 (android: LantaraSDK 3.0 on Pixel/14)".
        mUserAgent = deviceInfo.getAppName() + "/" + deviceInfo.getAppVersion() + " (" +
                deviceInfo.getType() + ": LantaraSDK " + deviceInfo.getLantaraSDKVersion() +
                " on " + deviceInfo.getHardwareName() + "/" + deviceInfo.getOsVersion() + ")";
    }

    /**
     * Returns a new mutable HashMap on each call, so callers can add headers without affecting
     * other requests. A token "abc" becomes "Authorization: Bearer abc", and a null token omits
     * the header.
     */
    public final Map<String, String> getDefaultHeader(String accessToken) {

        Map<String, String> headers = new HashMap<>();

        // Check if an access token is provided
        if (accessToken != null) {
            headers.put(KEY_AUTHORIZATION, (String.format(VALUE_BEARER, accessToken)));
        }

        headers.put(KEY_USERAGENT, mUserAgent);
        headers.put(KEY_API_KEY, mApiKey);
        headers.put(KEY_APP_NAME, mAppName);
        headers.put(KEY_APP_VERSION, mAppVersion);
        headers.put(KEY_DEVICE_TYPE, mDeviceType);

        return headers;
    }

    public final Map<String, String> getStandardHeader(String accessToken) {
        Map<String, String> headers = getDefaultHeader(accessToken);
        // Only the language code from the current default locale is sent, for example "en", read
        // at each call.
        headers.put(KEY_ACCEPT_LANGUAGE, Locale.getDefault().getLanguage());
        headers.put(KEY_CONTENT_TYPE, VALUE_APPLICATIONJSON);
        return headers;
    }

    /**
     * Sets the multipart form content type with the shared boundary. It also names the upload part
     * "photo" in a Content-Disposition header.
     */
    public final Map<String, String> getMultipartHeader(String accessToken, String fileName) {
        Map<String, String> headers = getDefaultHeader(accessToken);
        headers.put(KEY_CONTENT_TYPE, VALUE_HEADERVAL_MULTIPARTFORM);
        // fileName is put before "photo.jpg" to form the file name, for example "abcphoto.jpg".
        headers.put("Content-Disposition", "form-data; name=\"photo\"; filename=\"" + fileName + "photo.jpg\"");
        return headers;
    }
}

package com.lantara.android.shared.util;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Push registration.
 */
public class PushUtils {

    /**
     * This device's Firebase push token, or null while Firebase has not issued one yet.
     */
    public static String getToken() {
        return FirebaseInstanceId.getInstance().getToken();
    }
}

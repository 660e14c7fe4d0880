package com.lantara.android.shared.util;

import android.text.TextUtils;
import android.util.Patterns;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Checks and formats what the user types for an account: email addresses and phone numbers.
 */
public class AccountUtils {

    public static boolean isEmailValid(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Parses the digits as a number of the given country (ISO code such as "US"); null when they
     * cannot be read as a phone number at all.
     */
    public static Phonenumber.PhoneNumber createPhoneNumber(String number, String iso) {
        try {
            return PhoneNumberUtil.getInstance().parse(number, iso);
        } catch (NumberParseException e) {
            return null;
        }
    }

    public static boolean isPhoneValid(Phonenumber.PhoneNumber phoneNumber) {
        return phoneNumber != null && PhoneNumberUtil.getInstance().isValidNumber(phoneNumber);
    }

    /**
     * E.164 form, e.g. "+15551234567", the form sent to the server.
     */
    public static String formatPhoneNumber(Phonenumber.PhoneNumber phoneNumber) {
        return PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
    }
}

/*
 * Stand-in for com.stripe.android.model.Card (Stripe Android SDK), which no registry serves: the
 * card details a token is made from, with the checks Stripe makes before sending them.
 */
package com.stripe.android.model;

import com.stripe.android.time.Clock;

import java.util.Calendar;

public class Card {

    private final String mNumber;
    private final Integer mExpMonth;
    private final Integer mExpYear;
    private final String mCvc;
    private final String mAddressZip;

    private Card(Builder builder) {
        mNumber = builder.mNumber == null ? null : builder.mNumber.replaceAll("[\\s-]", "");
        mExpMonth = builder.mExpMonth;
        mExpYear = builder.mExpYear;
        mCvc = builder.mCvc == null ? null : builder.mCvc.trim();
        mAddressZip = builder.mAddressZip;
    }

    public String getNumber() {
        return mNumber;
    }

    public Integer getExpMonth() {
        return mExpMonth;
    }

    public Integer getExpYear() {
        return mExpYear;
    }

    /**
     * 12 to 19 digits that pass the Luhn check.
     */
    public boolean validateNumber() {
        if (mNumber == null || !mNumber.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < mNumber.length(); i++) {
            int digit = mNumber.charAt(mNumber.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /**
     * A month 1-12 of this month or later; a two-digit year is taken in this century.
     */
    public boolean validateExpiryDate() {
        if (mExpMonth == null || mExpYear == null || mExpMonth < 1 || mExpMonth > 12) {
            return false;
        }
        Calendar now = Clock.getCalendarInstance();
        int year = mExpYear < 100 ? now.get(Calendar.YEAR) / 100 * 100 + mExpYear : mExpYear;
        int thisYear = now.get(Calendar.YEAR);
        return year > thisYear || (year == thisYear && mExpMonth >= now.get(Calendar.MONTH) + 1);
    }

    /**
     * Four digits for American Express (numbers starting 34 or 37), three for the others.
     */
    public boolean validateCVC() {
        if (mCvc == null) {
            return false;
        }
        boolean amex = mNumber != null && (mNumber.startsWith("34") || mNumber.startsWith("37"));
        return mCvc.matches(amex ? "\\d{4}" : "\\d{3}");
    }

    public static class Builder {
        private final String mNumber;
        private final Integer mExpMonth;
        private final Integer mExpYear;
        private final String mCvc;
        private String mAddressZip;

        public Builder(String number, Integer expMonth, Integer expYear, String cvc) {
            mNumber = number;
            mExpMonth = expMonth;
            mExpYear = expYear;
            mCvc = cvc;
        }

        public Builder addressZip(String addressZip) {
            mAddressZip = addressZip;
            return this;
        }

        public Card build() {
            return new Card(this);
        }
    }
}

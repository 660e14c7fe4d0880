/*
 * Stand-in for com.stripe.android.Stripe (Stripe Android SDK), which no registry serves. Billing
 * can't be had here, so it charges nothing and calls no server: createToken checks the card
 * (number, expiry against Clock, CVC) and answers, on the main thread, a token id built from the
 * card, tok_LAST4_MONTH_YEAR_BRAND, or the error for an invalid card.
 */
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

public class Stripe {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public Stripe(Context context) {
    }

    /**
     * The key is ignored here; the real Stripe keeps it, and createToken throws when no key is
     * set.
     */
    public void setDefaultPublishableKey(String publishableKey) {
    }

    public void createToken(final Card card, final TokenCallback callback) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!card.validateNumber()) {
                    callback.onError(new Exception("Your card's number is invalid."));
                } else if (!card.validateExpiryDate()) {
                    callback.onError(new Exception("Your card's expiration date is invalid."));
                } else if (!card.validateCVC()) {
                    callback.onError(new Exception("Your card's security code is invalid."));
                } else {
                    String number = card.getNumber();
                    callback.onSuccess(new Token("tok_" + number.substring(number.length() - 4) + "_"
                            + card.getExpMonth() + "_" + card.getExpYear() + "_" + brand(number)));
                }
            }
        });
    }

    private static String brand(String number) {
        if (number.startsWith("4")) {
            return "Visa";
        }
        if (number.startsWith("34") || number.startsWith("37")) {
            return "American-Express";
        }
        if (number.startsWith("6011") || number.startsWith("65")) {
            return "Discover";
        }
        if (number.startsWith("35")) {
            return "JCB";
        }
        if (number.startsWith("30") || number.startsWith("36") || number.startsWith("38")) {
            return "Diners-Club";
        }
        return number.startsWith("5") || number.startsWith("2") ? "MasterCard" : "Unknown";
    }
}

/*
 * Stand-in for com.stripe.android.model.Token (Stripe Android SDK), which no registry serves: a
 * single-use card token made by Stripe's tokens endpoint.
 */
package com.stripe.android.model;

public class Token {

    private final String mId;

    public Token(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}

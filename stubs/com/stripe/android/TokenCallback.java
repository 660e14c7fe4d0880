/*
 * Stand-in for com.stripe.android.TokenCallback (Stripe Android SDK), which no registry serves: how
 * Stripe.createToken answers, on the main thread.
 */
package com.stripe.android;

import com.stripe.android.model.Token;

public interface TokenCallback {

    void onError(Exception error);

    void onSuccess(Token token);
}

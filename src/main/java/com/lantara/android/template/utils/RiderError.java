/*
 * Handles app-specific payment errors passed to ErrorHelper. A no-card status opens the
 * add-payment screen, and the six listed card, balance and booking failures open the payment
 * methods screen. Either way the status goes along in the PAYMENT_STATUS extra and the method
 * returns true; any other status returns false and starts nothing.
 */
package com.lantara.android.template.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lantara.android.sdk.model.LantaraError;
import com.lantara.android.shared.util.CardUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.template.AddPaymentMethodActivity;
import com.lantara.android.template.PaymentMethodsActivity;

public class RiderError implements ErrorHelper.Callback {
	/**
	 * The request code used when the context is an Activity, so that activity's onActivityResult
	 * can tell when the payment screen returns.
	 */
	public static final int REQUEST_PAYMENT = 7000;

	@Override
	public boolean onAppSpecificError(Context context, String contextSection, LantaraError error) {
		final int status = error.getStatus();

		switch (status) {
			case CardUtils.CODE_NO_CARD:
				Intent intent = new Intent(context, AddPaymentMethodActivity.class);
				intent.putExtra("com.lantara.android.extra.PAYMENT_STATUS", status);

				if (context instanceof Activity) {
					((Activity)context).startActivityForResult(intent, REQUEST_PAYMENT);
				} else {
					// A non-Activity context cannot receive a result, so the screen is started
					// plainly.
					context.startActivity(intent);
				}

				return true;
			case CardUtils.CODE_OUTSTANDING_BALANCE:
			case CardUtils.CODE_CARD_EXPIRED:
			case CardUtils.CODE_CARD_FAILED:
			case CardUtils.CODE_GENERAL_PAYMENT_FAILURE:
			case CardUtils.CODE_BOOKING_HOLD_FAILED:
			case CardUtils.CODE_BOOKING_PREPAY_FAILED:
				// Reuses the intent variable declared in the first case, which Java allows because
				// both cases share the switch block's scope.
				intent = new Intent(context, PaymentMethodsActivity.class);
				intent.putExtra("com.lantara.android.extra.PAYMENT_STATUS", status);

				if (context instanceof Activity) {
					((Activity)context).startActivityForResult(intent, REQUEST_PAYMENT);
				} else {
					context.startActivity(intent);
				}

				return true;
			default:
				return false;
		}
	}
}

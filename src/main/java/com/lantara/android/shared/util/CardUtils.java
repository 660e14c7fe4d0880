/*
 * Interprets payment state for the app. It maps server status codes to card messages and judges a
 * card expired by comparing its expiry month and year with today. It also sums failed-ride
 * amounts, either overall or grouped by currency into UnpaidRides records. The methods are static
 * and share only the code constants, which ErrorHelper also switches on.
 */
package com.lantara.android.shared.util;

import android.content.Context;

import com.lantara.android.sdk.model.Card;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.shared.R;
import com.lantara.android.shared.model.UnpaidRides;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class CardUtils {
	/**
	 * Status codes found in server errors; getNoticeText and ErrorHelper.handleError switch on
	 * them.
	 */
	public static final int CODE_NO_CARD = 2103;
	public static final int CODE_CARD_EXPIRED = 2104;
	public static final int CODE_CARD_FAILED = 2105;
	public static final int CODE_CREATE_CHARGE_FAILED = 2115;
	public static final int CODE_OUTSTANDING_BALANCE = 2102;
	public static final int CODE_NOGROUPSELECTED = 2003;
	public static final int CODE_APIKEYWRONG = 2005;
	public static final int CODE_DRIVERNOTVERIFIED = 2004;

	public static final int CODE_BOOKING_HOLD_FAILED = 3731;
	public static final int CODE_BOOKING_PREPAY_FAILED = 3732;
	public static final int CODE_GENERAL_PAYMENT_FAILURE = 3730;

	public static boolean isCardFailed(Card card) {
		return card.isFailed() || isCardExpired(card);
	}

	public static boolean isCardExpired(Card card) {
		Calendar now = Calendar.getInstance();
		int currentYear = now.get(Calendar.YEAR);
		// Calendar.MONTH counts from zero, so adding 1 gives a month from 1 to 12. For example, a
		// card expiring in month 3 of the current year gives 3 < 4 in month 4, so it is expired,
		// and it counts as valid all through month 3.
		int currentMonth = now.get(Calendar.MONTH) + 1;

		return card.getExpirationYear() < currentYear || (card.getExpirationYear() == currentYear && card.getExpirationMonth() < currentMonth);
	}

    /**
     * Codes with no case of their own, such as CODE_CREATE_CHARGE_FAILED or
     * CODE_OUTSTANDING_BALANCE, get the generic unknown-card text. General payment failure and
     * prepay failure share one message.
     */
    public static String getNoticeText(Context ctx, int errorCode) {
        switch (errorCode) {
            case CODE_CARD_EXPIRED:
                return ctx.getString(R.string.card_expired_message);
            case CODE_CARD_FAILED:
                return ctx.getString(R.string.card_declined_message);

            case CODE_BOOKING_HOLD_FAILED:
                return ctx.getString(R.string.card_failed_authorization);
            case CODE_GENERAL_PAYMENT_FAILURE:
            case CODE_BOOKING_PREPAY_FAILED:
                return ctx.getString(R.string.card_not_charged);
            case CODE_NO_CARD:
                return ctx.getString(R.string.no_credit_card_message);
            default:
                return ctx.getString(R.string.error_card_unknown_message);
        }
    }

    /**
     * Adds only positive transaction amounts and skips rides with no transaction, so a null or
     * empty list gives 0. For example, amounts 500, -100 and 300 sum to 800, kept as an int.
     */
    public static int calculateBalance(List<Ride> rides) {
        int balance = 0;
        if (rides != null) {
            for (Ride ride : rides) {
                if (ride.getTransaction() != null && ride.getTransaction().getAmount() > 0) {
                    balance += ride.getTransaction().getAmount();
                }
            }
        }

        return balance;
    }

	/**
	 * Compares each ride's currency with the first ride's, so the list must not be empty: get(0)
	 * throws on an empty list. If the first ride has no currency, the result is true without
	 * checking further. Later rides with no currency are ignored, so USD, null, USD gives true,
	 * while USD, EUR gives false.
	 */
	public static boolean hasSingleCurrencyFailedRides(List<Ride> failedRides) {
		Ride startingRide = failedRides.get(0);
		String currency;

		if (startingRide != null && startingRide.getPricing() != null && startingRide.getPricing().getCurrency() != null) {
			currency = startingRide.getPricing().getCurrency();
		} else {
			return true;
		}

		for (Ride ride : failedRides) {
			if (ride != null && ride.getPricing() != null && ride.getPricing().getCurrency() != null && !ride.getPricing().getCurrency().contentEquals(currency)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Groups each ride's transaction amount by currency, then builds one UnpaidRides per currency
	 * holding the ride count and the summed total. Rides with no currency are dropped. A kept ride
	 * needs a transaction, and unlike calculateBalance, zero or negative amounts are included. For
	 * example, USD 500, USD 300 and EUR 200 give USD with count 2 and total 800, and EUR with
	 * count 1 and total 200. The result follows HashMap iteration, so its order is unspecified.
	 */
	public static List<UnpaidRides> getUnpaidRides(List<Ride> failedRides) {
		List<UnpaidRides> unpaidRidesList = new ArrayList<>();

		HashMap<String, ArrayList<Integer>> currencyRideCountMap = new HashMap<>();

		for (Ride ride : failedRides) {
			if (ride != null && ride.getPricing() != null && ride.getPricing().getCurrency() != null) {
				if (!currencyRideCountMap.containsKey(ride.getPricing().getCurrency())) {
					ArrayList<Integer> amountsList = new ArrayList<>();
					amountsList.add(ride.getTransaction().getAmount());
					currencyRideCountMap.put(ride.getPricing().getCurrency(), amountsList);
				} else {
					currencyRideCountMap.get(ride.getPricing().getCurrency()).add(ride.getTransaction().getAmount());
				}
			}
		}

		for (String currency : currencyRideCountMap.keySet()) {
			ArrayList<Integer> amountsList = currencyRideCountMap.get(currency);
			UnpaidRides unpaidRide = new UnpaidRides();
			unpaidRide.setCurrency(currency);
			unpaidRide.setCount(amountsList.size());
			for (Integer x : amountsList) {
				unpaidRide.setTotal(unpaidRide.getTotal() + x);
			}
			unpaidRidesList.add(unpaidRide);
		}

		return unpaidRidesList;
	}

	/**
	 * Picks the expired label when the card is expired and the declined label in every other case,
	 * without checking isFailed.
	 */
	public static String getFailedReasonString(Context context, Card card) {
		return context.getString(isCardExpired(card) ? R.string.card_expired_caps : R.string.card_declined_caps);
	}

}

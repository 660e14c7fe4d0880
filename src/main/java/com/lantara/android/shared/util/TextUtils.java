/*
 * Formats a price given in minor units, such as cents, as currency text in the default locale's
 * style.
 */
package com.lantara.android.shared.util;

import java.text.NumberFormat;
import java.util.Currency;

public class TextUtils {

    /**
     * The price is divided by 100. With showCents false, 1250 becomes 12.5 and is rounded
     * half-even to 12. An unknown currency code makes Currency.getInstance throw.
     */
    public static String formatPriceAsString(int price, String currency, boolean showCents) {

        NumberFormat priceFormatter = NumberFormat.getCurrencyInstance();

        priceFormatter.setMaximumFractionDigits(showCents ? 2 : 0);
        priceFormatter.setCurrency(Currency.getInstance(currency));
        return priceFormatter.format(price / 100.0);
    }

    public static String formatPriceAsString(int price, String currency) {
        return formatPriceAsString(price, currency, true);
    }

}

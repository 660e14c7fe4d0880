package com.lantara.creditcardinput.util;

import com.lantara.creditcardinput.data.CreditCard;

import java.util.Calendar;

/**
 Credit Card Utilities.
 */
public class CardUtils {

		/**
		 Get card brand from string
		 @param brandStr
		 @return Brand
		 */
		public static CreditCard.Brand getBrandFromString(String brandStr) {

				// Matching is done on the lower-cased input, so the name lists must hold
				// lower-case entries to ever match; a null argument throws here.
				brandStr = brandStr.toLowerCase();

				// The first list that contains the name wins, so a name in two lists resolves to
				// the earlier brand.
				if (StringUtils.hasAnyName(brandStr, CreditCard.VALID_NAMES_AMERICAN_EXPRESS)) {
						return CreditCard.Brand.AMERICAN_EXPRESS;
				}
				if (StringUtils.hasAnyName(brandStr, CreditCard.VALID_NAMES_DISCOVER)) {
						return CreditCard.Brand.DISCOVER;
				}
				if (StringUtils.hasAnyName(brandStr, CreditCard.VALID_NAMES_DINERS_CLUB)) {
						return CreditCard.Brand.DINERS_CLUB;
				}
				if (StringUtils.hasAnyName(brandStr, CreditCard.VALID_NAMES_JCB)) {
						return CreditCard.Brand.JCB;
				}
				if (StringUtils.hasAnyName(brandStr, CreditCard.VALID_NAMES_MASTERCARD)) {
						return CreditCard.Brand.MASTER_CARD;
				}
				if (StringUtils.hasAnyName(brandStr, CreditCard.VALID_NAMES_VISA)) {
						return CreditCard.Brand.VISA;
				}
				return CreditCard.Brand.UNKNOWN;
		}

		/**
		 Guess card brand based on first set of digits
		 @param cardNumber
		 @return Brand matched by number prefix
		 */
		public static CreditCard.Brand guessBrand(CharSequence cardNumber) {
				// Prefixes are tested in this order and the first hit wins, so a shorter prefix of
				// a later brand cannot shadow an earlier brand's longer one.
				if (StringUtils.hasAnyPrefix(cardNumber, CreditCard.PREFIXES_AMERICAN_EXPRESS)) {
						return CreditCard.Brand.AMERICAN_EXPRESS;
				} else if (StringUtils.hasAnyPrefix(cardNumber, CreditCard.PREFIXES_DISCOVER)) {
						return CreditCard.Brand.DISCOVER;
				} else if (StringUtils.hasAnyPrefix(cardNumber, CreditCard.PREFIXES_DINERS_CLUB)) {
						return CreditCard.Brand.DINERS_CLUB;
				} else if (StringUtils.hasAnyPrefix(cardNumber, CreditCard.PREFIXES_JCB)) {
						return CreditCard.Brand.JCB;
				} else if (StringUtils.hasAnyPrefix(cardNumber, CreditCard.PREFIXES_MASTERCARD)) {
						return CreditCard.Brand.MASTER_CARD;
				} else if (StringUtils.hasAnyPrefix(cardNumber, CreditCard.PREFIXES_VISA)) {
						return CreditCard.Brand.VISA;
				}
				return CreditCard.Brand.UNKNOWN;
		}


		/**
		 Checks the card number to figure out if it's valid
		 @param cardNumber - 1234567898765432
		 @return true if the number passes the Luhn check, false otherwise or if it contains a non-digit
		 */
		public static boolean isValidLuhnNumber(final String cardNumber) {
				// Starts true and flips before use, so the rightmost digit is not doubled and
				// every second digit leftward is. Example "79927398713": sum 70, valid.
				boolean isOdd = true;
				int sum = 0;

				for (int index = cardNumber.length() - 1; index >= 0; index--) {
						char c = cardNumber.charAt(index);
						if (!Character.isDigit(c)) {
								return false;
						}
						// Only ASCII digits reach here in practice; Character.isDigit also accepts
						// other script digits, which parseInt still converts.
						int digit = Integer.parseInt("" + c);
						isOdd = !isOdd;

						if (isOdd) {
								digit *= 2;
						}

						// A doubled digit over 9 has its two digits summed, e.g. 8*2=16 becomes 7.
						if (digit > 9) {
								digit -= 9;
						}

						sum += digit;
				}

				// An empty string gives sum 0 and so counts as valid.
				return sum % 10 == 0;
		}

		/**
		 Normalize a two-digit year into a full year of the current century.
		 @param year int (18 or 2018)
		 @return int i.e. 2018
		 */
		public static Integer normalizeYear(int year) {
				// Only 0..99 is expanded; e.g. 18 in 2018 gives 2000 + 18 = 2018. Negative and
				// three-digit years pass through unchanged.
				if (year < 100 && year >= 0) {
						Calendar calendar = Calendar.getInstance();
						return calendar.get(Calendar.YEAR) / 100 * 100 + year;
				}
				return year;
		}

		/**
		 Represent the state of a card.
		 */
		public enum CardNumberState {
				VALID, PARTIAL, INVALID, EMPTY
		}
}

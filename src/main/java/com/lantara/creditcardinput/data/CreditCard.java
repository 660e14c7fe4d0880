package com.lantara.creditcardinput.data;

import com.lantara.creditcardinput.R;
import com.lantara.creditcardinput.util.CardUtils;

/**
 Card details as entered in the input view.
 */
public class CreditCard {

		// Lower-case names, as CardUtils.getBrandFromString lower-cases its input before matching.
		public static final String[] VALID_NAMES_AMERICAN_EXPRESS = {"american express", "american_express", "americanexpress", "amex"};
		/**
		 * Compared after lower-casing, so "Discover" matches too.
		 */
		public static final String[] VALID_NAMES_DISCOVER = {"discover"};
		public static final String[] VALID_NAMES_DINERS_CLUB = {"diners club", "diners_club", "dinersclub", "diners"};
		public static final String[] VALID_NAMES_JCB = {"jcb"};
		public static final String[] VALID_NAMES_MASTERCARD = {"mastercard", "master card", "master_card"};
		public static final String[] VALID_NAMES_VISA = {"visa"};

		// Number prefixes, tested by CardUtils.guessBrand in brand order.
		public static final String[] PREFIXES_AMERICAN_EXPRESS = {"34", "37"};
		public static final String[] PREFIXES_DISCOVER = {"6011", "644", "645", "646", "647", "648", "649", "65"};
		/**
		 * A number starting "36" is Diners Club and is checked as 14 digits.
		 */
		public static final String[] PREFIXES_DINERS_CLUB = {"300", "301", "302", "303", "304", "305", "309", "36", "38", "39"};
		public static final String[] PREFIXES_JCB = {"35"};
		/**
		 * Together these cover the ranges 2221-2720 and 51-55. "2720" needs its own entry because
		 * 270 and 271 stop short of 272.
		 */
		public static final String[] PREFIXES_MASTERCARD = {"2221", "2222", "2223", "2224", "2225", "2226", "2227", "2228", "2229",
						"223", "224", "225", "226", "227", "228", "229", "23", "24", "25", "26", "270", "271", "2720",
						"51", "52", "53", "54", "55"};
		public static final String[] PREFIXES_VISA = {"4"};

		private final String cardNumber;
		private final int month;
		private final int year;
		private final String cvv;
		private final String zip;

		/**
		 @param cardNumber digits only
		 @param month 1-12
		 @param year two or four digits, as entered
		 @param cvv
		 @param zip postal code, or null
		 */
		public CreditCard(String cardNumber, int month, int year, String cvv, String zip) {
				// Stored as given; nothing is checked here.
				this.cardNumber = cardNumber;
				this.month = month;
				// Kept as entered, e.g. 27. getNormalizedYear gives the four-digit form.
				this.year = year;
				this.cvv = cvv;
				this.zip = zip;
		}

		public String getCardNumber() {
				return cardNumber;
		}

		public int getMonth() {
				return month;
		}

		/**
		 @return the year in four digits, e.g. 27 gives 2027
		 */
		public int getNormalizedYear() {
				return CardUtils.normalizeYear(year);
		}

		public String getCvv() {
				return cvv;
		}

		public String getZip() {
				return zip;
		}

		/**
		 Card brands, with the icon, number length and security code length of each.
		 */
		public enum Brand {
				/**
				 * The number length is the full digit count. The input view groups 15 digits as
				 * 4-6-5.
				 */
				AMERICAN_EXPRESS(R.drawable.ic_card_amex, 15, 4),
				DISCOVER(R.drawable.ic_card_discover, 16, 3),
				DINERS_CLUB(R.drawable.ic_card_diners, 14, 3),
				JCB(R.drawable.ic_card_jcb, 16, 3),
				MASTER_CARD(R.drawable.ic_card_mastercard, 16, 3),
				VISA(R.drawable.ic_card_visa, 16, 3),
				/**
				 * An unrecognised number is checked as 16 digits with a 3-digit code.
				 */
				UNKNOWN(R.drawable.ic_card_unknown, 16, 3);

				private final int imageResource;
				private final int numberLength;
				private final int cvvLength;

				Brand(int imageResource, int numberLength, int cvvLength) {
						this.imageResource = imageResource;
						this.numberLength = numberLength;
						this.cvvLength = cvvLength;
				}

				public int getImageResource() {
						return imageResource;
				}

				public int getNumberLength() {
						return numberLength;
				}

				public int getCvvLength() {
						return cvvLength;
				}
		}
}

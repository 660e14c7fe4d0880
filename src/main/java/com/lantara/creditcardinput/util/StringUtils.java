package com.lantara.creditcardinput.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 String utilities, to handle various edge cases and check strings.
 */
public class StringUtils {

		private static final Pattern NON_DIGIT = Pattern.compile("[^0-9]");
		private static final Pattern SPACE = Pattern.compile(" ");

		/**
		 Return true if this non-null string equals any of the names, else false
		 @param name
		 @param acceptedNames
		 @return boolean
		 */
		public static boolean hasAnyName(String name, String[] acceptedNames) {
				if (name == null) {
						return false;
				}

				for (String validName : acceptedNames) {
						if (name.equals(validName)) {
								return true;
						}
				}

				return false;
		}

		/**
		 * Null input yields false. An empty prefix in the list matches any non-null number.
		 */
		public static boolean hasAnyPrefix(CharSequence cardNumber, String... prefixes) {
				if (cardNumber == null) {
						return false;
				}

				for (String prefix : prefixes) {
						// toString() is called per prefix; the prefix check is case-sensitive and
						// exact.
						if (cardNumber.toString().startsWith(prefix)) {
								return true;
						}
				}

				return false;
		}

		/**
		 Return true if the specified CharSequence is null, empty or only whitespace.
		 @param charSequence
		 @return boolean
		 */
		public static boolean isBlank(CharSequence charSequence) {
				// trim() removes all chars up to U+0020, so control characters count as whitespace
				// too.
				return charSequence == null || charSequence.toString().trim().length() == 0;
		}

		/**
		 Return true if the specified CharSequence is null or empty.
		 @param charSequence
		 @return boolean
		 */
		public static boolean isEmpty(CharSequence charSequence) {
				return charSequence == null || charSequence.length() == 0;
		}

		/**
		 Efficiently remove all non-digits from a string.
		 @param digitsMaybe
		 @return digits
		 */
		public static String removeNonDigits(CharSequence digitsMaybe) {
				// Keeps ASCII 0-9 only; other digit scripts are removed.
				return removePattern(digitsMaybe, NON_DIGIT);
		}

		/**
		 Efficiently remove all characters matching a pattern from a string.
		 @param input
		 @param pattern
		 @return output
		 */
		private static String removePattern(CharSequence input, Pattern pattern) {
				return replaceAll(input, pattern, "");
		}

		/**
		 Efficiently remove all spaces from a string.
		 @param spacesMaybe
		 @return spaceless
		 */
		public static String removeSpaces(CharSequence spacesMaybe) {
				return removePattern(spacesMaybe, SPACE);
		}

		/**
		 Efficiently replace certain characters matching a pattern from a string.
		 @param input
		 @param pattern
		 @param replacement
		 @return output
		 */
		private static String replaceAll(CharSequence input, Pattern pattern, String replacement) {
				Matcher matcher = pattern.matcher(input);
				// The replacement string is interpreted by Matcher, so "$" or "\\" in it act as
				// group references or escapes.
				return matcher.replaceAll(replacement);
		}

}

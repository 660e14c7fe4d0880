package com.lantara.creditcardinput.widget;

/**
 Told when the input view switches between its card number step and its card details step.
 */
public interface OnAnimateListener {

		/**
		 The expiry, CVV and postal code fields are now shown.
		 */
		void OnShowCardDetails();

		/**
		 The card number field is now shown.
		 */
		void OnShowCardNumber();
}

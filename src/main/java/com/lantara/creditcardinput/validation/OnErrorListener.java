package com.lantara.creditcardinput.validation;

/**
 Implemented by fields that can signal invalid input to the user.
 */
public interface OnErrorListener {

		/**
		 * Called after input is rejected. The field shows the error itself.
		 */
		void onError();
}

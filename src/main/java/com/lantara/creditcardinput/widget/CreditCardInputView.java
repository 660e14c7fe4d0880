package com.lantara.creditcardinput.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantara.creditcardinput.R;
import com.lantara.creditcardinput.data.CreditCard;
import com.lantara.creditcardinput.util.CardUtils;
import com.lantara.creditcardinput.util.DebouncedOnEditorActionListener;
import com.lantara.creditcardinput.util.StringUtils;

import java.util.Calendar;
import java.util.Locale;

/**
 Card entry in two steps: first the card number, formatted as typed with its brand icon; once the
 number is complete and valid, the expiry, CVV and postal code fields slide in, with the last four
 digits shown in place of the number. Tapping the last four, or deleting back from an empty expiry,
 returns to the number. Invalid input shakes the field.
 */
public class CreditCardInputView extends LinearLayout {

		private final ImageView mBrandIconView;
		private final CreditCardEditText mNumberView;
		private final View mDetailsView;
		private final TextView mLastFourView;
		private final CreditCardEditText mExpirationView;
		private final CreditCardEditText mCvvView;
		private final CreditCardEditText mZipView;

		/**
		 * Drives formatting and the length checks. Only the number watcher changes it.
		 */
		private CreditCard.Brand mBrand = CreditCard.Brand.UNKNOWN;
		private OnAnimateListener mOnAnimateListener;

		public CreditCardInputView(Context context, AttributeSet attrs) {
				super(context, attrs);
				setOrientation(HORIZONTAL);
				setGravity(Gravity.CENTER_VERTICAL);
				LayoutInflater.from(context).inflate(R.layout.view_credit_card_input, this, true);

				mBrandIconView = (ImageView) findViewById(R.id.cci_brand_icon);
				mNumberView = (CreditCardEditText) findViewById(R.id.cci_card_number);
				mDetailsView = findViewById(R.id.cci_card_details);
				mLastFourView = (TextView) findViewById(R.id.cci_card_last_four);
				mExpirationView = (CreditCardEditText) findViewById(R.id.cci_card_expiration);
				mCvvView = (CreditCardEditText) findViewById(R.id.cci_card_cvv);
				mZipView = (CreditCardEditText) findViewById(R.id.cci_card_zip);

				// These watchers rewrite their own text and rely on being called again with the
				// rewritten text.
				mNumberView.addTextChangedListener(mNumberWatcher);
				mExpirationView.addTextChangedListener(mExpirationWatcher);
				mCvvView.addTextChangedListener(mCvvWatcher);

				// One listener serves all three fields and tells them apart by view. The postal
				// code field has none.
				mNumberView.setOnEditorActionListener(mNextActionListener);
				mExpirationView.setOnEditorActionListener(mNextActionListener);
				mCvvView.setOnEditorActionListener(mNextActionListener);

				// Deleting in an empty field moves back to the previous one; from the expiry, back to the
				// number step.
				mExpirationView.addOnDeleteKeyListener(new CreditCardEditText.OnDeleteKeyListener() {
						@Override
						public void onDeleteKey(EditText edt) {
								if (edt.length() == 0) {
										showCardNumber();
								}
						}
				});
				mCvvView.addOnDeleteKeyListener(new CreditCardEditText.OnDeleteKeyListener() {
						@Override
						public void onDeleteKey(EditText edt) {
								if (edt.length() == 0) {
										mExpirationView.requestFocus();
								}
						}
				});
				mZipView.addOnDeleteKeyListener(new CreditCardEditText.OnDeleteKeyListener() {
						@Override
						public void onDeleteKey(EditText edt) {
								if (edt.length() == 0) {
										mCvvView.requestFocus();
								}
						}
				});

				mLastFourView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
								showCardNumber();
						}
				});
		}

		/**
		 * May be null. Both show methods check before calling it.
		 */
		public void setOnAnimateListener(OnAnimateListener onAnimateListener) {
				mOnAnimateListener = onAnimateListener;
		}

		/**
		 Enters a card number, e.g. from a scan. A complete valid number moves on to the details step.
		 @param number digits, spaces allowed
		 */
		public void setNumber(String number) {
				// Must come before setText. A complete valid number makes the watcher switch to
				// the details step, and calling showCardNumber afterwards would undo that.
				showCardNumber();
				mNumberView.setText(number);
		}

		/**
		 Enters an expiry given as the month digits followed by the year digits: "32027" or "1227"
		 (MMYY).
		 @param expiration
		 */
		public void setExpiration(String expiration) {
				String digits = StringUtils.removeNonDigits(expiration);
				// More than four digits means a four-digit year follows the month.
				if (digits.length() > 4) {
						// e.g. "32027" gives month 3 and year 2027, stored as "0327". Four digits
						// or fewer pass through unchanged, and the expiry watcher formats them.
						int month = Integer.parseInt(digits.substring(0, digits.length() - 4));
						int year = Integer.parseInt(digits.substring(digits.length() - 4));
						digits = String.format(Locale.US, "%02d%02d", month, year % 100);
				}
				mExpirationView.setText(digits);
		}

		/**
		 @return true when the number, expiry and CVV are all complete and valid
		 */
		public boolean hasCard() {
				// The postal code is not required.
				return isNumberValid() && isExpirationValid() && isCvvValid();
		}

		/**
		 @return the entered card; the postal code is null when left blank
		 */
		public CreditCard getCard() {
				String expiration = getExpirationDigits();
				// A partial expiry gives month and year 0.
				int month = expiration.length() == 4 ? Integer.parseInt(expiration.substring(0, 2)) : 0;
				// Two digits here. CreditCard.getNormalizedYear widens the year.
				int year = expiration.length() == 4 ? Integer.parseInt(expiration.substring(2)) : 0;
				String zip = mZipView.getText().toString().trim();

				return new CreditCard(getNumberDigits(), month, year, mCvvView.getText().toString(),
								zip.length() == 0 ? null : zip);
		}

		private void showCardDetails() {
				String digits = getNumberDigits();
				// Both callers check the number is complete first, so at least 14 digits are
				// present.
				mLastFourView.setText(digits.substring(digits.length() - 4));
				mNumberView.setVisibility(GONE);
				mDetailsView.setVisibility(VISIBLE);
				mDetailsView.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_in_left));
				mExpirationView.requestFocus();
				if (mOnAnimateListener != null) {
						mOnAnimateListener.OnShowCardDetails();
				}
		}

		private void showCardNumber() {
				mDetailsView.setVisibility(GONE);
				mNumberView.setVisibility(VISIBLE);
				mNumberView.requestFocus();
				// Cursor at the end, so the next key deletes or adds the last digit.
				mNumberView.setSelection(mNumberView.length());
				if (mOnAnimateListener != null) {
						mOnAnimateListener.OnShowCardNumber();
				}
		}

		private String getNumberDigits() {
				return StringUtils.removeNonDigits(mNumberView.getText());
		}

		private String getExpirationDigits() {
				return StringUtils.removeNonDigits(mExpirationView.getText());
		}

		private boolean isNumberValid() {
				String digits = getNumberDigits();
				// The length must match the brand exactly, e.g. 15 for American Express.
				return digits.length() == mBrand.getNumberLength() && CardUtils.isValidLuhnNumber(digits);
		}

		/**
		 The card stays valid through its whole expiry month.
		 */
		private boolean isExpirationValid() {
				String digits = getExpirationDigits();
				if (digits.length() != 4) {
						return false;
				}
				// e.g. "0327" gives month 3 and year 27, normalized to four digits.
				int month = Integer.parseInt(digits.substring(0, 2));
				int year = CardUtils.normalizeYear(Integer.parseInt(digits.substring(2)));
				Calendar now = Calendar.getInstance();
				int currentYear = now.get(Calendar.YEAR);
				// Calendar.MONTH counts from 0.
				int currentMonth = now.get(Calendar.MONTH) + 1;

				// e.g. in March 2027, "03/27" is valid and "02/27" is not.
				return month >= 1 && month <= 12 &&
								(year > currentYear || (year == currentYear && month >= currentMonth));
		}

		private boolean isCvvValid() {
				// Must equal the brand's length exactly, e.g. 4 for American Express.
				return mCvvView.length() == mBrand.getCvvLength();
		}

		/**
		 Groups the digits as printed on the card: 4-6-5 for American Express, 4-6-4 for Diners Club,
		 4-4-4-4 otherwise.
		 */
		private static String formatNumber(String digits, CreditCard.Brand brand) {
				// e.g. "123456789012345" with breaks 4 and 10 gives "1234 567890 12345".
				int[] breaks = brand == CreditCard.Brand.AMERICAN_EXPRESS || brand == CreditCard.Brand.DINERS_CLUB ?
								new int[]{4, 10} :
								new int[]{4, 8, 12};
				StringBuilder formatted = new StringBuilder(digits);
				// Inserted from the end, so earlier positions stay put.
				for (int i = breaks.length - 1; i >= 0; i--) {
						// Strictly greater, so "1234" gets no trailing space and deleting works.
						if (digits.length() > breaks[i]) {
								formatted.insert(breaks[i], ' ');
						}
				}
				return formatted.toString();
		}

		private final TextWatcher mNumberWatcher = new SimpleTextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
						String digits = StringUtils.removeNonDigits(s);
						CreditCard.Brand brand = CardUtils.guessBrand(digits);
						// Digits beyond the brand's length are cut off, e.g. a 17th digit for a
						// 16-digit brand.
						if (digits.length() > brand.getNumberLength()) {
								digits = digits.substring(0, brand.getNumberLength());
						}

						// Replacing the text calls this watcher again with the formatted number, which then
						// goes on below.
						String formatted = formatNumber(digits, brand);
						if (!formatted.equals(s.toString())) {
								// Returning here stops the brand and completion steps from running
								// twice for one edit.
								s.replace(0, s.length(), formatted);
								return;
						}

						if (brand != mBrand) {
								mBrand = brand;
								mBrandIconView.setImageResource(brand.getImageResource());
								// Replaces any earlier filter on the CVV field.
								mCvvView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(brand.getCvvLength())});
						}

						// A complete number moves on when it passes the Luhn check and shakes when
						// it does not.
						if (digits.length() == brand.getNumberLength()) {
								if (CardUtils.isValidLuhnNumber(digits)) {
										showCardDetails();
								} else {
										mNumberView.onError();
								}
						}
				}
		};

		private final TextWatcher mExpirationWatcher = new SimpleTextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
						String digits = StringUtils.removeNonDigits(s);
						// No month starts with 2-9, so such a digit is taken as the month's second digit.
						if (digits.length() > 0 && digits.charAt(0) > '1') {
								// e.g. typing "3" gives "03". Then "032" shows as "03/2".
								digits = "0" + digits;
						}
						if (digits.length() > 4) {
								// Only MMYY is kept; extra digits are dropped.
								digits = digits.substring(0, 4);
						}

						// The slash appears only once a year digit is there, so deleting that
						// digit also removes the slash.
						String formatted = digits.length() > 2 ? digits.substring(0, 2) + "/" + digits.substring(2) : digits;
						// replace calls this watcher again with the formatted text, which then
						// goes on below.
						if (!formatted.equals(s.toString())) {
								s.replace(0, s.length(), formatted);
								return;
						}

						// A full expiry is checked at once, without waiting for the next action.
						if (digits.length() == 4) {
								if (isExpirationValid()) {
										mCvvView.requestFocus();
								} else {
										mExpirationView.onError();
								}
						}
				}
		};

		private final TextWatcher mCvvWatcher = new SimpleTextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
						// The length filter keeps the CVV from going past this length.
						if (s.length() == mBrand.getCvvLength()) {
								mZipView.requestFocus();
						}
				}
		};

		/**
		 The keyboard's next action moves on only from a valid field, and shakes an invalid one.
		 */
		private final TextView.OnEditorActionListener mNextActionListener = new DebouncedOnEditorActionListener() {
				@Override
				public boolean doOnEditorAction(TextView v, int actionId, KeyEvent event) {
						if (v == mNumberView) {
								if (isNumberValid()) {
										showCardDetails();
								} else {
										mNumberView.onError();
								}
						} else if (v == mExpirationView) {
								if (isExpirationValid()) {
										mCvvView.requestFocus();
								} else {
										mExpirationView.onError();
								}
						} else {
								if (isCvvValid()) {
										mZipView.requestFocus();
								} else {
										mCvvView.onError();
								}
						}
						// Always consumes the action, so the keyboard's default next or done never
						// runs for these fields.
						return true;
				}
		};

		/**
		 * Empty before and on methods, so the watchers here only implement afterTextChanged.
		 */
		private abstract static class SimpleTextWatcher implements TextWatcher {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
		}
}

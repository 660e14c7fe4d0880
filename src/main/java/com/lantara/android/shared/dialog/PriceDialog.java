/*
 * Shows a dialog with an optional name field and a price field, and hands the name and the price
 * back to the hosting activity. newInstance packs the title, name, starting price, currency code,
 * name editability and a callback tag into the arguments, and onCreateDialog reads them back to
 * set up the views. While the user types, a TextWatcher keeps only the digits, treats them as
 * hundredths, caps them, rewrites the field as a currency string and stores the amount in mPrice.
 * OK passes the name field's text, mPrice and the callback tag to Callback.onPriceSet, and Cancel
 * only dismisses.
 */
package com.lantara.android.shared.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.lantara.android.shared.R;
import com.lantara.android.shared.util.LogUtils;
import com.lantara.android.shared.util.TextUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.NumberFormat;
import java.util.Currency;

/**
 * Dialog for entering an item name and price
 */
public class PriceDialog extends DialogFragment {
    private static final String TAG = LogUtils.makeLogTag(PriceDialog.class);

    public interface Callback {
        /**
         * price is the starting price given to newInstance if the user never typed; otherwise it
         * is the typed digits as an int, for example 1234 for 12.34. tag is the callbackTag given
         * to newInstance, returned unchanged.
         */
        void onPriceSet(String itemName, int price, String tag);
    }

    private static final String EXTRA_NAME = "extra_name";
    private static final String EXTRA_PRICE = "extra_price";
    private static final String EXTRA_CURRENCYCODE = "extra_currencyCode";
    private static final String EXTRA_CALLBACKTAG = "callbackTag";
    private static final String EXTRA_ISTITLEEDITABLE = "extra_isTitleEditable";
    /**
     * Read in onCreate and passed back with every onPriceSet, letting a host that opens several
     * price dialogs tell their answers apart.
     */
    private String mCallbackTag;
    private Callback mCallback;
    /**
     * Holds the starting price until the user types, then the value the watcher last parsed.
     */
    private int mPrice;
    private String mCurrencyCode;
    private EditText mPriceView;
    private NumberFormat mNumberFormat;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The hosting activity must implement Callback; otherwise attaching fails with a
            // ClassCastException that names the activity.
            mCallback = (Callback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement Callbacks");
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Only show if no fragment with this tag is already added
        if(manager.findFragmentByTag(tag) == null){
            super.show(manager, tag);
        }
    }

    public static PriceDialog newInstance(String title, String name, int price, String currencyCode,
                                          boolean isTitleEditable, String callbackTag) {
        PriceDialog f = new PriceDialog();
        Bundle args = new Bundle();
        // onCreateDialog reads the title back under this same literal key.
        args.putString("com.lantara.android.extra.TITLE", title);
        args.putString(EXTRA_NAME, name);
        args.putInt(EXTRA_PRICE, price);
        args.putString(EXTRA_CURRENCYCODE, currencyCode);
        args.putBoolean(EXTRA_ISTITLEEDITABLE, isTitleEditable);
        args.putString(EXTRA_CALLBACKTAG, callbackTag);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Asks for the soft keyboard to be shown as soon as the dialog window appears.
        getDialog().getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCallbackTag = getArguments().getString(EXTRA_CALLBACKTAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_price, null);

        String title = getArguments().getString("com.lantara.android.extra.TITLE");
        String name = getArguments().getString(EXTRA_NAME);
        mPrice = getArguments().getInt(EXTRA_PRICE, 0);
        mCurrencyCode = getArguments().getString(EXTRA_CURRENCYCODE);
        boolean isTitleEditable = getArguments().getBoolean(EXTRA_ISTITLEEDITABLE);

        mNumberFormat = NumberFormat.getCurrencyInstance();
        // mCurrencyCode must be a valid ISO 4217 code, because Currency.getInstance throws for an
        // unknown code and for null. getCurrencyInstance follows the default locale, so symbol
        // placement and separators come from the locale while the currency comes from this code.
        Currency currency = Currency.getInstance(mCurrencyCode);
        mNumberFormat.setCurrency(currency);

        final EditText nameView = (EditText) dialogView.findViewById(R.id.name);
        nameView.setText(name);

        mPriceView = (EditText) dialogView.findViewById(R.id.price);
        // The field starts empty and shows the starting price only as a hint, so the first typed
        // digit starts a fresh amount instead of editing the old one. For example, typing 5 gives
        // the digits "5", which shows as 0.05.
        mPriceView.setHint(TextUtils.formatPriceAsString(mPrice, mCurrencyCode));
        mPriceView.setSelection(mPriceView.length());
        mPriceView.addTextChangedListener(mPriceTextChangedListener);

        // When the name is editable, its field is shown and takes focus. Otherwise it is hidden
        // and the price field takes focus, but the hidden field still holds the passed name, which
        // OK returns.
        if (isTitleEditable) {
            nameView.setVisibility(View.VISIBLE);
            nameView.requestFocus();
        } else {
            nameView.setVisibility(View.GONE);
            mPriceView.requestFocus();
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(dialogView)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String name = nameView.getText().toString();
                                // Sends mPrice as the watcher last set it, not the price field's
                                // text.
                                mCallback.onPriceSet(name, mPrice, mCallbackTag);
                            }
                        }
                )
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }
                )
                .create();
    }

    private TextWatcher mPriceTextChangedListener = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            // The listener is taken off while the field is rewritten below, since setText would
            // otherwise call afterTextChanged again from inside itself. It is put back at the end.
            mPriceView.removeTextChangedListener(mPriceTextChangedListener);

            // Strips every non-digit, including the currency symbol and separators the previous
            // rewrite inserted, so each change re-reads the whole amount from its digits. For
            // example, typing 5 after "$12.34" gives "$12.345" and the digits "12345".
            String value = editable.toString().replaceAll("[\\D]", "");

            // Max of 99999. BigDecimal takes digit strings of any length.
            if (value.length() > 0 && new BigDecimal(value).compareTo(new BigDecimal(99999)) > 0) {
                // With two decimal places this caps the price at 999.99.
                value = "99999";
            }

            try {
                // Deleting every digit leaves an empty string. new BigDecimal("") then throws
                // NumberFormatException: the empty field shows the hint again, so mPrice goes
                // back to the price the hint shows.
                BigDecimal minorUnits = new BigDecimal(value).setScale(2,
                        BigDecimal.ROUND_FLOOR);
                // divVar is 100, and divide keeps the two-place scale of minorUnits. So "12345"
                // becomes 12345.00 / 100 = 123.45.
                BigDecimal divVar = new BigDecimal(Math.pow(10, 2));
                BigDecimal parsed = minorUnits.divide(divVar, BigDecimal.ROUND_FLOOR);

                // The result follows the default locale, for example "$123.45" for USD in a US
                // locale.
                String formatted = mNumberFormat.format(parsed);

                // mPrice then becomes 123.45 × 100 = 12345, the digit string as an int, which the
                // 99999 cap keeps small.
                mPriceView.setText(formatted);

                // Move cursor after text.
                mPriceView.setSelection(formatted.length());

                // No decimals. Storing points.
                mPrice = parsed.multiply(divVar, MathContext.DECIMAL32).intValue();
            } catch (NumberFormatException ex) {
                // The field is left as it is, and only mPrice is reset to the starting price.
                Log.e(TAG, "Error with number formatter.", ex);
                mPrice = getArguments().getInt(EXTRA_PRICE, 0);
            }

            // Put back on every path, including after the catch, so later edits are still
            // reformatted.
            mPriceView.addTextChangedListener(mPriceTextChangedListener);
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Do nothing.
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Do nothing.
        }
    };

}

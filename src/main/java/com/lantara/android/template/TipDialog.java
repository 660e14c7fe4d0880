/*
 * Lets the user choose a tip for a ride. Preset buttons give 15, 20 or 25 percent of the subtotal,
 * and a custom button opens the amount field for typing. Amounts are integer cents: the dialog's
 * own TextWatcher reformats each edit as currency and keeps mTipFinal in step, and the confirm
 * button passes mTipFinal to the hosting activity's Callback. The dialog is created through
 * newInstance so that onCreateDialog finds the subtotal, initial tip and currency code in its
 * arguments, and the host must implement Callback or onAttach throws.
 */
package com.lantara.android.template;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.lantara.android.shared.analytics.AnalyticsHelper;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.RideUtils;
import com.lantara.android.shared.util.TextUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Map;

public class TipDialog extends DialogFragment implements TextWatcher, View.OnClickListener {
    private static final String TAG = TipDialog.class.getSimpleName();

    private static final String EXTRA_SUBTOTAL = "EXTRA_SUBTOTAL";
    private static final String EXTRA_TIP = "EXTRA_TIP";
    private static final String EXTRA_CURRENCYCODE = "EXTRA_CURRENCYCODE";
    private String mCurrencyCode;
    private Button mFifteenView;
    private Button mTwentyView;
    private Button mTwentyFiveView;
    private Button mCustomView;
    private EditText mTipView;

    /**
     * These amounts are in cents: the initial tip from the arguments, the tip that confirm will
     * send, and the subtotal that percentages are taken from.
     */
    private int mTipInit = 0;
    private int mTipFinal = 0;
    private int mTotal = 0;
    private String current = "";
    private NumberFormat m_format;
    private Callback mCallback;

    public interface Callback {
        void UseTip(int amount);
    }

    @Override
    public void onClick(View view) {
        // Every button is reset to the normal background before the tapped one is marked, so only
        // one looks pressed.
        resetButtons();
        int id = view.getId();
        if (id == R.id.b_tip_fifteen) {
            trackTip(15);
            setButtonPressed(mFifteenView);
            setTipPercent(15);
        } else if(id == R.id.b_tip_twenty) {
            trackTip(20);
            setButtonPressed(mTwentyView);
            setTipPercent(20);
        } else if (id == R.id.b_tip_twenty_five) {
            trackTip(25);
            setButtonPressed(mTwentyFiveView);
            setTipPercent(25);
        } else if (id == R.id.b_tip_custom) {
            // The -1 tells trackTip to log the custom-tip event, and the 0 passed to setTipPercent
            // selects the editable path.
            trackTip(-1);
            setButtonPressed(mCustomView);
            setTipPercent(0);
        }
    }

    private void trackTip(int percent) {
        if(getActivity()!=null) {
            Map<String, Object> properties = AnalyticsHelper.Companion.getInstance().getDefaultProperties(getActivity(), RideUtils.getRide(getActivity()));
            if (percent==-1) {
                AnalyticsHelper.Companion.getInstance().track(getActivity(), getString(R.string.analytics_event_custom_tip_button_clicked), properties);
            } else {
                int tip = calculateTip(percent);
                properties.put(getString(R.string.analytics_key_percent), percent);
                properties.put(getString(R.string.analytics_key_amount), tip);
                AnalyticsHelper.Companion.getInstance().track(getActivity(), getString(R.string.analytics_event_suggested_tip_button_clicked), properties);
            }
        }
    }

    private void setButtonPressed(Button btn) {
        btn.setBackgroundResource(R.drawable.btn_client_tip_pressed);
    }

    private void setTipPercent(int percent) {
        if (percent > 0) {
            mTipFinal = calculateTip(percent);
            // A preset tip makes the field non-focusable so it cannot be edited. The custom path
            // turns focus in touch mode back on and forces the soft keyboard to show.
            mTipView.setFocusable(false);
            updateTip(mTipFinal);
        } else {
            mTipView.setFocusableInTouchMode(true);
            mTipView.requestFocus();
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(mTipView, InputMethodManager.SHOW_FORCED);
            // The custom path starts from the initial tip; the watcher reparses that text and sets
            // mTipFinal from it.
            updateTip(mTipInit);

        }
    }

    /**
     * Integer division truncates: 15 percent of a 1999-cent subtotal is 29985 / 100 = 299 cents.
     */
    private int calculateTip(int percentage) {
        return percentage * mTotal / 100;
    }

    private void resetButtons() {
        mFifteenView.setBackgroundResource(R.drawable.btn_client_tip);
        mTwentyView.setBackgroundResource(R.drawable.btn_client_tip);
        mTwentyFiveView.setBackgroundResource(R.drawable.btn_client_tip);
        mCustomView.setBackgroundResource(R.drawable.btn_client_tip);
    }

    /**
     * The values go into the arguments Bundle, which the framework keeps when it recreates the
     * fragment, and onCreateDialog reads them back.
     */
    public static TipDialog newInstance(int subtotal, int tip, String currencyCode) {
        TipDialog tipDialog = new TipDialog();
        Bundle extras = new Bundle();
        extras.putInt(EXTRA_SUBTOTAL, subtotal);
        extras.putInt(EXTRA_TIP, tip);
        extras.putString(EXTRA_CURRENCYCODE, currencyCode);
        tipDialog.setArguments(extras);
        return tipDialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context must implement Callback; a failed cast is rethrown with a message
            // that names the context.
            mCallback = (Callback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement Callbacks");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        if (bundle != null) {
            mTotal = bundle.getInt(EXTRA_SUBTOTAL, 0);
            // mTotal is read first, so the default used when no tip was passed is 20 percent of
            // this subtotal. Without arguments all amounts stay 0 and mCurrencyCode stays null.
            mTipInit = bundle.getInt(EXTRA_TIP, calculateTip(20));
            mCurrencyCode = bundle.getString(EXTRA_CURRENCYCODE);
        }

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_tip, null);
        mFifteenView = (Button) view.findViewById(R.id.b_tip_fifteen);
        mFifteenView.setOnClickListener(this);
        mTwentyView = (Button) view.findViewById(R.id.b_tip_twenty);
        mTwentyView.setOnClickListener(this);
        mTwentyFiveView = (Button) view.findViewById(R.id.b_tip_twenty_five);
        mTwentyFiveView.setOnClickListener(this);
        mCustomView = (Button) view.findViewById(R.id.b_tip_custom);
        mCustomView.setOnClickListener(this);

        Currency currency = Currency.getInstance(mCurrencyCode);
        m_format = NumberFormat.getCurrencyInstance();
        m_format.setCurrency(currency);

        mTipView = (EditText) view.findViewById(R.id.et_tip_value);
        // This first updateTip runs before the watcher is attached, so its text is not reparsed.
        // setBaseTip below runs with the watcher in place and so sets mTipFinal.
        updateTip(mTipInit);
        mTipView.setSelection(mTipView.length());
        mTipView.addTextChangedListener(this);

        setBaseTip();

        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(getString(R.string.add_tip))
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Confirm sends mTipFinal; a negative value shows an invalid-tip
                                // dialog instead of calling back.
                                if (mTipFinal>=0) {
                                    mCallback.UseTip(mTipFinal);
                                } else {
                                    DialogUtils.ShowSimpleDialog(getActivity(), getString(R.string.invalid_tip), getString(R.string.invalid_tip_text));
                                }
                            }
                        }
                )
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    private void setBaseTip() {
        // An initial tip of zero selects 15 percent. With a 2000-cent subtotal, 300 picks 15, 400
        // picks 20 and 500 picks 25, while any other value, such as 350, opens the custom field
        // with that amount.
        if(mTipInit==0 || mTipInit==calculateTip(15)) {
            setButtonPressed(mFifteenView);
            setTipPercent(15);
        } else if (mTipInit==calculateTip(20)) {
            setButtonPressed(mTwentyView);
            setTipPercent(20);
        } else if (mTipInit==calculateTip(25)) {
            setButtonPressed(mTwentyFiveView);
            setTipPercent(25);
        } else {
            setButtonPressed(mCustomView);
            setTipPercent(0);
        }
    }

    private void updateTip(int amount) {
        mTipView.setText(TextUtils.formatPriceAsString(amount, mCurrencyCode));
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The watcher detaches itself while it rewrites the text, because setText would otherwise
        // call afterTextChanged again and recurse.
        mTipView.removeTextChangedListener(this);
        // All non-digits, including currency symbols and separators, are stripped, so the digits
        // read as a cent count: typing 5 after "$12.34" gives 12345.
        String cleanString = editable.toString().replaceAll("[\\D]", "");

        try {
            // Empty text, or a digit string too large for an int, throws here. The catch logs it,
            // the text stays as edited and mTipFinal keeps its previous value.
            int val = Integer.valueOf(cleanString);
            // Values above 99999 cents are capped, so typed amounts stop at 999.99.
            if (val>99999) {
                cleanString="99999";
            }

            BigDecimal parsed = new BigDecimal(cleanString).setScale(2, BigDecimal.ROUND_FLOOR);
            // Dividing the scale-2 value by 100 with floor rounding keeps two decimals, so
            // 12345.00 becomes 123.45 for display. Multiplying back by 100 below recovers 12345 as
            // the cent count.
            BigDecimal formattedDecimal = parsed.divide(new BigDecimal(Math.pow(10,2)), BigDecimal.ROUND_FLOOR);

            String formatted = m_format.format(formattedDecimal);

            current = formatted;
            mTipView.setText(formatted);
            mTipView.setSelection(formatted.length());

            // Set the final tip in cents
            mTipFinal = formattedDecimal.multiply(new BigDecimal(Math.pow(10,2)), MathContext.DECIMAL32).intValue();

        } catch (NumberFormatException e) {
            Log.e(TAG, "Error with number formatter.", e);

        }

        // The watcher is reattached here for the next edit, on both the success path and the
        // failure path.
        mTipView.addTextChangedListener(this);
    }
}

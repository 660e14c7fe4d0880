/*
 * Shows a quote's pricing breakdown in an alert dialog with a single OK button. newInstance
 * serialises the Quote to JSON with Gson and stores it, with a prepay flag and a round-trip flag,
 * in the fragment arguments. onCreate parses the quote back, and onCreateDialog reads the flags,
 * sets the title and builds the content through initializeView. initializeView fills an inflated
 * layout: it hides the estimate rows when the estimate is invalid and reveals the optional price
 * rows only for positive amounts. getDurationUnit and getDistanceUnit supply the unit words for
 * the per-rate labels.
 */
package com.lantara.android.template;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lantara.android.sdk.model.Quote;
import com.lantara.android.shared.util.TextUtils;
import com.lantara.android.shared.util.UnitUtils;
import com.google.gson.Gson;

public class QuoteDialog extends DialogFragment {
    /**
     * Rebuilt from the arguments in onCreate and read by every later method, so it must be
     * non-null before onCreateDialog runs.
     */
    private Quote mQuote;
    /**
     * Set in onCreateDialog before initializeView runs, because initializeView uses it to show or
     * hide the prepay row.
     */
    private boolean isPrePay;

    private static final String EXTRA_ISPREPAY = "isPrePay";
    private static final String EXTRA_ISROUNDTRIP = "isRoundTrip";

    /**
     * Shortcut for a quote that is neither prepaid nor round trip.
     */
    public static QuoteDialog newInstance(Quote quote) {
        return newInstance(quote, false, false);
    }

    public static QuoteDialog newInstance(Quote quote, boolean isPrePay, boolean isRoundTrip) {
        QuoteDialog frag = new QuoteDialog();
        Bundle args = new Bundle();

        // The quote travels in the Bundle as a JSON string, and the arguments are restored when
        // the fragment is recreated, so onCreate rebuilds it from this string each time.
        String json = new Gson().toJson(quote);
        // The key is a literal rather than a constant, and onCreate reads the same literal, so the
        // two must stay identical.
        args.putString("EXTRA_QUOTE", json);
        args.putBoolean(EXTRA_ISPREPAY, isPrePay);
        args.putBoolean(EXTRA_ISROUNDTRIP, isRoundTrip);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String quoteJson = getArguments().getString("EXTRA_QUOTE");
        mQuote = new Gson().fromJson(quoteJson, Quote.class);
        // A missing or "null" JSON string gives a null quote. No dialog is built for it, so
        // initializeView(), which dereferences mQuote straight away, never runs, and the fragment
        // is dismissed.
        if (mQuote == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both flags default to false when absent, and isPrePay must be assigned here, before
        // initializeView is called below.
        isPrePay = getArguments().getBoolean(EXTRA_ISPREPAY, false);
        boolean isRoundTrip = getArguments().getBoolean(EXTRA_ISROUNDTRIP, false);

        View v = initializeView();

        // A round trip gets the base quote title followed by the one-way title in parentheses,
        // which marks the figures as covering a single leg; otherwise only the base title is used.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(isRoundTrip ?
                        String.format("%s (%s)", getString(R.string.quote), getString(R.string.one_way_title)) :
                        getString(R.string.quote))
                .setView(v)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The only button, which just closes the dialog.
                        dismiss();
                    }
                });
        return builder.create();
    }

    /**
     * Duration is cast to int before the division by 60, so a 150-second duration shows as 2
     * minutes, truncated. Distance goes from meters to the pricing's distance unit and is also
     * truncated to an int before its abbreviation is appended.
     */
    private View initializeView() {
        // Read once and passed to every price formatting call, so every amount in the dialog
        // shares this currency.
        String currency = mQuote.getPricing().getCurrency();
        // inflate
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_quote, null);
        // trip estimate rows, only shown for a valid estimate
        if (mQuote.isValidEstimate()) {
            // duration
            ((TextView)dialogView.findViewById(R.id.tv_quote_duration_label)).setText(getString(R.string.trip_duration) + getString(R.string.symbol_colon));
            ((TextView)dialogView.findViewById(R.id.tv_quote_duration)).setText(getResources().getQuantityString(R.plurals.numMinutes, (int)mQuote.getDuration()/60, (int)mQuote.getDuration()/60));
            // distance
            ((TextView)dialogView.findViewById(R.id.tv_quote_distance_label)).setText(getString(R.string.trip_distance) + getString(R.string.symbol_colon));
            ((TextView)dialogView.findViewById(R.id.tv_quote_distance)).setText(String.format(
                    "%s %s",
                    (int)UnitUtils.MetersToLocaleDistance(
                            mQuote.getDistance(),
                            mQuote.getPricing().getRateDistanceUnit()),
                    UnitUtils.DistanceUnitAbbreviation(
                            getActivity(),
                            mQuote.getPricing().getRateDistanceUnit())));
            // total
            ((TextView)dialogView.findViewById(R.id.tv_quote_total_label)).setText(getString(R.string.estimated_total) + getString(R.string.symbol_colon));
            ((TextView)dialogView.findViewById(R.id.tv_quote_total)).setText(TextUtils.formatPriceAsString(mQuote.getTotal(), currency));
        } else {
            // With an invalid estimate, none of the duration, distance or total rows appear, and
            // only the rate breakdown below is shown.
            dialogView.findViewById(R.id.quote_tablerow_duration).setVisibility(View.GONE);
            dialogView.findViewById(R.id.quote_tablerow_distance).setVisibility(View.GONE);
            dialogView.findViewById(R.id.quote_tablerow_total).setVisibility(View.GONE);
        }
        // prepay message
        dialogView.findViewById(R.id.quote_tablerow_prepay).setVisibility(isPrePay ?
                View.VISIBLE :
                View.GONE);
        // base fare
        ((TextView)dialogView.findViewById(R.id.tv_quote_base_fare_label)).setText(getString(R.string.base_fare) + getString(R.string.symbol_colon));
        ((TextView)dialogView.findViewById(R.id.tv_quote_base_fare)).setText(TextUtils.formatPriceAsString(mQuote.getPricing().getBaseFare(), currency));
        // rate per distance
        if (mQuote.getPricing().getRateDistance() > 0) {
            // The row is made visible only for a positive rate; otherwise it keeps whatever
            // visibility the layout gives it.
            dialogView.findViewById(R.id.tr_quote_per_distance).setVisibility(View.VISIBLE);
            ((TextView)dialogView.findViewById(R.id.tv_quote_rate_per_distance_label)).setText(getString(R.string.rate_per_unit, getDistanceUnit()) + getString(R.string.symbol_colon));
            ((TextView)dialogView.findViewById(R.id.tv_quote_rate_per_distance)).setText(TextUtils.formatPriceAsString(mQuote.getPricing().getRateDistance(), currency));
        }
        // rate per duration
        if (mQuote.getPricing().getRateDuration() > 0) {
            // The label comes from getDurationUnit, so a duration precision of 3600 seconds gives
            // an hour label and 300 seconds gives a five-minute label.
            dialogView.findViewById(R.id.tr_quote_per_duration).setVisibility(View.VISIBLE);
            ((TextView)dialogView.findViewById(R.id.tv_quote_rate_per_duration_label)).setText(getString(R.string.rate_per_unit, getDurationUnit()) + getString(R.string.symbol_colon));
            ((TextView)dialogView.findViewById(R.id.tv_quote_rate_per_duration)).setText(TextUtils.formatPriceAsString(mQuote.getPricing().getRateDuration(), currency));
        }
        // rate per passenger
        if (mQuote.getPricing().getRatePerPassenger() > 0) {
            dialogView.findViewById(R.id.tr_quote_per_passenger).setVisibility(View.VISIBLE);
            ((TextView)dialogView.findViewById(R.id.tv_quote_rate_per_passenger_label)).setText(getString(R.string.rate_per_unit, getString(R.string.passenger)) + getString(R.string.symbol_colon));
            ((TextView)dialogView.findViewById(R.id.tv_quote_rate_per_passenger)).setText(TextUtils.formatPriceAsString(mQuote.getPricing().getRatePerPassenger(), currency));
        }
        // surcharge
        if (mQuote.getSurcharge() > 0) {
            // The surcharge is checked on the quote itself, not on its pricing object.
            dialogView.findViewById(R.id.tr_quote_surcharge).setVisibility(View.VISIBLE);
            ((TextView)dialogView.findViewById(R.id.tv_quote_surcharge_label)).setText(getString(R.string.surcharge) + getString(R.string.symbol_colon));
            ((TextView)dialogView.findViewById(R.id.tv_quote_surcharge)).setText(TextUtils.formatPriceAsString(mQuote.getSurcharge(), currency));
        }

        // tax/tip/fee add spacing and then display their lines if they have values
        if (mQuote.getTax() > 0 || mQuote.getTip() > 0 || mQuote.getFee() > 0) {
            // The spacer appears if at least one of tax, tip or fee is positive, even if the other
            // two rows stay hidden.
            dialogView.findViewById(R.id.quote_space_tax_tip_fee).setVisibility(View.VISIBLE);
        }

        // tax
        if (mQuote.getTax() > 0) {
            dialogView.findViewById(R.id.tr_quote_tax).setVisibility(View.VISIBLE);
            ((TextView)dialogView.findViewById(R.id.tv_quote_tax_label)).setText(getString(R.string.tax) + getString(R.string.symbol_colon));
            ((TextView)dialogView.findViewById(R.id.tv_quote_tax)).setText(TextUtils.formatPriceAsString(mQuote.getTax(), currency));
        }
        // tip
        if (mQuote.getTip() > 0) {
            dialogView.findViewById(R.id.tr_quote_tip).setVisibility(View.VISIBLE);
            ((TextView)dialogView.findViewById(R.id.tv_quote_tip_label)).setText(getString(R.string.tip) + getString(R.string.symbol_colon));
            ((TextView)dialogView.findViewById(R.id.tv_quote_tip)).setText(TextUtils.formatPriceAsString(mQuote.getTip(), currency));
        }
        // fee
        if (mQuote.getFee() > 0) {
            dialogView.findViewById(R.id.tr_quote_fee).setVisibility(View.VISIBLE);
            ((TextView)dialogView.findViewById(R.id.tv_quote_fee_label)).setText(getString(R.string.fee) + getString(R.string.symbol_colon));
            ((TextView)dialogView.findViewById(R.id.tv_quote_fee)).setText(TextUtils.formatPriceAsString(mQuote.getFee(), currency));
        }

        // discount row top level. only display for positive values
        if (mQuote.getDiscount() > 0) {
            // The discount is stored as a positive amount and shown with the minus symbol in
            // front, so a discount of 5 reads as minus 5 in the quote currency.
            dialogView.findViewById(R.id.tr_quote_discount).setVisibility(View.VISIBLE);
            ((TextView)dialogView.findViewById(R.id.tv_quote_discount_label)).setText(getString(R.string.discount) + getString(R.string.symbol_colon));
            ((TextView)dialogView.findViewById(R.id.tv_quote_discount)).setText(getString(R.string.symbol_minus) + TextUtils.formatPriceAsString(mQuote.getDiscount(), currency));
        }

        // The view is returned without being attached, so the AlertDialog builder becomes its
        // parent through setView.
        return dialogView;
    }

    /**
     * The precision is a number of seconds. Exactly 3600 gives the hour string; any other value
     * becomes a plural of whole minutes by integer division, so 300 gives 5 minutes and values
     * under 60 give 0.
     */
    private String getDurationUnit() {
        int durationSeconds = mQuote.getPricing().getRateDurationPrecision();
        if(durationSeconds == 3600) {
            return getString(R.string.hour);
        }
        return getResources().getQuantityString(R.plurals.numMinutes, durationSeconds/60, durationSeconds/60);
    }

    /**
     * Any unit value other than 1 falls through to mile.
     */
    private String getDistanceUnit() {
        // 1 = kilometers
        if (mQuote.getPricing().getRateDistanceUnit() == 1) {
            return getString(R.string.kilometer);
        }
        return getString(R.string.mile);
    }
}

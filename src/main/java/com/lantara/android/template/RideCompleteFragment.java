/*
 * Shows the summary of a finished ride: the fare breakdown, the tip, the driver's photo and
 * rating, and the steps to tip, rate and close the screen. The ride comes from the base fragment
 * as mRide and is redrawn by updateViews after creation and whenever the base reports an update.
 * Tipping, rating and driver-preference changes show a progress dialog, check the session, then
 * queue a Volley request tagged with this fragment; on success they refresh the ride so the screen
 * picks up the new state. A low or high rating leads to fetching user metadata and offering to
 * mark the driver as rejected or preferred, with mUserMetadata and mPreferenceType carrying state
 * from the fetch to the dialog's button.
 */
package com.lantara.android.template;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.AcceptedDriver;
import com.lantara.android.sdk.model.DriveSession;
import com.lantara.android.sdk.model.Rating;
import com.lantara.android.sdk.model.Surcharge;
import com.lantara.android.sdk.model.Transaction;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.model.UserMetadata;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.adapter.LineItemAdapter;
import com.lantara.android.shared.analytics.AnalyticsHelper;
import com.lantara.android.shared.model.LineItem;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.RideUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.TextUtils;
import com.lantara.android.shared.util.ViewUtils;
import com.lantara.android.shared.widget.CircleImageView;
import com.lantara.android.template.utils.RatingUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Handles taps on the tip card and the done button through onClick, and receives the rider's
 * rating from RatingDialog through onSubmit.
 */
public class RideCompleteFragment extends BaseRideFragment implements View.OnClickListener, RatingDialog.Callback {
    /**
     * Internal keys for the two preference flows; they are only compared with equals and never
     * shown to the rider.
     */
    private static final String DIALOG_DRIVER_PREFERENCE_PREFERRED =  "driver_preference_preferred";
    private static final String DIALOG_DRIVER_PREFERENCE_REJECTED =  "driver_preference_rejected";

    private TextView mTipView;
    private TextView mRateTitle;
    private RatingBar mRateView;
    private CircleImageView mProfileView;
    private TextView mTotalView;
    private TextView mSubtotalView;
    private TextView mTaxFeesSurchargesView;
    private TableRow mDiscountContainer;
    private TextView mDiscountView;
    /**
     * Shared by every network flow and replaced each time a new flow starts; doGetUserMetadata
     * builds no dialog of its own and reuses the one doRateDriver opened, so one spinner spans
     * both requests.
     */
    private ProgressDialog mProgressDialog;
    private CardView tipContainer;
    private ImageView mEditTipIcon;
    /**
     * Resolved once in onCreate and reapplied to the tip card while payment is not complete, so
     * the card shows touch feedback only when tipping is still possible.
     */
    private Drawable selectableItemDrawable;
    private float cardElevationPx;
    /**
     * Set only just before the preference dialog is shown; the dialog's button reads it, so it
     * must not be read before a metadata fetch has succeeded.
     */
    private UserMetadata mUserMetadata;
    /**
     * Empty until a preference dialog is shown; an empty value matches neither key, so the button
     * callback would then add no driver.
     */
    private String mPreferenceType = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectableItemDrawable = getSelectableItemDrawable();
        // Converted once here rather than on every updateViews call; 4 dp is turned into pixels
        // for this screen's density and used as the tip card's raised elevation.
        int cardElevation = 4;
        cardElevationPx = ViewUtils.convertDpToPx(getResources().getDisplayMetrics(), cardElevation);
    }

    /**
     * Looks up the theme's selectableItemBackground attribute to get a resource id, recycles the
     * TypedArray as soon as that id is read, then loads the drawable; if the attribute is missing
     * the id falls back to 0.
     */
    private Drawable getSelectableItemDrawable() {
        int[] attrs = new int[]{R.attr.selectableItemBackground};
        TypedArray typedArray = getActivity().obtainStyledAttributes(attrs);
        int resourceId = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        return ContextCompat.getDrawable(getActivity(), resourceId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ride_confirmed_complete, container, false);
    }

    /**
     * Skipped when the fragment is detached; the target fragment is this one so the dialog can
     * deliver the result back through onSubmit, and the ride id tells it which ride is being
     * rated.
     */
    private void showRatingDialog() {
        if(getActivity() != null){
            RatingDialog dialog = RatingDialog.newInstance(mRide.getId());
            dialog.setTargetFragment(this, getId());
            dialog.show(getActivity().getSupportFragmentManager(), RatingDialog.class.getSimpleName());
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mProfileView = (CircleImageView) view.findViewById(R.id.iv_ride_confirmed_profile);
        mSubtotalView = (TextView) view.findViewById(R.id.subtotal);
        mTipView = (TextView) view.findViewById(R.id.tv_ride_confirmed_complete_tip);
        mRateTitle = (TextView) view.findViewById(R.id.tv_ride_confirmed_complete_rate);
        mTaxFeesSurchargesView = (TextView) view.findViewById(R.id.tax_fees_surcharges);
        mDiscountView = (TextView) view.findViewById(R.id.discount);
        mTotalView = (TextView) view.findViewById(R.id.total);
        mDiscountContainer = (TableRow) view.findViewById(R.id.discount_container);
        mRateView = (RatingBar) view.findViewById(R.id.rb_ride_confirmed_complete);
        // Turns the RatingBar into a button: returning true consumes every event, so the bar never
        // changes its own stars, and only a finger lift opens the rating dialog and logs the tap;
        // down and cancel only toggle the pressed look. updateViews removes this listener once the
        // ride is rated.
        mRateView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP){
                    AnalyticsHelper.Companion.getInstance().track(getActivity(), getString(R.string.analytics_event_rate_driver_button_clicked));
                    showRatingDialog();
                    v.setPressed(false);
                }

                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    v.setPressed(true);
                }

                if(event.getAction() == MotionEvent.ACTION_CANCEL){
                    v.setPressed(false);
                }

                return true;
            }
        });

        TableRow tableRowCharges = (TableRow) view.findViewById(R.id.ride_confirmed_complete_tablerow_charges);
        // Opens the charge breakdown only when the ride has a transaction and pricing, and only if
        // at least one line item came out.
        tableRowCharges.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mRide == null || mRide.getTransaction() == null || mRide.getPricing() == null) return;
                List<LineItem> lineItemList = getChargeLineItems(mRide.getTransaction(), mRide.getPricing().getCurrency());
                if(!lineItemList.isEmpty()) showChargesDialog(lineItemList);
            }
        });

        mEditTipIcon = (ImageView) view.findViewById(R.id.imageview_ride_confirmed_complete_edit_tip);

        tipContainer = (CardView) view.findViewById(R.id.cv_ride_confirmed_complete_tip);
        tipContainer.setOnClickListener(this);

        Button doneButton = (Button) view.findViewById(R.id.b_ride_confirmed_complete);
        doneButton.setOnClickListener(this);

        updateViews();
    }

    /**
     * Builds one line per surcharge in the transaction's list, whatever its amount, then one line
     * each for waiting, tolls, fees and tax only when that value is above zero. For example,
     * waiting 0, tolls 250 and tax 30 give a Tolls line and a Tax line. A null transaction gives
     * an empty list.
     */
    private List<LineItem> getChargeLineItems(Transaction transaction, String currency){
        List<LineItem> lineItemList = new ArrayList<>();

        if(transaction == null) return lineItemList;

        if(transaction.getSurcharges() != null && !transaction.getSurcharges().isEmpty()){
            for(Surcharge surcharge : transaction.getSurcharges()){
                LineItem lineItem = LineItem.create(surcharge.getDescription(), TextUtils.formatPriceAsString(surcharge.getAmount(), currency));
                lineItemList.add(lineItem);
            }
        }

        if(transaction.getWaiting() > 0){
            LineItem lineItem = LineItem.create(getString(R.string.waiting_time), TextUtils.formatPriceAsString(transaction.getWaiting(), currency));
            lineItemList.add(lineItem);
        }

        if(transaction.getTolls() > 0){
            LineItem lineItem = LineItem.create(getString(R.string.tolls), TextUtils.formatPriceAsString(transaction.getTolls(), currency));
            lineItemList.add(lineItem);
        }

        if(transaction.getFee() > 0){
            LineItem lineItem = LineItem.create(getString(R.string.fees), TextUtils.formatPriceAsString(transaction.getFee(), currency));
            lineItemList.add(lineItem);
        }

        if(transaction.getTax() > 0){
            LineItem lineItem = LineItem.create(getString(R.string.tax), TextUtils.formatPriceAsString(transaction.getTax(), currency));
            lineItemList.add(lineItem);
        }

        return lineItemList;
    }

    /**
     * The adapter is passed a null click listener, so the rows only display amounts and do nothing
     * when tapped.
     */
    private void showChargesDialog(List<LineItem> chargesList){
        new AlertDialog.Builder(getActivity())
            .setTitle(getString(R.string.other_charges))
            .setAdapter(new LineItemAdapter(getActivity(), chargesList), null)
            .show();
    }

    @Override
    void onRideUpdated() {
        updateViews();
    }

    @Override
    void onRideRefreshStarted() {
    }

    /**
     * Does nothing when there is no ride. The price section runs only when transaction, pricing
     * and currency are all present; the driver and rating sections run on their own. Each text is
     * written only when the new formatted string differs from what is shown, so repeated refreshes
     * leave unchanged views alone.
     */
    void updateViews(){
        if(mRide == null) return;
        if(mRide.getTransaction() != null && mRide.getPricing() != null && mRide.getPricing().getCurrency() != null) {
            String currency = mRide.getPricing().getCurrency();
            Transaction transaction = mRide.getTransaction();

            String subtotalString = TextUtils.formatPriceAsString(transaction.getSubtotal(), currency);
            if(!mSubtotalView.getText().toString().contentEquals(subtotalString)) {
                mSubtotalView.setText(subtotalString);
            }

            // This row shows the single sum from getCharges, while the tapped breakdown lists the
            // items separately.
            String taxFeesSurchargesString = TextUtils.formatPriceAsString(getCharges(mRide.getTransaction()), currency);
            if(!mTaxFeesSurchargesView.getText().toString().contentEquals(taxFeesSurchargesString)) {
                mTaxFeesSurchargesView.setText(taxFeesSurchargesString);
            }

            // The discount row is hidden rather than shown as zero when there is no positive
            // discount.
            if(transaction.getDiscount() > 0){
                mDiscountContainer.setVisibility(View.VISIBLE);
                String discountString = TextUtils.formatPriceAsString(transaction.getDiscount(), currency);
                if(!mDiscountView.getText().toString().contentEquals(discountString)) {
                    mDiscountView.setText(discountString);
                }
            }else{
                mDiscountContainer.setVisibility(View.GONE);
            }

            // A positive tip is shown as the tip label, a colon and the amount; otherwise the text
            // reads no tip added once payment is complete, or asks the rider to add a tip while it
            // is not.
            if(transaction.getTip() > 0)
            {
                String str = getString(R.string.tip).concat(getString(R.string.symbol_colon)) + " " + TextUtils.formatPriceAsString(transaction.getTip(), currency);
                if(!mTipView.getText().toString().contentEquals(str)) {
                    mTipView.setText(str);
                }
            }else{
                mTipView.setText(getString(transaction.getStatus() == Transaction.PaymentStatus.Complete.getValue() ? R.string.no_tip_added : R.string.add_tip));
            }

            // Once payment is complete the card is flattened, loses its ripple and hides the edit
            // icon; a tap still reaches onClick, which then shows a toast instead of the tip
            // dialog.
            if(transaction.getStatus() == Transaction.PaymentStatus.Complete.getValue()){
                tipContainer.setCardElevation(0);
                tipContainer.setForeground(null);
                mEditTipIcon.setVisibility(View.GONE);
            }else{
                tipContainer.setCardElevation(cardElevationPx);
                tipContainer.setForeground(selectableItemDrawable);
                mEditTipIcon.setVisibility(View.VISIBLE);
            }

            String str = TextUtils.formatPriceAsString(transaction.getAmount(), currency);
            if(!mTotalView.getText().toString().contentEquals(str)) {
                mTotalView.setText(str);
            }
        }

        if(mRide.getAcceptedDriver() != null){
            AcceptedDriver acceptedDriver = mRide.getAcceptedDriver();
            if(acceptedDriver.getDriver() != null) {
                DriveSession driveSession = acceptedDriver.getDriver();
                // The photo is loaded only when its URL is not empty; the same profile drawable
                // serves as placeholder and as error image, so a failed load still shows a face.
                if(!android.text.TextUtils.isEmpty(driveSession.getPhoto())){
                    Glide.with(getActivity())
                            .load(driveSession.getPhoto())
                            .apply(new RequestOptions()
                                    .placeholder(R.drawable.ic_profile_big)
                                    .error(R.drawable.ic_profile_big))
                            .into(mProfileView);
                }

                if(driveSession.getFirstName() != null){
                    mRateTitle.setText(getString(R.string.rate_your_experience_with, driveSession.getFirstName()));
                }else{
                    mRateTitle.setText(getString(R.string.rate_your_experience));
                }
            }
        }

        // Must run after the driver section because it overwrites the title set there. The stored
        // rating is halved for the star bar, so 7 shows as 3.5 stars, and -1 from RatingUtils
        // hides the bar. Removing the touch listener stops the rating dialog from opening again.
        if(mRide.isRatedByRider()){
            int rating = RatingUtils.getRating(mRide.getId());
            if(rating == -1){
                mRateView.setVisibility(View.GONE);
            }else{
                mRateView.setVisibility(View.VISIBLE);
                mRateView.setRating((float) rating / 2);
            }

            mRateView.setOnTouchListener(null);
            mRateTitle.setText(getString(R.string.driver_rated));
        }
    }

    /**
     * Adds the surcharge, waiting, tolls, fee and tax totals as ints; for example 100 + 0 + 250 +
     * 50 + 30 gives 430 in the transaction's units before formatting.
     */
    private int getCharges(Transaction transaction){
        return transaction.getSurcharge() + transaction.getWaiting() + transaction.getTolls() +
            transaction.getFee() + transaction.getTax();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The tap is logged before the check, so analytics count attempts even when tipping is
        // refused.
        if(id == R.id.cv_ride_confirmed_complete_tip) {
            AnalyticsHelper.Companion.getInstance().track(getActivity(), getString(R.string.analytics_event_add_tip_button_clicked));
            if(isRideCharged()){
                showCantTipMessage();
            }else{
                showTipDialog();
            }
        } else if(id == R.id.b_ride_confirmed_complete) {
            checkRideFinished(false);
        }
    }

    private void showCantTipMessage() {
        if(getActivity() == null) return;
        Toast.makeText(getActivity(), getString(R.string.error_tip_ride_charged), Toast.LENGTH_SHORT).show();
    }

    /**
     * True only when the transaction exists and its payment status equals the Complete value; a
     * ride without a transaction counts as not charged.
     */
    private boolean isRideCharged(){
        return mRide != null && mRide.getTransaction() != null && mRide.getTransaction().getStatus() == Transaction.PaymentStatus.Complete.getValue();
    }

    private void showTipDialog(){
        // Needs the activity, transaction, pricing and currency; if any is missing the tap is
        // dropped with no message.
        if(getActivity() == null || mRide == null || mRide.getTransaction() == null || mRide.getPricing() == null || mRide.getPricing().getCurrency() == null) return;

        Transaction transaction = mRide.getTransaction();
        String currency = mRide.getPricing().getCurrency();

        // The dialog gets the subtotal and current tip so it can show amounts in the ride's
        // currency.
        TipDialog.newInstance(transaction.getSubtotal(), transaction.getTip(), currency)
                .show(getActivity().getSupportFragmentManager(), "tipDialog");

    }

    /**
     * Walks the rider through up to two confirmations before closing. Since && binds tighter than
     * ||, the tip prompt appears when tipping is not skipped and either there is no transaction,
     * or the tip is zero or less and payment is not complete. Choosing yes reruns this with the
     * tip check skipped, which moves on to the rating check. For example, tip 0, payment pending
     * and ride already rated gives the tip prompt, and yes then closes the screen through
     * mCallback.
     */
    private void checkRideFinished(boolean doNotCheckTip){
        Transaction transaction = mRide.getTransaction();
        if(!doNotCheckTip && (transaction == null || transaction.getTip() <= 0 && transaction.getStatus() != Transaction.PaymentStatus.Complete.getValue())){
            // When the fragment is detached or not resumed no dialog is built, and the done tap
            // has no effect.
            if(getActivity() == null || !isResumed()) return;

            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.ride_not_tipped_title))
                    .setMessage(getString(R.string.ride_not_tipped_message))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            checkRideFinished(true);
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        }else if(!mRide.isRatedByRider()){
            if(getActivity() == null || !isResumed()) return;

            // Choosing yes here closes the screen even though the driver was not rated; no just
            // leaves the rider on this screen.
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.ride_not_rated_title))
                    .setMessage(getString(R.string.ride_not_rated_message))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mCallback.onRideComplete();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        }else{
            mCallback.onRideComplete();
        }
    }

    /**
     * Add tip to ride
     * If success we refresh the ride
     * @param amount    The amount to tip
     */
    private void doTipRide(final int amount){
        // The progress dialog is opened before the session check and handed to it, so the spinner
        // covers both the check and the request.
        if(getActivity() == null) return;
        mProgressDialog = DialogUtils.BuildProgressDialog(getActivity());
        mProgressDialog.show();
        SessionUtils.validateSession(getActivity(), mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if(getActivity() == null) return;
                // The request is tagged with this fragment so onStop can cancel it; the amount is
                // sent as given, with no check here.
                VolleyHelper.getInstance(getActivity()).addToRequestQueue(RequestHelper.getInstance(getActivity()).BuildTipRideRequest(
                        SessionUtils.getAccessToken(getActivity()),
                        mRide.getId(),
                        amount,
                        new Response.Listener() {
                            @Override
                            public void onResponse(Object response) {
                                if(getActivity() == null) return;

                                // The tip amount is added to the default analytics properties of
                                // the current ride before the event is logged.
                                Map<String, Object> defaultProperties = AnalyticsHelper.Companion.getInstance().getDefaultProperties(getActivity(), RideUtils.getRide(getActivity()));
                                defaultProperties.put(getString(R.string.analytics_key_amount), amount);
                                AnalyticsHelper.Companion.getInstance().track(getActivity(), getString(R.string.analytics_event_tip_added), defaultProperties);
                                mProgressDialog.dismiss();
                                // The screen is not updated directly; doRefreshRide from the base
                                // class reloads the ride so the new tip can appear.
                                doRefreshRide(false);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if(getActivity() == null) return;

                                mProgressDialog.dismiss();
                                ErrorHelper.handleError(getActivity(), error, null);

                            }
                        }).setTag(RideCompleteFragment.this));
            }
        });
    }

    /**
     * Sends the rating and feedback from RatingDialog for the current ride, following the same
     * progress dialog, session check and tagged request pattern as doTipRide.
     */
    private void doRateDriver(final int rating, final String feedback){
        if(getActivity() == null) return;
        mProgressDialog = DialogUtils.BuildProgressDialog(getActivity());
        mProgressDialog.show();
        SessionUtils.validateSession(getActivity(), mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if(getActivity() == null) return;
                VolleyHelper.getInstance(getActivity()).addToRequestQueue(RequestHelper.getInstance(getActivity()).BuildRateDriverRequest(
                    SessionUtils.getAccessToken(getActivity()),
                    mRide.getId(),
                    rating,
                    feedback,
                    new Response.Listener<Rating>() {
                        @Override
                        public void onResponse(Rating response) {
                            if(getActivity() == null) return;
                            // Uses the rating the server returns rather than the submitted value
                            // and saves it by ride id for updateViews. Ratings of 3 or less start
                            // the rejected-driver flow and 9 or more the preferred flow; both
                            // leave the progress dialog open for doGetUserMetadata to close, while
                            // 4 to 8 close it here.
                            int rating = response.getRating();
                            RatingUtils.setRating(mRide.getId(), rating);
                            if(rating <= 3) {
                                doGetUserMetadata(DIALOG_DRIVER_PREFERENCE_REJECTED);
                            } else if(rating >= 9) {
                                doGetUserMetadata(DIALOG_DRIVER_PREFERENCE_PREFERRED);
                            } else {
                                mProgressDialog.dismiss();
                            }
                            // Runs in every success case, so the ride refresh and any metadata
                            // fetch are in flight together.
                            doRefreshRide(false);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if(getActivity() == null) return;
                            mProgressDialog.dismiss();
                            ErrorHelper.handleError(getActivity(), error, null);
                        }
                    }).setTag(RideCompleteFragment.this));
            }
        });
    }

    /**
     * Fetches the user's preferred and rejected driver lists, then decides whether to offer the
     * preference dialog for the given type. It relies on mProgressDialog already being open and
     * closes it on either outcome.
     */
    private void doGetUserMetadata(final String preferenceType){
        if(getActivity() == null) return;
        SessionUtils.validateSession(getActivity(), mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if(getActivity() == null) return;
                VolleyHelper.getInstance(getActivity()).addToRequestQueue(RequestHelper.getInstance(getActivity()).BuildGetUserMetadataRequest(
                    SessionUtils.getAccessToken(getActivity()),
                    new Response.Listener<UserMetadata>() {
                        @Override
                        public void onResponse(UserMetadata response) {
                            if(getActivity() == null) return;
                            mProgressDialog.dismiss();
                            // A null response, or a driver already in the matching list, ends the
                            // flow quietly with no dialog.
                            if(response != null && shouldShowDriverPreferenceDialog(response.getPreferredDrivers(), response.getRejectedDrivers(), preferenceType)) {
                                mUserMetadata = response;
                                showDriverPreferencesDialog(preferenceType);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if(getActivity() == null) return;
                            mProgressDialog.dismiss();
                            ErrorHelper.handleError(getActivity(), error, null);
                        }
                    }).setTag(RideCompleteFragment.this));
            }
        });
    }

    /**
     * The type is stored before the resume check, so it is kept even when no dialog ends up shown.
     * Any type other than the preferred key gets the rejected message.
     */
    private void showDriverPreferencesDialog(String preferenceType) {
        mPreferenceType = preferenceType;
        String message;

        if(preferenceType.equals(DIALOG_DRIVER_PREFERENCE_PREFERRED)) {
            message = getString(R.string.set_driver_preference_preferred_message);
        } else {
            message = getString(R.string.set_driver_preference_rejected_message);
        }

        if(getActivity() == null || !isResumed()) return;

        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.set_driver_preference).concat(getString(R.string.symbol_question)))
                .setMessage(message)
                .setPositiveButton(getString(R.string.set_preference), mSetDriverPreferenceDialogCallback)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Builds a User carrying only the accepted driver's id and adds it to the matching list taken
     * from mUserMetadata, or to a new list when that one is null. Only that one list is set in the
     * update parameters.
     */
    private DialogInterface.OnClickListener mSetDriverPreferenceDialogCallback = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            String driverId = mRide.getAcceptedDriver().getDriver().getDriver();
            User user = new User();
            user.setId(driverId);
            UserMetadata.UserMetadataUpdateParams updateParams = new UserMetadata.UserMetadataUpdateParams();

            if(mPreferenceType.equals(DIALOG_DRIVER_PREFERENCE_PREFERRED)) {
                if(mUserMetadata.getPreferredDrivers() == null) {
                    updateParams.preferredDrivers = new ArrayList<>();
                } else {
                    updateParams.preferredDrivers = mUserMetadata.getPreferredDrivers();
                }

                updateParams.preferredDrivers.add(user);
            } else if(mPreferenceType.equals(DIALOG_DRIVER_PREFERENCE_REJECTED)) {
                if(mUserMetadata.getRejectedDrivers() == null) {
                    updateParams.rejectedDrivers = new ArrayList<>();
                } else {
                    updateParams.rejectedDrivers = mUserMetadata.getRejectedDrivers();
                }

                updateParams.rejectedDrivers.add(user);
            }

            doUpdateUserMetadata(updateParams);
        }
    };

    /**
     * Returns false when the ride has no accepted driver id, and also when the list for this type
     * is null, so a user with no such list yet is never offered the dialog. Otherwise it is true
     * only if the driver is absent: with a preferred list of a and b, driver c gives true and
     * driver a gives false.
     */
    private boolean shouldShowDriverPreferenceDialog(List<User> preferredDrivers, List<User> rejectedDrivers, String preferenceType) {
        if(mRide.getAcceptedDriver() == null || mRide.getAcceptedDriver().getDriver() == null || mRide.getAcceptedDriver().getDriver().getDriver() == null) {
            return false;
        }
        List<User> drivers = null;
        String acceptedDriverId = mRide.getAcceptedDriver().getDriver().getDriver();
        if(preferenceType.equals(DIALOG_DRIVER_PREFERENCE_PREFERRED)) {
            drivers = preferredDrivers;
        } else if(preferenceType.equals(DIALOG_DRIVER_PREFERENCE_REJECTED)) {
            drivers = rejectedDrivers;
        }
        if(drivers != null) {
            for(User u : drivers) {
                // Each listed user is assumed to have a non-null id, since equals is called on it.
                if(u.getId().equals(acceptedDriverId)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Called by RatingDialog through its target fragment with the rider's chosen rating and text.
     */
    @Override
    public void onSubmit(int rating, String feedback) {
        doRateDriver(rating, feedback);
    }

    /**
     * Sends the edited preference lists; on success it confirms with a toast and refreshes the
     * ride, and on error it closes the spinner and hands the error to ErrorHelper.
     */
    private void doUpdateUserMetadata(final UserMetadata.UserMetadataUpdateParams updateParams){
        if(getActivity() == null) return;
        mProgressDialog = DialogUtils.BuildProgressDialog(getActivity());
        mProgressDialog.show();
        SessionUtils.validateSession(getActivity(), mProgressDialog, new SessionUtils.Callback() {
           @Override
           public void onSessionValid() {
               if(getActivity() == null) return;
               VolleyHelper.getInstance(getActivity()).addToRequestQueue(RequestHelper.getInstance(getActivity()).BuildUpdateUserMetadataRequest(
                   SessionUtils.getAccessToken(getActivity()),
                   updateParams,
                   new Response.Listener() {
                       @Override
                       public void onResponse(Object response) {
                           if(getActivity() == null) return;
                           mProgressDialog.dismiss();
                           Toast.makeText(getActivity(), getString(R.string.driver_preference_updated), Toast.LENGTH_SHORT).show();
                           doRefreshRide(false);
                       }
                   },
                   new Response.ErrorListener() {
                       @Override
                       public void onErrorResponse(VolleyError error) {
                           if(getActivity() == null) return;
                           mProgressDialog.dismiss();
                           ErrorHelper.handleError(getActivity(), error, null);
                       }
                   }).setTag(RideCompleteFragment.this));
           }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Every request here is tagged with this fragment, so stopping cancels all of them and
        // their callbacks never run; their progress dialog is closed here instead.
        if(VolleyHelper.getInstance(getActivity()).getRequestQueue() != null){
            VolleyHelper.getInstance(getActivity()).getRequestQueue().cancelAll(this);
        }
        if(mProgressDialog != null){
            mProgressDialog.dismiss();
        }
    }

    /**
     * Public entry point that passes a chosen tip amount straight to doTipRide.
     */
    public void UseTip(int amount){
        doTipRide(amount);
    }
}

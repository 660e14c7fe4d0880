/*
 * Collects a payment card, either typed into the card input view or scanned with card.io once
 * camera permission is granted. It turns the card into a Stripe token and saves that token, with
 * an optional label, to the API. The payment status extra, read once in onCreate, decides two
 * things: whether an overdue-balance notice is loaded from the failed-rides request, and whether a
 * successful save is followed by a reconcile request before the activity finishes with RESULT_OK.
 * One progress dialog is shared by the whole chain of tokenize, save and reconcile, and it is
 * dismissed at the chain's end, on any error, or in onStop.
 */
package com.lantara.android.template;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.analytics.AnalyticsHelper;
import com.lantara.android.shared.unpaidRides.UnpaidRidesDialog;
import com.lantara.android.shared.util.CardUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.LogUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.TextUtils;
import com.lantara.creditcardinput.data.CreditCard;
import com.lantara.creditcardinput.widget.CreditCardInputView;
import com.lantara.creditcardinput.widget.OnAnimateListener;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import io.card.payment.CardIOActivity;

import java.util.List;

public class AddPaymentMethodActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    public static final String TAG = LogUtils.makeLogTag(AddPaymentMethodActivity.class);
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * with any other code are ignored there.
     */
    private static final int REQUEST_PERMISSION_CAMERA = 0;

    private CreditCardInputView mCreditCardInputView;
    private EditText mLabel;
    private TextInputLayout mLabelInputLayout;
    /**
     * Created in doTokenizeCreditCard and kept showing across the asynchronous token, save and
     * reconcile steps, so each step's callbacks dismiss this same instance.
     */
    private ProgressDialog mProgressDialog;
    /**
     * -1 means no payment status was supplied; then no notice is shown and a saved card finishes
     * the activity directly.
     */
    private int mStatusInt = -1;
    private TextView mNoticeView;
    private LinearLayout mNoticeContainer;
    private Button mSaveCardView;
    /**
     * Visible only in the multi-currency case, where tapping the notice opens the unpaid-rides
     * list.
     */
    private TextView mClickNoticeView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_payment_method);

        if (getIntent() != null) {
            // A missing extra yields the -1 default, which is the same as launching without an
            // intent.
            mStatusInt = getIntent().getIntExtra("com.lantara.android.extra.PAYMENT_STATUS", -1);
        }

        // Show message describing case, if applicable
        if (mStatusInt != -1) {
            // These views are looked up only inside this branch, so they stay null when no status
            // is given; showNotice and the failed-rides callback depend on that.
            mNoticeView = (TextView) findViewById(R.id.tv_add_payment_method_notice);
            mClickNoticeView = (TextView) findViewById(R.id.add_payment_method_click_notice);
            mNoticeContainer = (LinearLayout) findViewById(R.id.add_payment_method_notice_container);

            // The outstanding-balance text needs the failed rides, so it is filled in later by the
            // asynchronous request; every other status gets its text synchronously.
            if (mStatusInt == CardUtils.CODE_OUTSTANDING_BALANCE) {
                doGetFailedRides();
            } else {
                String noticeText = CardUtils.getNoticeText(this, mStatusInt);
                showNotice(noticeText);
            }
        }

        mLabelInputLayout = (TextInputLayout) findViewById(R.id.dr_add_card_label_inputlayout);

        mCreditCardInputView = (CreditCardInputView) findViewById(R.id.dr_add_payment_method_creditcardinputview);
        // The label field is shown only while the card details side is displayed; INVISIBLE rather
        // than GONE keeps its layout space, so the view does not shift.
        mCreditCardInputView.setOnAnimateListener(new OnAnimateListener() {
            @Override
            public void OnShowCardDetails() {
                mLabelInputLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void OnShowCardNumber() {
                mLabelInputLayout.setVisibility(View.INVISIBLE);
            }
        });

        mSaveCardView = (Button) findViewById(R.id.b_add_payment_method_save);
        mSaveCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a complete card the click does nothing and gives no feedback.
                if (mCreditCardInputView.hasCard()) {
                    AnalyticsHelper.Companion.getInstance().track(AddPaymentMethodActivity.this,
                            getString(R.string.analytics_event_save_payment_method_button_clicked));

                    // Converts the widget's card into a Stripe card; validation problems surface
                    // later in the token callback's onError.
                    Card card = createStripeCard(mCreditCardInputView.getCard());
                    doTokenizeCreditCard(card);
                }
            }
        });

        mLabel = (EditText) findViewById(R.id.dr_add_card_label);
        // Not focusable, so a tap does not open the keyboard; the label is normally picked from
        // the chooser dialog, and only the "Other" choice makes it editable.
        mLabel.setFocusable(false);
        mLabel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Opening only on ACTION_UP gives one dialog per tap, and returning true for every
                // event stops the EditText from handling the touch itself.
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                    new AlertDialog.Builder(AddPaymentMethodActivity.this)
                            .setTitle(getString(R.string.set_card_label))
                            .setItems(
                                    getResources().getStringArray(R.array.dr_card_label_options),
                                    mLabelDialogClickListener)
                            .show();
                }

                return true;
            }
        });
        mLabel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // Once the label gains focus, show the keyboard
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            showLabelKeyboard();
                        }
                    });
                }
            }
        });

        setToolbarBack();

        FrameLayout cardIOLayout = (FrameLayout) findViewById(R.id.fl_cardio_container);
        cardIOLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.Companion.getInstance().track(AddPaymentMethodActivity.this,
                        getString(R.string.analytics_event_scan_card_button_clicked));

                int permissionCheck = ContextCompat.checkSelfPermission(AddPaymentMethodActivity.this, Manifest.permission.CAMERA);

                // Without permission, the rationale dialog is shown first when Android reports
                // that an explanation is due; otherwise the request goes straight to the system
                // prompt. Either way, scanning resumes in onRequestPermissionsResult.
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(AddPaymentMethodActivity.this, Manifest.permission.CAMERA)) {
                        new AlertDialog.Builder(AddPaymentMethodActivity.this)
                                .setTitle(getString(R.string.camera_requested))
                                .setMessage(getString(R.string.dr_permission_camera_rational))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        ActivityCompat.requestPermissions(AddPaymentMethodActivity.this,
                                                new String[]{Manifest.permission.CAMERA},
                                                REQUEST_PERMISSION_CAMERA);
                                    }
                                }).show();
                    } else {
                        ActivityCompat.requestPermissions(AddPaymentMethodActivity.this,
                                new String[]{Manifest.permission.CAMERA},
                                REQUEST_PERMISSION_CAMERA);
                    }
                } else {
                    // Permission is already held, so scanning starts at once.
                    sendToCardIoActivity();
                }
            }
        });
    }

    /**
     * Builds the Stripe card from number, month, normalized year, CVV and ZIP; no checks are done
     * here.
     */
    private Card createStripeCard(CreditCard card) {
        int month = card.getMonth();
        int year = card.getNormalizedYear();

        return new Card.Builder(
                card.getCardNumber(),
                month, year,
                card.getCvv())
                .addressZip(card.getZip())
                .build();
    }

    /**
     * Starts card.io scanning with manual entry and confirmation turned off and an expiry date
     * required; the result arrives in onActivityResult.
     */
    private void sendToCardIoActivity() {
        // Send to CardIO scanning
        Intent scanIntent = new Intent(AddPaymentMethodActivity.this, CardIOActivity.class);

        // disable manual entry button after scanning
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);
        // set card guide color
        scanIntent.putExtra(CardIOActivity.EXTRA_GUIDE_COLOR, ContextCompat.getColor(this, R.color.lantara_blue));
        // disable confirmation after scanning
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_CONFIRMATION, true);
        // hide card io logo
        scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);
        // not launched from PayPal
        scanIntent.putExtra("io.card.payment.intentSenderIsPayPal", false);
        // require expiry date
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);

        // Request code 1000 must match the check in onActivityResult, or the scan result is
        // dropped.
        startActivityForResult(scanIntent, 1000);
    }

    /**
     * Needs mNoticeView, which is looked up only when a payment status was given, so call this
     * only on that path.
     */
    void showNotice(String text) {
        mNoticeView.setText(text);
        mNoticeView.setVisibility(View.VISIBLE);
    }

    /**
     * Try to create a token on Stripe from the information we have been provided.
     *
     * @param card Card information from user.
     */
    private void doTokenizeCreditCard(Card card) {
        // This dialog stays up through the token, save and optional reconcile steps; only their
        // final or error callbacks dismiss it.
        mProgressDialog = DialogUtils.BuildProgressDialog(this);
        mProgressDialog.show();

        Stripe stripe = new Stripe(this);
        // Packages whose name ends in ".debug" use the dev key resource; all others use the prod
        // key.
        stripe.setDefaultPublishableKey(
                getString(getPackageName().endsWith(".debug") ?
                        R.string.stripe_dev :
                        R.string.stripe_prod));

        stripe.createToken(
                card,
                new TokenCallback() {
                    public void onSuccess(Token token) {
                        // If the activity is already finishing, the callback drops the result and
                        // leaves the UI alone.
                        if (isFinishing()) {
                            return;
                        }

                        // The progress dialog is left showing, because the save request continues
                        // the chain.
                        doSaveCreditCardToken(token.getId());
                    }

                    public void onError(Exception error) {
                        if (isFinishing()) {
                            return;
                        }

                        // On a token failure the chain stops here and the Stripe error message is
                        // shown in a toast.
                        mProgressDialog.dismiss();
                        Toast.makeText(AddPaymentMethodActivity.this, error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Save a token to the API for the currently logged in user.
     *
     * @param stripeToken Token string created on Stripe.
     */
    private void doSaveCreditCardToken(final String stripeToken) {
        // The label is read now, so edits made after tapping save are not sent; it is empty when
        // no option was chosen or "Other" was left blank.
        final String cardLabel = mLabel.getText().toString();

        // The shared progress dialog is passed along to the session check; the save request is
        // queued only once the session is valid.
        SessionUtils.validateSession(this, mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                VolleyHelper.getInstance(AddPaymentMethodActivity.this).addToRequestQueue(
                        RequestHelper.getInstance(AddPaymentMethodActivity.this).BuildCreateCardRequest(SessionUtils.getAccessToken(AddPaymentMethodActivity.this),
                                stripeToken,
                                cardLabel,
                                new Response.Listener() {
                                    @Override
                                    public void onResponse(Object response) {
                                        if (isFinishing()) {
                                            return;
                                        }

                                        Toast.makeText(AddPaymentMethodActivity.this, "Card added.", Toast.LENGTH_SHORT).show();
                                        // For an outstanding balance the dialog stays up and
                                        // reconciliation runs next; otherwise the flow ends here
                                        // with RESULT_OK.
                                        if (mStatusInt == CardUtils.CODE_OUTSTANDING_BALANCE) {
                                            doReconcileFailedRides();
                                        } else {
                                            mProgressDialog.dismiss();
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (isFinishing()) {
                                            return;
                                        }

                                        mProgressDialog.dismiss();
                                        // The dialog is dismissed first, so the error handling
                                        // shown by ErrorHelper is not covered by the progress
                                        // dialog.
                                        ErrorHelper.handleError(AddPaymentMethodActivity.this, error, null);
                                    }
                                }
                        ).setTag(AddPaymentMethodActivity.this));
            }
        });
    }

    /**
     * Final step on the outstanding-balance path: it asks the API to reconcile failed rides with
     * the newly saved card. Only its success callback finishes the activity; on error the dialog
     * closes and the user stays on this screen.
     */
    private void doReconcileFailedRides() {
        SessionUtils.validateSession(this, mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                VolleyHelper.getInstance(AddPaymentMethodActivity.this).addToRequestQueue(
                        RequestHelper.getInstance(AddPaymentMethodActivity.this).BuildReconcileFailedRidesRequest(
                                SessionUtils.getAccessToken(AddPaymentMethodActivity.this),
                                new Response.Listener() {
                                    @Override
                                    public void onResponse(Object response) {
                                        if (isFinishing()) {
                                            return;
                                        }

                                        mProgressDialog.dismiss();
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (isFinishing()) {
                                            return;
                                        }

                                        mProgressDialog.dismiss();
                                        ErrorHelper.handleError(AddPaymentMethodActivity.this, error);
                                    }
                                }
                        ).setTag(this));
            }
        });
    }

    /**
     * Loads the user's failed rides to fill the overdue notice; it runs only when the status is
     * the outstanding-balance code, which is also when the notice views were looked up.
     */
    private void doGetFailedRides() {
        SessionUtils.validateSession(this,
                new SessionUtils.Callback() {
                    @Override
                    public void onSessionValid() {
                        VolleyHelper.getInstance(AddPaymentMethodActivity.this).addToRequestQueue(
                                RequestHelper.getInstance(AddPaymentMethodActivity.this).BuildGetFailedRidesRequest(
                                        SessionUtils.getAccessToken(AddPaymentMethodActivity.this),
                                        new Response.Listener<List<Ride>>() {
                                            @Override
                                            public void onResponse(List<Ride> rides) {
                                                if (isFinishing()) {
                                                    return;
                                                }

                                                // With no failed rides, whether the list is null or
                                                // empty, the whole notice container is hidden.
                                                if (rides == null || rides.size() == 0) {
                                                    mNoticeContainer.setVisibility(View.GONE);
                                                } else {
                                                    mNoticeContainer.setVisibility(View.VISIBLE);
                                                    // When all rides share one currency, a single total
                                                    // is shown. For example, two rides in the same
                                                    // currency add up through calculateBalance and are
                                                    // formatted with the first ride's currency, which
                                                    // equals the others' currency here.
                                                    if (rides.size() == 1 || CardUtils.hasSingleCurrencyFailedRides(rides)) {
                                                        int balance = CardUtils.calculateBalance(rides);
                                                        Ride firstRide = rides.get(0);
                                                        String balanceText = getString(R.string.overdue_payments,
                                                                TextUtils.formatPriceAsString(balance, firstRide.getPricing().getCurrency()));
                                                        showNotice(balanceText);
                                                        mClickNoticeView.setVisibility(View.GONE);
                                                        // Clears any tap handler left by an earlier
                                                        // multi-currency result, so the notice is no longer
                                                        // clickable.
                                                        mNoticeContainer.setOnClickListener(null);
                                                    } else {
                                                        // Amounts in different currencies cannot be summed,
                                                        // so only the ride count is shown and a tap opens
                                                        // the per-ride list.
                                                        String balanceText = getString(R.string.overdue_payments_multicurrency, rides.size());
                                                        showNotice(balanceText);

                                                        // show list of rides if multiple currencies
                                                        final List<com.lantara.android.shared.model.UnpaidRides> unpaidRides = CardUtils.getUnpaidRides(rides);
                                                        mClickNoticeView.setVisibility(View.VISIBLE);

                                                        mNoticeContainer.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                                UnpaidRidesDialog unpaidRidesDialog = UnpaidRidesDialog.newInstance(unpaidRides);
                                                                unpaidRidesDialog.show(getSupportFragmentManager(), "unpaidRides");
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                if (isFinishing()) {
                                                    return;
                                                }

                                                // retry loading the failed rides
                                                doGetFailedRides();
                                            }
                                        }
                                ).setTag(this));
                    }
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is used only for request code 1000 with a scan result extra; any other return
        // leaves the card view unchanged.
        if (requestCode == 1000 && data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
            io.card.payment.CreditCard result = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

            // The scanned number is always copied, but the expiry is copied only when card.io
            // reports it as valid.
            mCreditCardInputView.setNumber(result.cardNumber);
            if (result.isExpiryValid()) {
                String expirationMonth = String.valueOf(result.expiryMonth);
                String expirationYear = String.valueOf(result.expiryYear);
                // Month and year are joined as plain decimal strings, so month 11 and year 2027
                // become "112027" before being passed to the view.
                mCreditCardInputView.setExpiration(expirationMonth + expirationYear);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_CAMERA) {
            // Scanning starts only when exactly one permission came back and it was granted; a
            // denial or an empty result shows the denial toast.
            if (permissions.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendToCardIoActivity();
            } else {
                Toast.makeText(this, getString(R.string.dr_permission_camera_denied), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Item indexes follow the order of the card label options array: 0 and 1 set a fixed label,
     * and any other index clears the field for free text.
     */
    private DialogInterface.OnClickListener mLabelDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int index) {
            if (index == 0) {
                // Business selected
                mLabel.setText(getString(R.string.business));
                // The field is made non-focusable again, so the next tap reopens the chooser
                // instead of the keyboard.
                mLabel.setFocusable(false);
            } else if (index == 1) {
                // Personal selected
                mLabel.setText(getString(R.string.personal));
                mLabel.setFocusable(false);
            } else {
                // Other selected
                mLabel.setText("");
                // "Other" makes the field editable; the focus request is posted so it runs after
                // this focusability change takes effect.
                mLabel.setFocusableInTouchMode(true);

                mLabel.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mLabel.hasFocus()) {
                            // Requesting focus may not call back if it has not changed
                            showLabelKeyboard();
                        } else {
                            mLabel.requestFocus();
                        }
                    }
                });
            }
        }
    };

    /**
     * Shows the soft keyboard for the label field; it is reached from the focus listener and from
     * the "Other" choice.
     */
    private void showLabelKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mLabel, 0);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (VolleyHelper.getInstance(this).getRequestQueue() != null) {
            // Cancels the card save, tagged with this activity, when it stops, so its callbacks
            // don't arrive for a hidden screen; its progress dialog is dismissed here instead.
            VolleyHelper.getInstance(this).getRequestQueue().cancelAll(this);
            if (mProgressDialog != null) mProgressDialog.dismiss();
        }
    }
}

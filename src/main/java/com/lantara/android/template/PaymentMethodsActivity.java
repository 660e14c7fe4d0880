/*
 * Shows the signed-in user's saved cards in a list and lets them add, edit or delete a card, or
 * make one primary; each server call first goes through SessionUtils.validateSession and then
 * queues a Volley request. The first load (onPostCreate), pull-to-refresh and several flows all
 * reload through doGetCreditCards, which replaces mCreditCards, hands it to the adapter and
 * refreshes the empty-state message. When launched with a payment-status extra, the screen also
 * shows a notice, and a successful add, edit or primary change ends it with RESULT_OK. For the
 * outstanding-balance status, the notice is built from failed rides, and setting a primary card
 * first reconciles those rides before returning. Adapter taps come back through the Callbacks
 * methods, and mSelectedCard carries the tapped card into the options dialog listener.
 */
package com.lantara.android.template;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Card;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.analytics.AnalyticsHelper;
import com.lantara.android.shared.unpaidRides.UnpaidRidesDialog;
import com.lantara.android.shared.util.CardUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.TextUtils;
import com.lantara.android.template.cards.editcard.EditCardActivity;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.List;

public class PaymentMethodsActivity extends BaseActivity
        implements PaymentMethodsAdapter.Callbacks {

    private static final String EXTRA_SELECTED_CARD = "selected_card";
    /**
     * -1 means no payment status was passed; the notice setup, the early finish after add or edit,
     * and the early finish after a primary change all test against it.
     */
    private int mStatusInt = -1;

    private TextView mNoticeView;
    private TextView mClickNoticeView;
    private LinearLayout mNoticeContainer;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mMessage;
    private RecyclerView mRecyclerView;
    private PaymentMethodsAdapter mPaymentMethodsAdapter;
    /**
     * Starts as an empty immutable list so the adapter and updateUI can read its size before the
     * first load; later loads replace the reference instead of changing the list.
     */
    private List<Card> mCreditCards = Collections.emptyList();

    /**
     * Holds a card only between onCardClicked and the option picked in the card options dialog,
     * whose listener receives just an index.
     */
    private Card mSelectedCard;
    /**
     * Shared by the set-primary and delete flows; whichever was built last is the one onStop
     * dismisses.
     */
    private ProgressDialog mProgressDialog;

    private static final String DIALOG_CARD_OPTIONS = "card_options";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_methods);

        if (getIntent() != null) {
            mStatusInt = getIntent().getIntExtra("com.lantara.android.extra.PAYMENT_STATUS", -1);
        }

        // The notice views are looked up only in this branch, so setNoticeText and
        // doGetFailedRides can work only when a status was passed.
        if (mStatusInt != -1) {
            mNoticeView = (TextView) findViewById(R.id.tv_payment_methods_notice);
            mClickNoticeView = (TextView) findViewById(R.id.tv_payment_methods_click_notice);
            mNoticeContainer = (LinearLayout) findViewById(R.id.payment_methods_notice_container);
            // The outstanding-balance notice depends on server data, so doGetFailedRides fills it
            // in asynchronously; every other status gets fixed text from CardUtils.getNoticeText.
            if (mStatusInt == CardUtils.CODE_OUTSTANDING_BALANCE) {
                doGetFailedRides();
            } else {
                setNoticeText(CardUtils.getNoticeText(this, mStatusInt));
            }
        }

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.blue_light,
                R.color.green_light,
                R.color.orange_light,
                R.color.red_light);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                doGetCreditCards();
            }
        });

        mMessage = (TextView) findViewById(R.id.message);

        FloatingActionButton addPaymentMethodFAB = (FloatingActionButton) findViewById(R.id.fab_payment_methods);
        addPaymentMethodFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // launch add payment method view
                AnalyticsHelper.Companion.getInstance().track(PaymentMethodsActivity.this,
                        getString(R.string.analytics_event_add_payment_method_button_clicked));
                Intent intent = new Intent(PaymentMethodsActivity.this, AddPaymentMethodActivity.class);
                // Forwards the same status to the add screen; its RESULT_OK comes back to
                // onActivityResult under request code 600.
                intent.putExtra("com.lantara.android.extra.PAYMENT_STATUS", mStatusInt);
                // Request code 600 is also used by the edit flow, so onActivityResult handles both
                // results the same way.
                startActivityForResult(intent, 600);
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.rv_payment_methods);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter starts on the empty list; its constructor requires this context to implement
        // PaymentMethodsAdapter.Callbacks, which this class does.
        mPaymentMethodsAdapter = new PaymentMethodsAdapter(this, mCreditCards);
        mRecyclerView.setAdapter(mPaymentMethodsAdapter);

        setToolbarBack();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The first load runs here, after onCreate has created the adapter, message view and
        // refresh layout that the response handler touches.
        doGetCreditCards();
    }

    /**
     * Reloads the whole card list; used for the first load, pull-to-refresh, a successful add or
     * edit with no status passed, and after a delete.
     */
    private void doGetCreditCards() {
        SessionUtils.validateSession(this, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                // Each callback in this class returns early once the activity is finishing, so no
                // view or dialog is touched on a closing screen.
                if (isFinishing()) return;

                VolleyHelper.getInstance(PaymentMethodsActivity.this)
                        .addToRequestQueue(RequestHelper.getInstance(PaymentMethodsActivity.this)
                                .BuildGetCardsRequest(SessionUtils.getAccessToken(PaymentMethodsActivity.this),
                                        new Response.Listener<List<Card>>() {
                                            @Override
                                            public void onResponse(List<Card> cards) {
                                                if (isFinishing()) return;

                                                // The server list replaces the local one, and the
                                                // adapter is given the same reference so both read
                                                // one list.
                                                mCreditCards = cards;
                                                mPaymentMethodsAdapter.updateData(mCreditCards);
                                                updateUI();
                                            }
                                        }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (isFinishing()) return;

                                        ErrorHelper.handleError(PaymentMethodsActivity.this, error, null);
                                    }
                                })
                                .setTag(this));
            }
        });
    }

    /**
     * Toggles the empty-state message by list size and stops the pull-to-refresh spinner; each
     * setter runs only when the current state differs.
     */
    private void updateUI() {
        if (mCreditCards.size() > 0) {
            if (mMessage.getVisibility() != View.GONE) {
                mMessage.setVisibility(View.GONE);
            }
        } else {
            if (mMessage.getVisibility() != View.VISIBLE) {
                mMessage.setVisibility(View.VISIBLE);
            }

            // Sets the text only when it differs from the current text, so repeated loads leave an
            // unchanged message alone.
            if (!mMessage.getText().toString().contentEquals(getString(R.string.no_cards_added))) {
                mMessage.setText(getString(R.string.no_cards_added));
            }
        }
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Relies on mNoticeView having been found in onCreate, which happens only when a status was
     * passed.
     */
    void setNoticeText(String noticeText) {
        mNoticeView.setText(noticeText);
        mNoticeView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results are ignored. When a status was passed, any successful add or edit
        // counts as resolving it and the screen returns RESULT_OK; otherwise the list is reloaded
        // to show the change.
        if (requestCode == 600 && resultCode == Activity.RESULT_OK) {
            if (mStatusInt != -1) {
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                doGetCreditCards();
            }
        }
    }

    @Override
    public void onCardClicked(Card card) {
        AnalyticsHelper.Companion.getInstance().track(PaymentMethodsActivity.this, getString(R.string.analytics_event_payment_list_clicked));
        mSelectedCard = card;
        // Launch Card Options Dialog
        if (!isFinishing()) {
            // The listener maps item 0 to set-primary and item 1 to edit; any other item only
            // clears mSelectedCard.
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.card_options))
                    .setItems(getResources().getStringArray(R.array.dr_card_actions), mCardClickedDialogCallback)
                    .show();
        }
    }

    @Override
    public void onCardLongClicked(Card card) {
        // A long press skips the options dialog and goes straight to the delete confirmation.
        showConfirmDeleteCardDialog(card);
    }

    private DialogInterface.OnClickListener mCardClickedDialogCallback = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {

            // Because of short-circuit evaluation, isCardAbleToBePrimary and its toasts run only
            // for item 0. A failed card, or the card that is already primary, produces no request.
            if (which == 0 && isCardAbleToBePrimary(mSelectedCard)) {
                // Set Primary
                AnalyticsHelper.Companion.getInstance().track(PaymentMethodsActivity.this,
                        getString(R.string.analytics_event_set_primary_card_clicked));
                doSetPrimaryCard(mSelectedCard.getId());
            } else if (which == 1) {
                // Edit
                AnalyticsHelper.Companion.getInstance().track(PaymentMethodsActivity.this,
                        getString(R.string.analytics_event_edit_payment_method_dialog_clicked));
                // The card is serialized with Gson so the edit screen can receive it through its
                // intent as a JSON string.
                String json = new Gson().toJson(mSelectedCard);

                startActivityForResult(EditCardActivity.newIntent(PaymentMethodsActivity.this,
                        json),
                        600);
            }

            // Cleared after every choice, including ones that sent nothing, so a later dialog
            // cannot act on an old card.
            mSelectedCard = null;
        }
    };

    /**
     * Shows a progress dialog, passes it to validateSession, then sends the request. The server
     * answers with the updated card list, which is used directly instead of making a second GET.
     */
    private void doSetPrimaryCard(final String cardId) {
        mProgressDialog = DialogUtils.BuildProgressDialog(this);
        mProgressDialog.show();

        SessionUtils.validateSession(this, mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if (isFinishing()) return;

                VolleyHelper.getInstance(PaymentMethodsActivity.this)
                        .addToRequestQueue(RequestHelper.getInstance(PaymentMethodsActivity.this)
                                .BuildSetPrimaryCardRequest(SessionUtils.getAccessToken(PaymentMethodsActivity.this),
                                        cardId,
                                        new Response.Listener<List<Card>>() {
                                            @Override
                                            public void onResponse(List<Card> response) {
                                                if (!isFinishing()) {
                                                    mProgressDialog.dismiss();
                                                    Toast.makeText(PaymentMethodsActivity.this, getString(R.string.primary_card_set), Toast.LENGTH_SHORT).show();
                                                    // The returned list already carries the new primary
                                                    // flags, so the rows redraw without another fetch.
                                                    mCreditCards = response;
                                                    mPaymentMethodsAdapter.updateData(mCreditCards);
                                                    // For status 2102, outstanding rides are reconciled
                                                    // against the new primary card before the screen
                                                    // returns; any other passed status returns at once.
                                                    if (mStatusInt == CardUtils.CODE_OUTSTANDING_BALANCE) {
                                                        doReconcileFailedRides();
                                                    } else if (mStatusInt != -1) {
                                                        setResult(Activity.RESULT_OK);
                                                        finish();
                                                    }
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (!isFinishing()) {
                                            mProgressDialog.dismiss();
                                            ErrorHelper.handleError(PaymentMethodsActivity.this, error, null);
                                        }
                                    }
                                })
                                .setTag(PaymentMethodsActivity.this));
            }
        });
    }

    /**
     * Runs only after a primary card is set under the outstanding-balance status. The screen
     * returns RESULT_OK only when reconciliation succeeds; on error it stays open and shows the
     * error.
     */
    private void doReconcileFailedRides() {
        SessionUtils.validateSession(this, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if (isFinishing()) return;

                VolleyHelper.getInstance(PaymentMethodsActivity.this)
                        .addToRequestQueue(RequestHelper.getInstance(PaymentMethodsActivity.this)
                                .BuildReconcileFailedRidesRequest(SessionUtils.getAccessToken(PaymentMethodsActivity.this),
                                        new Response.Listener() {
                                            @Override
                                            public void onResponse(Object response) {
                                                if (!isFinishing()) {
                                                    setResult(Activity.RESULT_OK);
                                                    finish();
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (isFinishing()) return;

                                        ErrorHelper.handleError(PaymentMethodsActivity.this, error, null);
                                    }
                                })
                                .setTag(this));

            }
        });
    }

    /**
     * Returns false with a toast giving the reason. The failed check comes first, so a card that
     * is both failed and primary shows the failed-card message.
     */
    private boolean isCardAbleToBePrimary(Card card) {
        if (card.isFailed()) {
            Toast.makeText(PaymentMethodsActivity.this, getString(R.string.error_card_primary_message), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (card.isPrimary()) {
            Toast.makeText(PaymentMethodsActivity.this, getString(R.string.error_card_already_primary), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Nothing is checked until the user confirms; the primary and last-card rules are applied
     * inside the positive button handler.
     */
    private void showConfirmDeleteCardDialog(final Card card) {
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete_credit_card_title).concat(getString(R.string.symbol_question)))
                .setMessage(getString(R.string.delete_credit_card_message))
                .setPositiveButton(getString(R.string.delete_credit_card_title), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsHelper.Companion.getInstance().track(PaymentMethodsActivity.this,
                                getString(R.string.analytics_event_delete_payment_method_dialog_clicked));
                        // The primary card cannot be deleted, whatever the card count.
                        if (card.isPrimary()) {
                            if (!isFinishing()) {
                                DialogUtils.ShowSimpleDialog(PaymentMethodsActivity.this,
                                        getString(R.string.cannot_delete_card_title),
                                        getString(R.string.cannot_delete_primary_card_message));
                            }
                        } else {
                            // Counts the list as last loaded. With two cards, deleting the
                            // non-primary one gives 2 > 1 and proceeds; a lone card is refused.
                            if (mCreditCards.size() > 1) {
                                doDeleteCreditCard(card.getId());
                            } else {
                                DialogUtils.ShowSimpleDialog(PaymentMethodsActivity.this,
                                        getString(R.string.cannot_delete_card_title),
                                        getString(R.string.cannot_delete_card_message));
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Fetches rides whose payment failed and builds the outstanding-balance notice from them.
     */
    private void doGetFailedRides() {
        SessionUtils.validateSession(this, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if (isFinishing()) return;

                VolleyHelper.getInstance(PaymentMethodsActivity.this)
                        .addToRequestQueue(RequestHelper.getInstance(PaymentMethodsActivity.this)
                                .BuildGetFailedRidesRequest(SessionUtils.getAccessToken(PaymentMethodsActivity.this),
                                        new Response.Listener<List<Ride>>() {
                                            @Override
                                            public void onResponse(final List<Ride> response) {
                                                if (isFinishing()) {
                                                    return;
                                                }
                                                // A null or empty response hides the notice
                                                // container entirely.
                                                if (response != null && response.size() > 0) {
                                                    mNoticeContainer.setVisibility(View.VISIBLE);
                                                    if (response.size() == 1 || CardUtils.hasSingleCurrencyFailedRides(response)) {
                                                        // one ride or one currency: show the total balance owed
                                                        int unpaidBalance = CardUtils.calculateBalance(response);
                                                        // The currency comes from the first ride, which
                                                        // holds for every ride in this branch because they
                                                        // share one currency or there is only one ride.
                                                        setNoticeText(
                                                                getString(R.string.overdue_payments,
                                                                        TextUtils.formatPriceAsString(
                                                                                unpaidBalance,
                                                                                response.get(0).getPricing().getCurrency())));

                                                        // In the single-total case the hint is hidden and
                                                        // the container is made non-clickable, since there
                                                        // is no breakdown to open.
                                                        mClickNoticeView.setVisibility(View.GONE);
                                                        mNoticeContainer.setOnClickListener(null);
                                                    } else {
                                                        // Amounts in mixed currencies cannot be summed, so
                                                        // only the ride count is shown. For example, three
                                                        // rides in two currencies show a count of 3, and
                                                        // tapping the container opens UnpaidRidesDialog.
                                                        setNoticeText(
                                                                getString(R.string.overdue_payments_multicurrency,
                                                                        response.size()));
                                                        // Computed once and captured as a final variable, so
                                                        // every tap opens the dialog on the same grouped
                                                        // list.
                                                        final List<com.lantara.android.shared.model.UnpaidRides> unpaidRides = CardUtils.getUnpaidRides(response);
                                                        mClickNoticeView.setVisibility(View.VISIBLE);
                                                        mNoticeContainer.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                               UnpaidRidesDialog.newInstance(unpaidRides).show(getSupportFragmentManager(), "unpaidRides");
                                                            }
                                                        });
                                                    }
                                                } else {
                                                    mNoticeContainer.setVisibility(View.GONE);
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (isFinishing()) return;

                                        ErrorHelper.handleError(PaymentMethodsActivity.this, error, null);
                                    }
                                })
                                .setTag(this));
            }
        });
    }

    /**
     * Shows a progress dialog and sends the delete. On success it reloads the list from the server
     * instead of removing the row locally, which also updates the empty-state message.
     */
    private void doDeleteCreditCard(final String cardId) {
        mProgressDialog = DialogUtils.BuildProgressDialog(this);
        mProgressDialog.show();

        SessionUtils.validateSession(this, mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if (isFinishing()) return;

                VolleyHelper.getInstance(PaymentMethodsActivity.this)
                        .addToRequestQueue(RequestHelper.getInstance(PaymentMethodsActivity.this)
                                .BuildDeleteCardRequest(SessionUtils.getAccessToken(PaymentMethodsActivity.this),
                                        cardId,
                                        new Response.Listener() {
                                            @Override
                                            public void onResponse(Object response) {
                                                if (!isFinishing()) {
                                                    mProgressDialog.dismiss();
                                                    Toast.makeText(PaymentMethodsActivity.this, getString(R.string.card_deleted), Toast.LENGTH_SHORT).show();
                                                    doGetCreditCards();
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (!isFinishing()) {
                                            mProgressDialog.dismiss();
                                            ErrorHelper.handleError(PaymentMethodsActivity.this, error, null);
                                        }
                                    }
                                })
                                .setTag(PaymentMethodsActivity.this));
            }
        });
    }

    /**
     * Cancels the requests tagged with this activity (making a card primary, deleting one), whose
     * listeners then never run, so their progress dialog is dismissed here. A callback that still
     * arrives afterwards is stopped by its isFinishing checks.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (VolleyHelper.getInstance(this).getRequestQueue() != null) {
            VolleyHelper.getInstance(this).getRequestQueue().cancelAll(this);
            if (mProgressDialog != null) mProgressDialog.dismiss();
        }
    }

}

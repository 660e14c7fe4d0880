/*
 * Loads a card from its JSON extra, fills the form with it, and on save checks the expiry month
 * before copying the edited values back into that same card object. The save path then shows a
 * progress dialog, waits for the session to be confirmed valid, and queues an update request
 * tagged with the activity. Success returns RESULT_OK and closes the screen; an error dismisses
 * the dialog and passes the error to ErrorHelper. When the screen stops, any request still queued
 * under its tag is cancelled.
 */
package com.lantara.android.template.cards.editcard;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Card;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.template.BaseActivity;
import com.lantara.android.template.R;
import com.google.gson.Gson;

/**
 * Edits a saved card's label and expiry. The card comes as JSON; RESULT_OK tells the caller
 * that it was saved.
 */
public class EditCardActivity extends BaseActivity {

    /**
     * newIntent writes the card JSON under this key and onCreate reads it back, so both must use
     * the same key.
     */
    private static final String EXTRA_CARD = "com.lantara.android.extra.CARD";

    private Card mCard;
    private EditText etLabel;
    private EditText etMonth;
    private EditText etYear;
    private ProgressDialog mProgressDialog;

    public static Intent newIntent(Context context, String cardJson) {
        Intent intent = new Intent(context, EditCardActivity.class);
        intent.putExtra(EXTRA_CARD, cardJson);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_card);

        // mCard is the single object the form edits; verifyValues overwrites its fields and the
        // update request sends it.
        mCard = new Gson().fromJson(getIntent().getStringExtra(EXTRA_CARD), Card.class);

        TextView numberView = (TextView) findViewById(R.id.tv_edit_card_number);
        numberView.setText(getString(R.string.edit_card_number, mCard.getBrand(), mCard.getLastFour()));

        etLabel = (EditText) findViewById(R.id.et_edit_card_label);
        etMonth = (EditText) findViewById(R.id.et_edit_card_month);
        etYear = (EditText) findViewById(R.id.et_edit_card_year);
        etLabel.setText(mCard.getLabel());
        // Month and year are shown as plain numbers, so month 3 appears as "3", not "03".
        etMonth.setText(String.valueOf(mCard.getExpirationMonth()));
        etYear.setText(String.valueOf(mCard.getExpirationYear()));

        findViewById(R.id.b_edit_card_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyValues();
            }
        });

        setToolbarBack();
    }

    private void verifyValues() {
        String month = etMonth.getText().toString();
        String year = etYear.getText().toString();

        // The fields only take digits; the month must be 1-12.
        if (TextUtils.isEmpty(month) || TextUtils.isEmpty(year)
                || Integer.parseInt(month) < 1 || Integer.parseInt(month) > 12) {
            // Invalid input only shows this dialog; mCard is left unchanged and no request is
            // sent.
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.edit_card_invalid_expiration))
                    .setMessage(getString(R.string.edit_card_invalid_expiration_text))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }

        // Values are copied into mCard only after the check passes, e.g. month "7" and year "2027"
        // become 7 and 2027.
        mCard.setLabel(etLabel.getText().toString());
        mCard.setExpirationMonth(Integer.parseInt(month));
        mCard.setExpirationYear(Integer.parseInt(year));
        doUpdateCard();
    }

    private void doUpdateCard() {
        // Kept in a field so that both response listeners can dismiss it.
        mProgressDialog = DialogUtils.BuildProgressDialog(this);
        mProgressDialog.show();

        // The request is built only inside onSessionValid; the progress dialog is passed along
        // with the callback.
        SessionUtils.validateSession(this, mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                Response.Listener<Card> listener = new Response.Listener<Card>() {
                    @Override
                    public void onResponse(Card card) {
                        // A response can arrive after the screen has begun closing; returning
                        // early then leaves the dialog and result alone.
                        if (isFinishing()) return;

                        mProgressDialog.dismiss();
                        // The caller only learns that the save succeeded; the returned card is not
                        // passed back.
                        setResult(RESULT_OK);
                        finish();
                    }
                };

                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (isFinishing()) return;

                        mProgressDialog.dismiss();
                        ErrorHelper.handleError(EditCardActivity.this, error, null);
                    }
                };

                // The token is read inside the callback, after the session check, not before it.
                String token = SessionUtils.getAccessToken(EditCardActivity.this);
                // The activity is the request's tag, which lets onStop cancel it with
                // cancelAll(this).
                VolleyHelper.getInstance(EditCardActivity.this)
                        .addToRequestQueue(RequestHelper.getInstance(EditCardActivity.this)
                                .BuildUpdateCardRequest(token, mCard, listener, errorListener)
                                .setTag(EditCardActivity.this));
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // A request still running when the screen stops is cancelled, so its listeners do not run.
        if (VolleyHelper.getInstance(this).getRequestQueue() != null) {
            VolleyHelper.getInstance(this).getRequestQueue().cancelAll(this);
        }
    }
}

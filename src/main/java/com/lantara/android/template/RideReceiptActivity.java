package com.lantara.android.template;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.SessionUtils;
import com.google.gson.Gson;

/**
 * Shows the receipt of a past ride, given as JSON in the RIDE extra, and can email it again.
 */
public class RideReceiptActivity extends BaseActivity {

    private RiderRide mRide;
    private TextView mReceiptView;
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_receipt);

        mRide = new Gson().fromJson(getIntent().getStringExtra("com.lantara.android.extra.RIDE"), RiderRide.class);

        mReceiptView = (TextView) findViewById(R.id.tv_ride_receipt);
        findViewById(R.id.b_ride_receipt_resend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doResendReceipt();
            }
        });

        setToolbarBack();

        doGetReceipt();
    }

    private void doGetReceipt() {
        mProgressDialog = DialogUtils.BuildProgressDialog(this);
        mProgressDialog.show();

        SessionUtils.validateSession(this, mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                Response.Listener<String> listener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String receipt) {
                        if (isFinishing()) return;

                        mProgressDialog.dismiss();
                        // The receipt comes as HTML.
                        mReceiptView.setText(Html.fromHtml(receipt));
                    }
                };

                String token = SessionUtils.getAccessToken(RideReceiptActivity.this);
                VolleyHelper.getInstance(RideReceiptActivity.this)
                        .addToRequestQueue(RequestHelper.getInstance(RideReceiptActivity.this)
                                .BuildGetRideReceiptRequest(token, mRide.getId(), listener, mErrorListener)
                                .setTag(RideReceiptActivity.this));
            }
        });
    }

    private void doResendReceipt() {
        mProgressDialog = DialogUtils.BuildProgressDialog(this);
        mProgressDialog.show();

        SessionUtils.validateSession(this, mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                Response.Listener<User> listener = new Response.Listener<User>() {
                    @Override
                    public void onResponse(User user) {
                        if (isFinishing()) return;

                        mProgressDialog.dismiss();
                        Toast.makeText(RideReceiptActivity.this, getString(R.string.ride_receipt_sent),
                                Toast.LENGTH_SHORT).show();
                    }
                };

                String token = SessionUtils.getAccessToken(RideReceiptActivity.this);
                VolleyHelper.getInstance(RideReceiptActivity.this)
                        .addToRequestQueue(RequestHelper.getInstance(RideReceiptActivity.this)
                                .BuildResendRideReceiptRequest(token, mRide.getId(), listener, mErrorListener)
                                .setTag(RideReceiptActivity.this));
            }
        });
    }

    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (isFinishing()) return;

            mProgressDialog.dismiss();
            ErrorHelper.handleError(RideReceiptActivity.this, error, null);
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        if (VolleyHelper.getInstance(this).getRequestQueue() != null) {
            VolleyHelper.getInstance(this).getRequestQueue().cancelAll(this);
        }
    }
}

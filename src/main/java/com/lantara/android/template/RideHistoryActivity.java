/*
 * Shows the ride-history layout and, as the RideHistoryAdapter callback, opens RideReceiptActivity
 * for a tapped ride, passing that ride as a Gson JSON string extra under the same key the
 * extra-details dialog uses.
 */
package com.lantara.android.template;

import android.content.Intent;
import android.os.Bundle;

import com.lantara.android.sdk.model.temp.RiderRide;
import com.google.gson.Gson;

public class RideHistoryActivity extends BaseActivity implements RideHistoryAdapter.Callbacks {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_history);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceBundle) {
        super.onPostCreate(savedInstanceBundle);
        setToolbarBack();
    }

    @Override
    public void onRideClicked(RiderRide ride) {
        Intent intent = new Intent(RideHistoryActivity.this, RideReceiptActivity.class);
        intent.putExtra("com.lantara.android.extra.RIDE", new Gson().toJson(ride));
        startActivity(intent);
    }
}

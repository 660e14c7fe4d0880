/*
 * Drives a ride screen's location setup as a chain of callbacks. onCreate asks
 * LocationSettingsManager whether settings are enabled. A positive answer leads to a fine-location
 * permission check, and a held or newly granted permission leads to initializeLocation, which
 * seeds mLatLng from the last known fix and subscribes locationUpdateCallback. A non-OK result
 * from the settings resolution makes onActivityResult run the settings check again. The same
 * callback object is unsubscribed in onPause and resubscribed in onResume, so the subscription
 * follows the resumed state, and each fix is stored both in mLatLng and through
 * LocationUtils.setLastLatLng.
 */
package com.lantara.android.template;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.lantara.android.sdk.model.Cancellation;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.shared.location.FusedLocationProvider;
import com.lantara.android.shared.location.LocationSettingsManager;
import com.lantara.android.shared.util.LocationUtils;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.maps.model.LatLng;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Base for ride screens: checks location settings and the fine-location permission, then keeps
 * mLatLng updated from the fused provider while the activity is resumed. Subclasses use
 * checkRideStatus to leave a ride that has been cancelled or marked no-show.
 */
public abstract class BaseRideActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG = BaseRideActivity.class.getSimpleName();
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    private static final int REQUEST_PLAY_SERVICE_ERROR = 1002;
    private static final int REQUEST_CHECK_SETTINGS = 1003;
    /**
     * Request code sent with every fine-location permission request; onRequestPermissionsResult
     * acts only on this code.
     */
    private static final int REQUEST_CODE_LOCATION = 2;

    private static final String STATE_RESOLVING_ERROR = "resolving_error";
    /**
     * Bundle keys under which onSaveInstanceState stores the two resolving flags and
     * getValuesFromBundle reads them back, defaulting to false when absent.
     */
    private static final String STATE_RESOLVING_LOCATION = "resolving_location";
    private static final String DIALOG_ERROR = "dialog_error";
    public static final String DIALOG_FINISH = "finish";
    private static final String DIALOG_LOCATION_PERMISSION = "location_permission";

    private boolean mResolvingError = false;
    private boolean mResolvingLocation = false;
    /**
     * True while a permission request or its rationale dialog is pending, so
     * verifyLocationPermission does not start a second request. It is cleared at the start of
     * onRequestPermissionsResult whatever the outcome, and it is not saved in the Bundle, so it
     * starts false after recreation.
     */
    private boolean mResolvingPermissionError = false;

    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    /**
     * Works out to 10000 / 5 = 2000 ms, a fifth of the regular interval.
     */
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 5;

    /**
     * Stays null until a last-known fix or the first update arrives, so subclasses must check it
     * before use.
     */
    protected LatLng mLatLng = null;

    protected RiderRide m_currentRide;
    protected NotificationManager m_notificationManager;

    /**
     * Static and reassigned in every onCreate; it is obtained from the application context, so the
     * field does not keep this activity alive.
     */
    public static LocalBroadcastManager sBroadcastManager;

    private FusedLocationProvider fusedLocationProvider;
    private LocationSettingsManager locationSettingsManager;

    private PendingResult<LocationSettingsResult> mPendingResult;
    private LocationSettingsRequest mLocationSettingsRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        sBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

        // Restores the resolving flags before the settings check below starts.
        getValuesFromBundle(savedInstanceState);

        fusedLocationProvider = new FusedLocationProvider(this);
        // The settings manager is given the provider's own location request, so the settings check
        // and the updates use the same request.
        locationSettingsManager = new LocationSettingsManager(this, fusedLocationProvider.getLocationRequest());
        checkLocationSettings();
    }

    /**
     * One instance is kept in a field so that onPause cancels the exact object that
     * initializeLocation and onResume registered.
     */
    private Function2<Double, Double, Unit> locationUpdateCallback = new Function2<Double, Double, Unit>() {
        @Override
        public Unit invoke(Double latitude, Double longitude) {
            onLocationUpdated(latitude, longitude);
            return Unit.INSTANCE;
        }
    };

    /**
     * Nothing happens when settings are reported disabled; onActivityResult with
     * LocationSettingsManager.REQUEST_CHECK_SETTINGS is the path that either starts location or
     * checks again.
     */
    private void checkLocationSettings() {
        locationSettingsManager.checkLocationSettings(this, new Function1<Boolean, Unit>() {
            @Override
            public Unit invoke(Boolean enabled) {
                if (enabled) {
                    verifyLocationPermission();
                }
                return Unit.INSTANCE;
            }
        });
    }

    private void verifyLocationPermission() {
        // A granted permission goes straight to location setup; otherwise a request is made only
        // when none is already pending.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            initializeLocation();

        } else if (!mResolvingPermissionError) {

            requestLocationPermission();
        }
    }

    private void initializeLocation() {

        // A null last location leaves mLatLng unchanged; the value then comes from the first
        // update.
        fusedLocationProvider.getLastLocation(new Function1<Location, Unit>() {
            @Override
            public Unit invoke(Location location) {
                if (location != null) {
                    mLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                    LocationUtils.setLastLatLng(BaseRideActivity.this, mLatLng);
                }
                return Unit.INSTANCE;
            }
        });

        // Subscribes whether or not a last location was found; both callbacks write mLatLng, so
        // whichever runs later wins.
        fusedLocationProvider.requestUpdates(locationUpdateCallback);
    }

    private void requestLocationPermission() {
        // Set before any dialog or request so a repeated verifyLocationPermission during the
        // prompt does not ask again.
        mResolvingPermissionError = true;

        // When a rationale is due, both OK and cancelling the dialog lead to the same system
        // request, so the user always reaches the permission prompt.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Show an expanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dr_permission_location_title)
                    .setMessage(R.string.dr_permission_location_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showLocationPermissionDialog();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showLocationPermissionDialog();
                        }
                    })
                    .show();

        } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_CODE_LOCATION);
            // REQUEST_CODE_LOCATION is an
            // app-defined int constant. The callback method gets the
            // result of the request.
        }
    }

    /**
     * Receives each fused update through locationUpdateCallback; an override that skips super
     * stops mLatLng and the stored last position from updating.
     */
    public void onLocationUpdated(Double latitude, Double longitude) {

        mLatLng = new LatLng(latitude, longitude);
        LocationUtils.setLastLatLng(this, mLatLng);
    }

    private void getValuesFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mResolvingError = savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);
            mResolvingLocation = savedInstanceState.getBoolean(STATE_RESOLVING_LOCATION, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts again the updates that onPause stopped, once the permission is held.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            fusedLocationProvider.requestUpdates(locationUpdateCallback);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Updates are started in initializeLocation and again in onResume, and stopped here.
        fusedLocationProvider.cancelUpdates(locationUpdateCallback);
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        outBundle.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);
        outBundle.putBoolean(STATE_RESOLVING_LOCATION, mResolvingLocation);
        super.onSaveInstanceState(outBundle);
    }

    /**
     * Returns true when the ride may continue, which includes a null status or any status other
     * than Cancelled and NoShow. For those two it shows the closing dialog and returns false. For
     * example, a Cancelled status with an empty cancellation reason shows the default cancelled
     * message.
     */
    protected boolean checkRideStatus(Ride ride) {

        String status = ride.getStatus();

        if (status != null) {
            if (status.equals(Ride.RideStatus.Cancelled.getValue())) {
                String reason = hasCancellationReason(ride.getCancellation()) ?
                        ride.getCancellation().getReason() : getString(R.string.ride_cancelled_message);

                finishRide(getString(R.string.ride_cancelled_title), reason);
                return false;

            } else if (status.equals(Ride.RideStatus.NoShow.getValue())) {
                finishRide(getString(R.string.ride_not_available), getString(R.string.ride_reported_text));
                return false;
            }
        }

        return true;
    }

    private boolean hasCancellationReason(Cancellation cancellation) {
        // A null cancellation and a null or empty reason both count as no reason, since
        // TextUtils.isEmpty treats null as empty.
        return cancellation != null && !TextUtils.isEmpty(cancellation.getReason());
    }

    private void finishRide(String title, String message) {
        // Shows no dialog once the activity is finishing, so a status check that lands during
        // teardown does nothing.
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendToMain();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            sendToMain();
                        }
                    })
                    .show();
        }
    }

    public void sendToMain() {

        // On MainActivity itself this does nothing, so the dialog there is simply closed.
        if (!(this instanceof MainActivity)) {

            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TASK together with NEW_TASK empties the current task and starts MainActivity
            // as its new root, so Back cannot return to the ride screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    private void showLocationPermissionDialog() {

        ActivityCompat.requestPermissions(BaseRideActivity.this,
                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                REQUEST_CODE_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Cleared first so a later verifyLocationPermission can ask again after a denial.
        mResolvingPermissionError = false;

        switch (requestCode) {
            case REQUEST_CODE_LOCATION: {
                // Expects exactly one result because one permission was requested; an empty array,
                // as Android returns for an interrupted request, counts as denied and only shows
                // the toast.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    initializeLocation();

                } else {
                    Toast.makeText(this, getString(R.string.dr_permission_location_denied), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case LocationSettingsManager.REQUEST_CHECK_SETTINGS:
                // Any other result, such as the user declining the settings change, runs the
                // settings check again.
                if (resultCode == RESULT_OK) {
                    initializeLocation();
                } else {
                    checkLocationSettings();
                }
                break;
        }
    }
}

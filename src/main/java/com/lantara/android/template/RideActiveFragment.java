/*
 * Shows a confirmed ride to the rider: a driver card, a status banner, a map with pickup and
 * driver markers, and menu actions to cancel the ride, open the chat or call the driver. Ride data
 * comes from the base class's mRide. onViewCreated and onRideUpdated fill the views through
 * populateRideInfo, and onMapReady and onRideUpdated redraw the map through updateMap. The banner
 * depends on the ride status and the minutes until the scheduled time. Close to pickup it fetches
 * a driving ETA and refreshes every 5 seconds; further out it shows the confirmed time and
 * refreshes every 10 seconds, and both timers share one CountDownTimer. onPause stops the timer
 * and the my-location layer, and onStop cancels queued requests tagged with this fragment.
 */
package com.lantara.android.template;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.AcceptedDriver;
import com.lantara.android.sdk.model.Chat;
import com.lantara.android.sdk.model.DriveSession;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.Vehicle;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.analytics.AnalyticsHelper;
import com.lantara.android.shared.util.DateTimeUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.LocationUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.widget.CircleImageView;
import com.lantara.android.template.async.MapsDownloadTask;
import com.lantara.android.template.listeners.IGetRideDirectionsListener;
import com.lantara.android.template.utils.AnimationUtils;
import com.lantara.android.template.utils.FeatureUtils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class RideActiveFragment extends BaseRideFragment
        implements OnMapReadyCallback {

    /**
     * Created in doCancelRide and kept in a field so both request listeners and onStop can dismiss
     * the same dialog.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Pickup and driver positions are recomputed from mRide by getLatLngs on each updateMap call,
     * so they never lag the latest ride update.
     */
    private LatLng mStartLoc;
    private LatLng mDriverLoc;
    /**
     * Set only from outside through updateLocation; when it is non-null it is included in the
     * camera bounds, or it is the point followed while the ride is in progress.
     */
    private LatLng mCurrentLoc;
    /**
     * The slow and fast timers share this one instance; the two flags below record which one, if
     * any, is running, so that starting one cancels the other.
     */
    private CountDownTimer mCountDownTimer;

    private DriveSession mDriveSession;

    private TextView mDriverLabelView;
    private CircleImageView mProfileView;
    private TextView mVehicleLabelView;

    private GoogleMap mMap;
    private Marker mStartMarker;
    private Marker mDriverMarker;

    private TextView mStatusView;
    /**
     * Chat record of the accepted driver; its unread count picks the chat icon in
     * onPrepareOptionsMenu and is cleared by enterChat.
     */
    private Chat m_chatData;

    /**
     * Captured in onCreateOptionsMenu so onPrepareOptionsMenu can change them;
     * onPrepareOptionsMenu assumes both are already set.
     */
    private MenuItem mCancelItem;
    private MenuItem mChatItem;

    private boolean isSlowTimerRunning = false;
    private boolean isFastTimerRunning = false;

    public RideActiveFragment() {

    }

    /**
     * Only stores the position; the map changes when updateMap next runs, for example on the next
     * ride update.
     */
    public void updateLocation(LatLng location) {
        mCurrentLoc = location;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's cancel, chat and call actions would not be added to the
        // toolbar.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_ride_confirmed_cancel) {
            AnalyticsHelper.Companion.getInstance().track(getActivity(), getString(R.string.analytics_event_cancel_ride_button_clicked));
            confirmCancelRide();
        } else if (itemId == R.id.action_ride_confirmed_chat) {
            AnalyticsHelper.Companion.getInstance().track(getActivity(), getString(R.string.analytics_event_message_driver_button_clicked));
            enterChat();
        } else if (itemId == R.id.action_ride_confirmed_call) {
            AnalyticsHelper.Companion.getInstance().track(getActivity(), getString(R.string.analytics_event_call_driver_button_clicked));
            callDriver();
        }

        // Analytics are tracked before each action, and every item is still passed on to the base
        // implementation.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for confirmation first; only the positive button leads to the network request in
     * doCancelRide, and the negative button just closes the dialog.
     */
    private void confirmCancelRide() {
        if (getActivity() != null) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.cancel_ride).concat(getString(R.string.symbol_question)))
                    .setMessage(getString(R.string.cancel_inactive_ride_message))
                    .setPositiveButton(getString(R.string.cancel_ride), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            doCancelRide();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    private void doCancelRide() {
        if (getActivity() != null) {
            // The dialog stays open while the session is checked and the cancel request runs; each
            // listener below dismisses it.
            mProgressDialog = DialogUtils.BuildProgressDialog(getActivity());
            mProgressDialog.show();
            // The cancel request is only queued once SessionUtils reports a valid session, so it
            // is sent with a current access token.
            SessionUtils.validateSession(getActivity(), mProgressDialog, new SessionUtils.Callback() {
                @Override
                public void onSessionValid() {
                    if (getActivity() == null) {
                        return;
                    }
                    VolleyHelper.getInstance(getActivity()).addToRequestQueue(
                            RequestHelper
                                    .getInstance(getActivity())
                                    .BuildRiderCancelRideRequest(
                                            SessionUtils.getAccessToken(getActivity()),
                                            mRide.getId(),
                                            new Response.Listener() {
                                                @Override
                                                public void onResponse(Object response) {
                                                    // Responses that arrive after the fragment has left
                                                    // its activity are ignored, so getActivity() is
                                                    // never used when it is null.
                                                    if (getActivity() != null) {
                                                        mProgressDialog.dismiss();
                                                        // A successful cancel is reported to the host as a
                                                        // finished ride through the base class callback.
                                                        mCallback.onRideComplete();
                                                    }
                                                }
                                            },
                                            new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    if (getActivity() != null) {
                                                        mProgressDialog.dismiss();
                                                        ErrorHelper.handleError(getActivity(), error, null);
                                                    }
                                                }
                                            }).setTag(RideActiveFragment.this));
                }
            });
        }
    }

    private void enterChat() {
        // The unread count is cleared locally before the chat opens, and the menu is invalidated
        // so onPrepareOptionsMenu swaps the unread icon back to the plain one.
        if (m_chatData != null && m_chatData.getRiderChatUnread() > 0) {
            m_chatData.setRiderChatUnread(0);
            getActivity().supportInvalidateOptionsMenu();
        }
        startActivity(ChatActivity.newIntent(getActivity(), mRide));
    }

    /**
     * Does nothing until a driver with a phone number is known and the fragment is attached.
     */
    private void callDriver() {
        if (mDriveSession == null ||
                mDriveSession.getPhone() == null ||
                getActivity() == null) {
            return;
        }

        String phone = mDriveSession.getPhone();
        String phoneFormatted = mDriveSession.getPhoneFormatted();

        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phone));

        // ACTION_DIAL only opens a dialer with the number filled in. When no app can handle it,
        // the number is shown in a dialog instead, using the server's formatted number when
        // present and otherwise formatting the raw one.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        } else {
            DialogUtils.ShowSimpleDialog(getActivity(),
                    getString(R.string.error_telephone_message),
                    TextUtils.isEmpty(phoneFormatted) ?
                            PhoneNumberUtils.formatNumber(phone) : phoneFormatted);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_ride_confirmed, menu);

        mChatItem = menu.findItem(R.id.action_ride_confirmed_chat);
        mCancelItem = menu.findItem(R.id.action_ride_confirmed_cancel);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Cancelling is hidden once the ride is in progress or completed. No code in this class
        // makes the item visible again, so it stays hidden for the rest of this menu's life.
        if (mRide != null) {
            String status = mRide.getStatus();
            if (status.equals(Ride.RideStatus.Completed.getValue()) ||
                    status.equals(Ride.RideStatus.InProgress.getValue())) {
                mCancelItem.setVisible(false);
                mCancelItem.setEnabled(false);
            }
        }

        // The chat icon signals unread driver messages; the menu is invalidated from
        // populateRideInfo and enterChat so this check runs again.
        if (m_chatData != null && m_chatData.getRiderChatUnread() > 0) {
            mChatItem.setIcon(R.drawable.ic_action_chat_unread);
        } else {
            mChatItem.setIcon(R.drawable.ic_chat_bubble_white_24dp);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ride_confirmed_active, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mProfileView = view.findViewById(R.id.iv_ride_confirmed_profile);
        mDriverLabelView = view.findViewById(R.id.tv_ride_confirmed_driver_label);
        mVehicleLabelView = view.findViewById(R.id.tv_ride_confirmed_vehicle_label);
        mStatusView = view.findViewById(R.id.tv_ride_confirmed_active_status);

        SupportMapFragment mapFragment =
                ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.f_ride_confirmed_active_map));
        // The map arrives later in onMapReady, while the driver card and banner are filled at once
        // from the current ride.
        mapFragment.getMapAsync(this);

        populateRideInfo();
    }

    /**
     * Fills the driver card and the status banner. It stops early when no driver has accepted the
     * ride yet, and again after refreshing the menu when the accepted driver has no driver
     * session.
     */
    void populateRideInfo() {
        if (mRide == null || mRide.getAcceptedDriver() == null) {
            return;
        }

        AcceptedDriver acceptedDriver = mRide.getAcceptedDriver();
        // The chat data is read before the driver check so the chat icon reflects unread messages
        // even when driver details are missing.
        m_chatData = acceptedDriver.getChat();
        getActivity().supportInvalidateOptionsMenu();

        if (acceptedDriver.getDriver() == null) {
            return;
        }

        mDriveSession = acceptedDriver.getDriver();
        if (!TextUtils.isEmpty(mDriveSession.getLabel())) {
            mDriverLabelView.setText(mDriveSession.getLabel());
        }

        if (!TextUtils.isEmpty(mDriveSession.getPhoto())) {
            Glide.with(getActivity()).load(mDriveSession.getPhoto()).apply(new RequestOptions()
                    .placeholder(R.drawable.ic_profile_big)
                    .error(R.drawable.ic_profile_big))
                    .into(mProfileView);
        }

        if (mDriveSession.getVehicle() != null) {
            Vehicle vehicle = mDriveSession.getVehicle();
            if (!TextUtils.isEmpty(vehicle.getLabel())) {
                mVehicleLabelView.setText(vehicle.getLabel());
            }
        }

        // Arrived and InProgress share the secondary color and differ only in text. Each text is
        // set only when it differs, so repeated ride updates do not reset an unchanged banner.
        String status = mRide.getStatus();
        if (status != null &&
                (status.equals(Ride.RideStatus.InProgress.getValue()) ||
                        status.equals(Ride.RideStatus.Arrived.getValue())) &&
                getActivity() != null) {
            mStatusView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.client_secondary));

            if (status.equals(Ride.RideStatus.InProgress.getValue())) {
                if (!mStatusView.getText().toString().contentEquals(getString(R.string.ride_in_progress))) {
                    mStatusView.setText(getString(R.string.ride_in_progress));
                }
            } else {
                if (!mStatusView.getText().toString().contentEquals(getString(R.string.driver_has_arrived))) {
                    mStatusView.setText(getString(R.string.driver_has_arrived));
                }
            }
        } else if (mRide.getScheduledTime() != null && getActivity() != null) {
            Date timeDate = DateTimeUtils.convertDate(mRide.getScheduledTime());

            // toMinutes truncates toward zero. A pickup 29 min 59 s ahead gives 29, and a pickup
            // 59 s in the past gives 0; both fall in the under-30 branch.
            long diff = timeDate.getTime() - System.currentTimeMillis();
            long diffMin = TimeUnit.MILLISECONDS.toMinutes(diff);

            // Under 30 minutes with valid pickup and driver positions, an ETA is fetched and the
            // 5-second timer runs. Over 60 minutes, the confirmed time is shown and the 10-second
            // timer runs. At 45 minutes, neither branch runs, so the banner and any running timer
            // are left as they were.
            if (diffMin < 30 &&
                    LocationUtils.isValidLatLng(mRide.getStartLoc()) &&
                    LocationUtils.isValidLatLng(mDriveSession.getCurrentLoc())) {

                LatLng startLatLng = LocationUtils.getLatLngFromList(mRide.getStartLoc());
                LatLng driveLatLng = LocationUtils.getLatLngFromList(mDriveSession.getCurrentLoc());

                String url = getDriverEtaUrl(startLatLng, driveLatLng);

                MapsDownloadTask downloadTask = new MapsDownloadTask(
                        new IGetRideDirectionsListener() {
                            @Override
                            public void GetRideDirectionsComplete(String eta) {
                                if (getActivity() == null) {
                                    return;
                                }
                                String etaString = convertSecondsToMinutes(eta);
                                mStatusView.setText(getString(R.string.driver_arriving_eta, etaString));
                                mStatusView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.client_secondary));
                            }
                        });

                // A new ETA download starts on every call to populateRideInfo in this branch,
                // which includes each fast-timer refresh through doRefreshRide.
                downloadTask.execute(url);

                if (!isFastTimerRunning) {
                    startFastTimer();
                }
            } else if (diffMin > 60) {
                // The displayed time is shifted by the ride's start-time UTC offset, given in
                // minutes, and labelled with the ride's start time zone.
                Date startTime = DateTimeUtils.convertDate(mRide.getScheduledTime(),
                        DateTimeUtils.minutesToMilliseconds(mRide.getStartTimeUTCOffset()));
                String confirmed = String.format("%s: %s %s (%s)",
                        getString(R.string.driver_confirmed_for),
                        DateTimeUtils.formatShortDate(getActivity(), startTime),
                        DateTimeUtils.formatTime(getActivity(), startTime),
                        mRide.getStartTimeZone());

                if (!mStatusView.getText().toString().contentEquals(confirmed)) {
                    mStatusView.setText(confirmed);
                    mStatusView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.lantara_green));
                }

                if (!isSlowTimerRunning) {
                    startSlowTimer();
                }
            }
        }
    }

    /**
     * Swaps a running fast timer for a 10-second one. onFinish refreshes the ride and restarts the
     * same timer, so it repeats until cancelled by startFastTimer or onPause.
     */
    private void startSlowTimer() {
        if (isFastTimerRunning && mCountDownTimer != null) {
            mCountDownTimer.cancel();
            isFastTimerRunning = false;
        }

        // The tick interval is unused; only onFinish does work, once every 10 seconds.
        mCountDownTimer = new CountDownTimer(10000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                doRefreshRide(false);
                start();
            }
        };

        isSlowTimerRunning = true;
        mCountDownTimer.start();
    }

    /**
     * Mirror of startSlowTimer with a 5-second period; it cancels a running slow timer first so
     * only one timer ever drives refreshes.
     */
    private void startFastTimer() {
        if (isSlowTimerRunning && mCountDownTimer != null) {
            mCountDownTimer.cancel();
            isSlowTimerRunning = false;
        }

        mCountDownTimer = new CountDownTimer(5000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                doRefreshRide(false);
                start();
            }
        };

        isFastTimerRunning = true;
        mCountDownTimer.start();
    }

    /**
     * The ETA string must parse as an integer. Up to 120 seconds it always reads as 1 minute;
     * above that it is truncated to whole minutes, so 150 gives 2, 300 gives 5 and 359 gives 5.
     * The count selects the matching plural form.
     */
    private String convertSecondsToMinutes(String eta) {
        int etaSecs = Integer.parseInt(eta);
        int minutes = 1;

        if (etaSecs > 120) {
            minutes = (int) TimeUnit.SECONDS.toMinutes(etaSecs);
        }

        return getResources().getQuantityString(R.plurals.numMinutes, minutes, minutes);
    }

    /**
     * Builds a Directions API URL in JSON form with the pickup as origin and the driver as
     * destination; for example pickup 1.5,2.5 and driver 3.5,4.5 give
     * origin=1.5,2.5&destination=3.5,4.5&sensor=false.
     */
    private String getDriverEtaUrl(LatLng startLatLng, LatLng driveLatLng) {
        String strOrigin = "origin=" + startLatLng.latitude + "," + startLatLng.longitude;
        String strDest = "destination=" + driveLatLng.latitude + "," + driveLatLng.longitude;
        String sensor = "sensor=false";
        String params = strOrigin + "&" + strDest + "&" + sensor;
        String output = "json";
        return "https://maps.googleapis.com/maps/api/directions/" + output + "?" + params;
    }

    private void getLatLngs() {
        // The driver location stays at its previous value when the ride has no accepted driver,
        // because the field is only overwritten inside the check.
        mStartLoc = LocationUtils.getLatLngFromList(mRide.getStartLoc());

        if (mRide.getAcceptedDriver() != null &&
                mRide.getAcceptedDriver().getDriver() != null) {

            mDriverLoc = LocationUtils.getLatLngFromList(
                    mRide.getAcceptedDriver().getDriver().getCurrentLoc());
        }
    }

    /**
     * Adds the pickup marker the first time and afterwards only moves it; it does nothing until
     * both the map and the pickup position exist.
     */
    private void setStartMarker() {
        if (mMap != null && mStartLoc != null) {
            if (mStartMarker == null) {
                // The drawable is rendered into a square bitmap sized by its intrinsic height,
                // because marker icons are created from bitmaps.
                Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_marker_start_56dp);
                int size = drawable.getIntrinsicHeight();
                drawable.setBounds(0, 0, size, size);

                Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.draw(canvas);

                MarkerOptions options = new MarkerOptions()
                        .position(mStartLoc)
                        .title(getString(R.string.pickup_location))
                        .icon(BitmapDescriptorFactory.fromBitmap(bitmap));

                mStartMarker = mMap.addMarker(options);
            } else {
                mStartMarker.setPosition(mStartLoc);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Gestures and the my-location button are turned off below, so the camera is controlled
        // only by updateMap.
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // The blue location dot is shown only when fine location permission has already been
        // granted; no permission request is made here.
        if (getActivity() != null && ContextCompat.checkSelfPermission(
                getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }

        mMap.getUiSettings().setAllGesturesEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        //pad our map so our field of vision fits exactly
        //between our toolbar and our map's overlaid status
        final ViewTreeObserver viewTree = mStatusView.getViewTreeObserver();
        viewTree.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getActivity() == null || getActivity().getWindow() == null){
                    return;
                }

                //grab total activity height of our content frame
                int screenHeight = getActivity().getWindow().findViewById(Window.ID_ANDROID_CONTENT).getHeight();

                //appbar height varies by activity, so only subtract it when a toolbar is present
                Toolbar bar = ((MainActivity)getActivity()).getActionBarToolbar();
                if (bar != null){
                    //subtract our appbar from the total so our field of vision
                    //starts right where our toolbar ends
                    screenHeight -= bar.getHeight();
                }

                //since our map's y axis starts beneath our appbar, subtract the y position
                //of our status textview to achieve the perfect field of vision rectangle
                int statusViewTop = mStatusView.getTop();
                // For example, a content height of 1800 px with a 150 px toolbar leaves 1650; if
                // the banner's top is at 1400, the map gets 250 px bottom padding, so centered
                // content sits above the banner.
                int bottomPadding = screenHeight - statusViewTop;
                mMap.setPadding(0, 0, 0, bottomPadding);
            }
        });

        // Earlier calls from onRideUpdated returned early while the map was null, so the first
        // real drawing happens here.
        updateMap();
    }

    /**
     * Before the ride is in progress, the camera fits every known point. Once it is in progress,
     * the pickup marker is removed and the camera follows the rider or, failing that, the driver
     * at zoom 16.
     */
    private void updateMap() {
        if (mRide == null || mMap == null || !isVisible()) {
            return;
        }

        getLatLngs();

        if (!mRide.getStatus().equals(Ride.RideStatus.InProgress.getValue())) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            if (mCurrentLoc != null) {
                builder.include(mCurrentLoc);
            }

            if (mDriverLoc != null) {
                builder.include(mDriverLoc);
                setDriverMarker();
            }

            if (mStartLoc != null) {
                builder.include(mStartLoc);
                setStartMarker();
            }

            // The check keeps builder.build() from running with no points, which
            // LatLngBounds.Builder does not allow.
            if (mCurrentLoc != null || mDriverLoc != null || mStartLoc != null) {
                // We turn our 100dp in padding to pixels at runtime
                float paddingInPX = TypedValue
                        .applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                100,
                                getResources().getDisplayMetrics()
                        );

                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), (int) paddingInPX);
                mMap.moveCamera(cu);
            }
        } else {
            if (mStartMarker != null) {
                mStartMarker.remove();
            }

            setDriverMarker();

            if (mCurrentLoc != null) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mCurrentLoc, 16));
            } else if (mDriverLoc != null) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mDriverLoc, 16));
            }
        }
    }

    /**
     * Adds a flat marker centered on the driver's position and rotated to its bearing the first
     * time, then animates the same marker to each new position and bearing.
     */
    private void setDriverMarker() {
        if (mMap == null || mDriveSession == null ||
                mDriverLoc == null) {
            return;
        }

        if (mDriverMarker == null) {
            MarkerOptions options = new MarkerOptions()
                    .anchor(0.5f, 0.5f)
                    .rotation(mDriveSession.getCurrentLocBearing())
                    .position(mDriverLoc)
                    .title(getString(R.string.driver_location))
                    .icon(BitmapDescriptorFactory.fromResource(getVehicleIcon(mDriveSession.getVehicle())))
                    .flat(true);

            mDriverMarker = mMap.addMarker(options);
        } else {
            AnimationUtils.rotateAndTranslateMarker(mDriverMarker, mDriverLoc,
                    mDriveSession.getCurrentLocBearing());
        }
    }

    private int getVehicleIcon(Vehicle vehicle) {
        // Without the third-party-driver feature, or when the vehicle or its type is missing,
        // only the default icon is used.
        if (!FeatureUtils.shouldShowThirdPartyDrivers(getActivity()) || vehicle == null ||
                TextUtils.isEmpty(vehicle.getType())) {
            return R.drawable.ic_vehicle_default;
        }

        // A taxi flag is checked before the type, so a taxi gets the taxi icon whatever its type;
        // sedans split on the luxury flag, and unknown types fall through to the default icon.
        if (vehicle.isTaxi()) {
            return R.drawable.ic_vehicle_taxi;
        }

        String type = vehicle.getType();
        if (type.equals(Vehicle.Type.Sedan.getValue())) {
            if (vehicle.isLuxury()) {
                return R.drawable.ic_vehicle_blackcar_sedan;
            } else {
                return R.drawable.ic_vehicle_yayyo_sedan;
            }
        } else if (type.equals(Vehicle.Type.SUV.getValue())) {
            return R.drawable.ic_vehicle_blackcar_suv;
        } else if (type.equals(Vehicle.Type.StretchLimo.getValue())) {
            return R.drawable.ic_vehicle_blackcar_limo;
        } else if (type.equals(Vehicle.Type.Sprinter.getValue())) {
            return R.drawable.ic_vehicle_yayyo_suv;
        }

        return R.drawable.ic_vehicle_default;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores the location layer that onPause turned off, again only when permission is
        // already granted.
        if (mMap != null && getActivity() != null &&
                ContextCompat.checkSelfPermission(
                        getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }
    }

    @Override
    void onRideUpdated() {
        // Updates that arrive while the fragment is hidden are skipped; the views catch up on the
        // next visible update or when onViewCreated and onMapReady run again.
        if (isVisible()) {
            populateRideInfo();
            updateMap();
        }
    }

    @Override
    void onRideCleared() {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Both flags are cleared so that the next populateRideInfo after resuming can start a
        // timer again; the timer field itself is kept.
        if (isSlowTimerRunning || isFastTimerRunning) {
            mCountDownTimer.cancel();
            isSlowTimerRunning = false;
            isFastTimerRunning = false;
        }

        if (mMap != null && getActivity() != null &&
                ContextCompat.checkSelfPermission(
                        getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling by tag drops pending cancel-ride requests, so their listeners do not run
        // after the fragment stops; their progress dialog is closed here instead.
        if (VolleyHelper.getInstance(getActivity()).getRequestQueue() != null) {
            VolleyHelper.getInstance(getActivity()).getRequestQueue().cancelAll(this);
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }
}

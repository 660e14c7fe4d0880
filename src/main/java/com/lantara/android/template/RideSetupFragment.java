/*
 * Runs the ride booking screen: the map's idle camera target is reverse-geocoded into a pickup,
 * PlacesActivity results supply places through placesResult and setData, and getServicesForGroup
 * fills a bottom sheet with service levels. In third-party mode each level is quoted separately
 * and merged with LyftPublicApi cost and ETA estimates into DetailedService rows; otherwise a
 * headered ServiceLevel list is shown. A one-second Handler loop re-fetches nearby drivers once
 * the fetch time stored in SharedPreferences is 8000 ms old. Booking checks service, places, time
 * and input fields, then posts a client ride through Volley and reports it through Callbacks, or
 * passes a third-party service to DRLyftSDK.
 */
package com.lantara.android.template;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.InputField;
import com.lantara.android.sdk.model.Quote;
import com.lantara.android.sdk.model.RideExtras;
import com.lantara.android.sdk.model.ServiceLevel;
import com.lantara.android.sdk.model.Vehicle;
import com.lantara.android.sdk.model.temp.DriveSessionNoCarCompany;
import com.lantara.android.sdk.model.temp.DriverLocation;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.sdk.model.temp.TempRide;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.analytics.AnalyticsHelper;
import com.lantara.android.shared.util.DateTimeUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.LocationUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.android.shared.util.ViewUtils;
import com.lantara.android.template.async.MapsDownloadTask;
import com.lantara.android.template.fields.AirportCheckbox;
import com.lantara.android.template.fields.CheckboxField;
import com.lantara.android.template.fields.CouponField;
import com.lantara.android.template.fields.FieldFactory;
import com.lantara.android.template.fields.IField;
import com.lantara.android.template.fields.PickerField;
import com.lantara.android.template.fields.StepperField;
import com.lantara.android.template.fields.TextField;
import com.lantara.android.template.listeners.IGetRideDirectionsListener;
import com.lantara.android.template.lyft.DRLyftSDK;
import com.lantara.android.template.model.DetailedService;
import com.lantara.android.template.model.RecentPlace;
import com.lantara.android.template.utils.AnimationUtils;
import com.lantara.android.template.utils.FeatureUtils;
import com.lantara.android.template.utils.RiderError;
import com.lantara.android.template.views.DRMapTouchWrapper;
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
import com.google.gson.Gson;
import com.google.maps.android.SphericalUtil;
import com.lyft.lyftbutton.RideTypeEnum;
import com.lyft.networking.apiObjects.CostEstimate;
import com.lyft.networking.apiObjects.CostEstimateResponse;
import com.lyft.networking.apiObjects.Eta;
import com.lyft.networking.apiObjects.EtaEstimateResponse;
import com.lyft.networking.apiObjects.NearbyDriver;
import com.lyft.networking.apiObjects.NearbyDriversByRideType;
import com.lyft.networking.apiObjects.NearbyDriversResponse;
import com.lyft.networking.apis.LyftPublicApi;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The host activity must implement Callbacks: onAttach casts the context and throws otherwise, and
 * until then sDummyCallbacks absorbs calls. Clicks from both the map card and the bottom-sheet
 * views in the activity layout arrive in onClick, and onFocusChange turns focus gains on the text
 * rows into clicks. onMapReady wires the map once the SupportMapFragment added in onViewCreated is
 * ready. Most view fields are bound in onViewCreated, so methods that touch views assume it has
 * run.
 */
public class RideSetupFragment extends Fragment
        implements View.OnClickListener, View.OnFocusChangeListener, OnMapReadyCallback {

    /**
     * Extra and request code used to send the user to SplashActivity when a booking is attempted
     * without an active account. Both scheduleRide and scheduleLyftRide use them and then return,
     * so the booking is started again after signing in.
     */
    public static final String EXTRA_AUTH_CREATE_RIDE = "auth_create_ride";
    public static final int REQUEST_AUTH_CREATE_RIDE = 1001;

    /**
     * No-op receiver held in mCallbacks before onAttach replaces it, so onRideCreated can be
     * called without a null check.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {

        @Override
        public void onRideCreated(RiderRide ride) {

        }
    };

    protected LinearLayout chooseServiceContainer;
    protected DrawerLayout dlDrawers;

    /**
     * The Google Map object
     */
    private GoogleMap mMap;

    /**
     * tvPickup is the address on the map card that GetAddressTask fills; tvDrawerPickup is the
     * bottom-sheet copy, written when a pickup is confirmed, chosen in PlacesActivity or restored.
     */
    private TextView tvPickup;
    private TextView tvDrawerPickup;
    private TextView mDropoffView;
    private ImageView ivServiceExpandCollapse;
    private TextView tvServiceName;
    private CardView mSearchView;
    private Button bSetPickup;
    private TextView tvNoService;
    private TextView mDateTimeView;
    private Button mBookLaterView;
    private TextView mDurationView;
    private ImageView mDateTimeIcon;

    private ImageView mPickupLocationIcon;
    private ProgressBar mPickupLocationProgress;

    private RecyclerView mServiceLevelRecyclerView;
    private NestedScrollView svRideDetails;
    private LinearLayout extrasContainer;
    private LinearLayout extrasLayout;
    private LinearLayout mFooterContainer;
    private ProgressDialog mProgressDialog;
    private TextView mEstimateView;
    private Button mScheduleView;
    private LinearLayout serviceSortContainer;
    private DRMapTouchWrapper mTouchWrapper;
    private Button sortByPrice;
    private Button sortByETA;

    /**
     * The starting location of the ride
     */
    protected LatLng mStartLoc;

    /**
     * The ending location of the ride
     */
    protected LatLng mEndLoc;

    /**
     * The quote created for a destination.
     */
    private Quote mQuote;

    /**
     * Frequency at which to refresh the nearby drivers
     */
    private final int REFRESH_INTERVAL = 8000;

    /**
     * The current location of the client.
     */
    protected LatLng mLatLng;

    /**
     * Address texts sent with quotes and rides as the from and to names. sPickup is set when the
     * pickup is confirmed, chosen or restored; sDropoff when a dropoff place comes back or is
     * restored. Both start empty, so quotes built before then carry empty names.
     */
    private String sPickup = "";
    private String sDropoff = "";

    /**
     * Id of the most recent quote stored by updateQuote; scheduleRide attaches it to the ride when
     * non-empty, and it survives recreation through the saved state.
     */
    private String mQuoteId = "";
    /**
     * Seconds to the nearest driver as last drawn by drawNearestDriver; showDurationDialog reads
     * it.
     */
    private int mDuration = 0;
    private int mServiceInt = -1;

    /**
     * Set for the duration of updateNearbyDrivers so calculateTime does not start a fetch while
     * markers are rebuilt. gettingDrivers instead spans the network request, is cleared in both
     * Volley callbacks, and blocks overlapping requests in getNearbyDrivers.
     */
    private boolean updatingNearbyDrivers = false;
    private boolean gettingDrivers;
    /**
     * firstFocus makes onFocusChange treat the first focus event after initialization as plain
     * focus, not a tap; initializeServices re-arms it. dropoffSet becomes true once a dropoff
     * place is accepted in placesResult.
     */
    private boolean firstFocus = true;
    private boolean dropoffSet = false;
    /**
     * Requested pickup time; null means no time has been chosen. setDate and setTime fill it from
     * the pickers, validTime replaces it with the current instant when the row reads now, and
     * clearInputFields resets it to null.
     */
    protected Calendar cTime;

    /**
     * Class representing the current booking being created.
     */
    private TempRide mRide;

    // flag for overriding the rule that a service must be set before booking
    private boolean zeroServiceOverride = false;
    /**
     * One-shot flag read by the camera-idle listener: while true, the next idle event only clears
     * it instead of reverse-geocoding the map centre. It starts true so the initial camera move
     * from onMapReady does not overwrite the pickup text, and setData raises it again before
     * moving the camera to a chosen place so the chosen address is kept.
     */
    private boolean disableAddress = true;
    /**
     * When true, the next updateNearbyDrivers with drivers frames the camera around a nearby
     * driver and clears it, so the framing happens once per fragment instance.
     */
    private boolean redirectNearbyDrivers = true;
    /**
     * Keeps one GetAddressTask at a time: raised in executeAddressTask and cleared in setAddress.
     */
    private boolean gettingAddress = false;
    private boolean disableNearby = true;
    /**
     * Request to open QuoteDialog when the next quote arrives. getQuote and checkQuoteReady(true)
     * set it, and updateQuote clears it on each response whether or not the dialog was shown.
     */
    private boolean showQuoteDialog = false;
    /**
     * Whether the one-second refresh runnable is currently posted; onResume and onPause read it so
     * the loop is started and stopped once each.
     */
    private boolean refreshStarted = false;
    /**
     * False until the camera has been moved by updateLocation or by the driver framing in
     * updateNearbyDrivers; updateLocation moves the camera only while it is false.
     */
    private boolean mMapMoved = false;

    /**
     * Which field a PlacesActivity result fills: placesResult and setData treat 0 as pickup and 1
     * as dropoff, and any other value updates neither. onClick and verifyPickupLocation set it
     * just before launching PlacesActivity.
     */
    protected int placeType = 3;

    private DetailedServiceAdapter mDetailedServiceAdapter;
    private ServiceLevelAdapter mServiceLevelAdapter;

    /**
     * Both are created in startRefreshCountdown; mRunnable re-posts itself on mHandler every
     * second until stopRefreshCountdown removes it.
     */
    private Handler mHandler;
    private Runnable mRunnable;
    /**
     * Behaviour of the activity's bottom sheet: its hidden state clears the ride form and frees
     * the map, and any other state locks map panning.
     */
    private CustomBottomSheetBehavior bottomSheetBehavior;
    /**
     * Turns each InputField of a service level into an IField view; its coupon listener asks for a
     * quote with the quote dialog.
     */
    private FieldFactory mFieldFactory;

    /**
     * Countdown of per-level quote requests still outstanding in third-party mode.
     * getQuotesForServiceLevels sets it to the number of levels, and getOnDemandQuote decrements
     * it on success, failure or skipped input; reaching zero closes the progress dialog and shows
     * the list.
     */
    private AtomicInteger mClientServices;

    /**
     * Drivers currently displayed on the map.
     */
    private HashMap<String, Marker> mDriverMarkers = new HashMap<>();

    /**
     * Levels from the last service-level response, stored by selectService.
     */
    private List<ServiceLevel> mServiceLevelList = new ArrayList<>();
    private Callbacks mCallbacks = sDummyCallbacks;
    /**
     * IField instances for the selected client service, in the same order as the views in
     * extrasLayout. buildRide, scheduleRide and setAirportChecked read it, and clearExtrasLayout
     * empties it together with the layout.
     */
    private ArrayList<IField> fieldsList = new ArrayList<>();
    /**
     * Service chosen in the bottom sheet, client or third-party; null until a choice and again
     * after clearInputFields. showDateDialog, setTime, setDate and buildRide read its service
     * level directly, so they require a selection.
     */
    private DetailedService selectedService;

    /**
     * Current camera target, updated on each camera idle event. Nearby-driver requests are centred
     * on it, and verifyPickupLocation copies it into mStartLoc when the pickup is confirmed.
     */
    protected LatLng mMapLoc;
    /**
     * Retrofit calls in flight to the third-party API; each is added before enqueue and removed in
     * its callback while the fragment is attached.
     */
    private final Set<Call> callSet = new HashSet<>();
    private LyftPublicApi lyftPublicApi;
    private List<DriveSessionNoCarCompany> lyftDrivers = new ArrayList<>();

    /**
     * Client service levels that received a quote in the current third-party round; cleared when a
     * round with levels starts and pushed to mDetailedServiceAdapter when the round ends.
     */
    private List<DetailedService> mDetailedServices = new ArrayList<>();
    /**
     * Latest nearby-driver response; updateSessionMarkers removes entries without a current
     * location, so later steps find a location on each remaining entry.
     */
    private List<DriverLocation> driverLocations;
    /**
     * Third-party driver markers on the map; resetIntegrationMarkers removes them all before each
     * redraw.
     */
    private List<Marker> mIntegrationMarkers = new ArrayList<>();
    /**
     * Wall-clock millis of the last non-empty third-party driver response;
     * isLastThirdPartyUpdateAvailable allows one refresh per 5000 ms from it, while
     * isUpdatingNearbyThirdPartyDrivers marks a request in flight.
     */
    private long mLastThirdPartyUpdateTime = 0;
    private boolean isUpdatingNearbyThirdPartyDrivers = false;
    private long dateSent;

    /**
     * Date first, then time: the date picker's result goes to setDate, which opens the time picker
     * whose result the listener below hands to setTime.
     */
    private DatePickerDialog.OnDateSetListener mDatePickerDialogCallback = new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            setDate(selectedYear, selectedMonth, selectedDay);
        }
    };

    private TimePickerDialog.OnTimeSetListener mTimePickerDialogCallback = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            setTime(hourOfDay, minute);
        }
    };

    /**
     * Async class to asynchronously fetch a string address based on latitude and longitude using the
     * built-in Android geocoder service.
     */
    class GetAddressTask extends AsyncTask<LatLng, Void, String> {
        /**
         * Context for the Geocoder; forceUpdate holds the overrideGps value that updateLocation
         * passes in.
         */
        Context context;
        boolean forceUpdate;

        public GetAddressTask(Context context, boolean forceUpdate) {
            super();
            this.context = context;
            this.forceUpdate = forceUpdate;
        }

        /**
         * Get a simple string address based on latitude and longitude coordinates.
         */
        @Override
        protected String doInBackground(LatLng... params) {
            // The default locale makes address lines come back in the device language. This runs
            // on the AsyncTask worker thread because getFromLocation performs a blocking lookup.
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());

            LatLng loc = params[0];
            List<Address> addresses = null;

            try {
                // Asks for at most one result; that first address is the one shown.
                addresses = geocoder.getFromLocation(loc.latitude, loc.longitude, 1);
            } catch (IOException e) {
                // Catch network or other I/O problems
                Log.e("", "IO Exception in getFromLocation()");
                e.printStackTrace();
                // An empty string is returned on failure; setAddress then shows the outline marker
                // and re-enables the set-pickup button with an empty pickup, which
                // verifyPickupLocation rejects with a dialog.
                return ("");

            } catch (IllegalArgumentException e) {
                // Catch invalid latitude or longitude values
                Log.e("", "Illegal arguments "
                        + Double.toString(loc.latitude) + " , "
                        + Double.toString(loc.longitude)
                        + " passed to address service");
                e.printStackTrace();
                return ("");
            }

            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                // getMaxAddressLineIndex returns the last index, hence the inclusive bound in the
                // loop below; an address with no lines reports -1 and yields an empty string.
                ArrayList<String> addressFragments = new ArrayList<>();

                // Fetch the address lines using getAddressLine and join them
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    addressFragments.add(address.getAddressLine(i));
                }
                // Lines are joined with the platform line separator, so a multi-line address shows
                // on several lines in tvPickup.
                return TextUtils.join(System.getProperty("line.separator"), addressFragments);
            } else {
                return ("");
            }
        }

        @Override
        protected void onPostExecute(String address) {
            // onPostExecute runs on the main thread, which is why the view updates live in
            // setAddress rather than doInBackground.
            setAddress(address);
        }

        protected void setAddress(String address) {
            // The fragment may have left its activity while the lookup ran; then the views are not
            // touched.
            if (getActivity() == null) {
                return;
            }

            // Clearing then appending leaves tvPickup holding exactly the looked-up address, or
            // nothing after a failure.
            tvPickup.setText("");
            tvPickup.append(address);
            // A found address shows the filled marker untinted; an empty result shows the outline
            // marker tinted gray, the look onViewCreated starts with.
            if (tvPickup.length() > 0) {
                mPickupLocationIcon.setImageResource(R.drawable.ic_radio_button_on_24dp);
                mPickupLocationIcon.setColorFilter(null);
            } else {
                mPickupLocationIcon.setImageResource(R.drawable.ic_radio_button_off_24dp);
                mPickupLocationIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.gray_500));
            }

            mPickupLocationProgress.setVisibility(View.GONE);
            mPickupLocationIcon.setVisibility(View.VISIBLE);
            // Clearing the flag lets the next camera idle start a new lookup, and the set-pickup
            // button disabled in updateLocation becomes usable again.
            gettingAddress = false;
            bSetPickup.setEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. Most of these views live in the activity's bottom sheet and were
        // registered in onViewCreated; focus gains on the text rows reach here too through
        // onFocusChange.
        int id = v.getId();
        if (id == R.id.cv_ride_setup_pickup_container) {
            AnalyticsHelper.Companion.getInstance().track(getActivity(), getString(R.string.analytics_event_search_pickup_field_clicked));
            // placeType is set before launching PlacesActivity so placesResult later knows whether
            // the result fills the pickup or the dropoff.
            placeType = 0;
            sendToPlacesActivity(placeType);
        } else if (id == R.id.b_ride_setup_pickup_set) {
            AnalyticsHelper.Companion.getInstance().track(getActivity(), getString(R.string.analytics_event_set_pickup_button_clicked));
            verifyPickupLocation();
        } else if (id == R.id.tv_ride_setup_driver_duration) {
            showDurationDialog();
        } else if (id == R.id.rl_ride_service_container) {
            // The service list can be toggled only after a service has been chosen; before that
            // initializeServices shows it.
            if (selectedService != null) {
                toggleServices();
            }
        } else if (id == R.id.tv_ride_setup_defaults_pickup) {
            // Tapping the pickup row in the sheet hides the sheet; the hidden-state callback
            // clears the form and lets the user pan the map to a new pickup.
            bottomSheetBehavior.setState(CustomBottomSheetBehavior.STATE_HIDDEN);
        } else if (id == R.id.tv_ride_setup_defaults_dropoff) {
            AnalyticsHelper.Companion.getInstance().track(getActivity(), getString(R.string.analytics_event_search_dropoff_field_clicked));
            // In third-party mode the dropoff row hides the sheet instead, because there the
            // dropoff is chosen right after confirming the pickup, as verifyPickupLocation does.
            if (FeatureUtils.shouldShowThirdPartyDrivers(getActivity())) {
                bottomSheetBehavior.setState(CustomBottomSheetBehavior.STATE_HIDDEN);
            } else {
                placeType = 1;
                sendToPlacesActivity(placeType);
            }
        } else if (id == R.id.tv_ride_setup_date_time || id == R.id.ride_setup_button_book_later) {
            AnalyticsHelper.Companion.getInstance().track(getActivity(), getString(R.string.analytics_event_set_time_field_clicked));
            showDateDialog();
        } else if (id == R.id.ride_service_footer_extra_details) {
            AnalyticsHelper.Companion.getInstance().track(getActivity(), getString(R.string.analytics_event_extra_details_button_clicked));
            // The extra-details dialog edits mRide for the selected level, so both must exist.
            if (mRide == null || selectedService == null) {
                return;
            }

            showExtraDetailsDialog();
        } else if (id == R.id.ride_service_footer_linearlayout_estimate) {
            AnalyticsHelper.Companion.getInstance().track(getActivity(), getString(R.string.analytics_event_quote_button_clicked));
            // getQuote checks both locations, then builds the ride and asks for a quote with the
            // dialog flagged.
            getQuote();
        } else if (id == R.id.ride_service_footer_button_schedule) {
            AnalyticsHelper.Companion.getInstance().track(getActivity(), getString(R.string.analytics_event_book_ride_button_clicked));
            // checkRideValues validates service, destination, pickup and time before booking.
            checkRideValues();
        } else if (id == R.id.ride_setup_button_service_sort_eta) {
            // Sort buttons restyle the pair, change the adapter's order, then re-push
            // mDetailedServices so the list re-sorts.
            setETASelected();
            mDetailedServiceAdapter.setSortOrder(DetailedServiceAdapter.SORT_ORDER_ETA);
            setDetailedServiceAdapter();
        } else if (id == R.id.ride_setup_button_service_sort_price) {
            setPriceSelected();
            mDetailedServiceAdapter.setSortOrder(DetailedServiceAdapter.SORT_ORDER_PRICE);
            setDetailedServiceAdapter();
        }
    }

    /**
     * Styles the two-button sort control with ETA as the dark, active left half; setPriceSelected
     * is the mirror image.
     */
    private void setETASelected() {
        sortByETA.setBackgroundResource(R.drawable.btn_round_left_dark);
        sortByETA.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
        sortByPrice.setBackgroundResource(R.drawable.btn_round_right);
        sortByPrice.setTextColor(ContextCompat.getColor(getContext(), R.color.client_primary));
    }

    private void setPriceSelected() {
        sortByETA.setBackgroundResource(R.drawable.btn_round_left);
        sortByETA.setTextColor(ContextCompat.getColor(getContext(), R.color.client_primary));
        sortByPrice.setBackgroundResource(R.drawable.btn_round_right_darker);
        sortByPrice.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
    }

    /**
     * Runs when the bottom sheet is hidden: the footer disappears and clearInputFields resets
     * locations, time, ride and selected service.
     */
    private void hideRideExtras() {
        mFooterContainer.setVisibility(View.GONE);
        clearInputFields();
    }

    private void verifyPickupLocation() {
        // Confirms the pickup: it needs a resolved address in tvPickup and a known camera target,
        // which becomes mStartLoc. In third-party mode the next step is choosing the dropoff, and
        // services load after it through setData; otherwise service levels load now with
        // forceService false, so the list opens and a lone level is auto-selected.
        if (tvPickup.length() > 0) {
            if (mMapLoc != null) {
                mStartLoc = mMapLoc;
                sPickup = tvPickup.getText().toString();
                tvDrawerPickup.setText(sPickup);
                if (FeatureUtils.shouldShowThirdPartyDrivers(getActivity())) {
                    placeType = 1;
                    sendToPlacesActivity(placeType);
                } else {
                    getServicesForGroup(false);
                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.map_location_error), Toast.LENGTH_SHORT).show();
            }
        } else {
            DialogUtils.ShowSimpleDialog(getActivity(), getString(R.string.pickup_not_set), getString(R.string.pickup_not_set_text));
        }
    }

    private void setMapPannable(boolean pannable) {
        // No-op until onMapReady has stored the map. Both the touch wrapper and the map's scroll
        // gestures are switched, so a drag over the open sheet does not move the map.
        if (mMap == null) {
            return;
        }
        mTouchWrapper.setEnabled(pannable);
        mMap.getUiSettings().setScrollGesturesEnabled(pannable);
    }

    private void showDateDialog() {
        // A negative preschedule interval means the level books on demand only, so a message
        // replaces the picker; zero or more opens the date picker. The earliest selectable date is
        // the day on which now plus the interval falls, truncated to midnight so that whole day
        // stays selectable. Example: at 22:00 with an interval of 7200 seconds the calendar
        // reaches 00:00 the next day, so today is disabled.
        ServiceLevel level = selectedService.getServiceLevel();
        if (level != null && level.getPrescheduleInterval() >= 0) {
            // A dialog is not shown from a fragment that is not resumed; the tap is then dropped.
            if (getActivity() == null || !isResumed()) {
                return;
            }

            Calendar calendar = Calendar.getInstance();
            if (level.getPrescheduleInterval() > 0) {
                calendar.add(Calendar.SECOND, level.getPrescheduleInterval());
            }

            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            calendar.set(Calendar.HOUR_OF_DAY, calendar.getMinimum(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, calendar.getMinimum(Calendar.MINUTE));
            calendar.set(Calendar.SECOND, calendar.getMinimum(Calendar.SECOND));
            calendar.set(Calendar.MILLISECOND, calendar.getMinimum(Calendar.MILLISECOND));

            DatePickerDialog dialog = new DatePickerDialog(getActivity(), mDatePickerDialogCallback, year, month, day);
            dialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
            dialog.show();
        } else {
            DialogUtils.ShowSimpleDialog(getActivity(), getString(R.string.book_on_demand), getString(R.string.book_on_demand_message));
        }
    }

    private void showQuoteDialog() {
        // Shown only when a quote and a service exist. The dialog is passed whether the level
        // requires prepayment and whether mRide carries a return time.
        if (mQuote == null || selectedService == null) {
            return;
        }

        boolean isPrepay = false;
        if (selectedService.getServiceLevel() != null) {
            isPrepay = selectedService.getServiceLevel().getPrePaySettings().getRequired();
        }
        boolean hasReturn = mRide.getReturnTime() != null;
        QuoteDialog dialog = QuoteDialog.newInstance(mQuote, isPrepay, hasReturn);

        dialog.show(getActivity().getSupportFragmentManager(), "quoteDialog");
    }

    private void showDurationDialog() {
        // The message reads as the closest-driver text, the minutes from
        // convertToMinsFull(mDuration), then the away text.
        DialogUtils.ShowSimpleDialog(getActivity(), getString(R.string.estimated_pickup_time_title), String.format("%s %s %s", getString(R.string.the_closest_driver_is), convertToMinsFull(mDuration), getString(R.string.away)));
    }

    private String convertToMinsFull(int sec) {
        // Durations under 120 seconds report 1 minute; from 120 up the seconds are divided by 60
        // with truncation. Examples: 45 gives 1, 120 gives 2, 179 gives 2, 180 gives 3.
        // convertToMinsShort uses a strict greater-than, so at exactly 120 it gives 1.
        int min;
        if (sec >= 120) {
            min = sec / 60;
        } else {
            min = 1;
        }
        return this.getResources().getQuantityString(R.plurals.numMinutes, min, min);
    }

    private void toggleServices() {
        // isShown also requires the ancestors to be visible, so a list hidden through its
        // container counts as hidden.
        if (mServiceLevelRecyclerView.isShown()) {
            hideServices();
        } else {
            showServices();
        }
    }

    private void hideServices() {
        // Switches the sheet from the service list back to the ride details and footer.
        mServiceLevelRecyclerView.setVisibility(View.GONE);
        ivServiceExpandCollapse.setImageResource(R.drawable.ic_expand_more_white_24dp);
        svRideDetails.setVisibility(View.VISIBLE);
        mFooterContainer.setVisibility(View.VISIBLE);

        // extras are only shown for client services
        extrasContainer.setVisibility(isClientService() ? View.VISIBLE : View.GONE);
        serviceSortContainer.setVisibility(View.GONE);
    }

    private boolean isClientService() {
        // Client services are those whose provider string is exactly "client"; third-party rows
        // carry "lyft".
        return selectedService != null && selectedService.getProvider().contentEquals("client");
    }

    private void showServices() {
        // Replaces the details and footer with the service list; the sort control appears only in
        // third-party mode, where the rows are DetailedService entries with prices and ETAs.
        svRideDetails.setVisibility(View.GONE);
        mFooterContainer.setVisibility(View.GONE);
        mServiceLevelRecyclerView.setVisibility(View.VISIBLE);
        ivServiceExpandCollapse.setImageResource(R.drawable.ic_expand_less_white_24dp);

        serviceSortContainer.setVisibility(FeatureUtils.shouldShowThirdPartyDrivers(getActivity()) ? View.VISIBLE : View.GONE);
    }

    private void sendToPlacesActivity(int type) {
        // The activity, not this fragment, starts PlacesActivity, so the result arrives in the
        // activity under MainActivity.REQUEST_PLACES and reaches this fragment only through
        // placesResult.
        Intent intent = new Intent(getActivity(), PlacesActivity.class);
        intent.putExtra("placeType", type);
        getActivity().startActivityForResult(intent, MainActivity.REQUEST_PLACES);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Activities containing this fragment must implement its callbacks.
        try {
            mCallbacks = (Callbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement Callbacks");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mRide is the base that TempRide.CreateNewRide copies into each quote and booking and is
        // what RideExtraDetailsDialog receives; clearInputFields and onRideExtraDetailsSaved
        // replace it.
        mRide = new TempRide();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_ride_setup, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Binds views and listeners. Most views are found through getActivity() because the bottom
        // sheet belongs to the activity layout, so the activity's content view must already be
        // set. clearInputFields runs only after the footer and estimate views exist because it
        // writes to them, and the map fragment is added last, with onMapReady finishing the setup.
        super.onViewCreated(view, savedInstanceState);

        View.OnClickListener couponListener = new View.OnClickListener() {
            // Hides the keyboard opened for the coupon field, then asks for a quote and for the
            // quote dialog once it returns.
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                checkQuoteReady(true);
            }
        };
        mFieldFactory = new FieldFactory();
        mFieldFactory.setCouponListener(couponListener);

        // The extras views belong to the activity's bottom sheet; getInputFieldsForService fills
        // extrasLayout.
        extrasLayout = (LinearLayout) getActivity().findViewById(R.id.layout_ride_extras);
        extrasContainer = (LinearLayout) getActivity().findViewById(R.id.ride_service_footer_linearlayout_extras);

        mPickupLocationIcon = (ImageView) view.findViewById(R.id.dr_ride_setup_pickup_location_icon);
        // The pickup marker starts as a gray outline until an address is resolved.
        mPickupLocationIcon.setImageResource(R.drawable.ic_radio_button_off_24dp);
        mPickupLocationIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.gray_500));

        mPickupLocationProgress = (ProgressBar) view.findViewById(R.id.dr_ride_setup_pickup_progressbar);

        tvPickup = (TextView) view.findViewById(R.id.tv_ride_setup_values_pickup_value);
        tvDrawerPickup = (TextView) getActivity().findViewById(R.id.tv_ride_setup_defaults_pickup);
        // Focus listeners let keyboard or d-pad focus on these rows act like a tap, through
        // onFocusChange.
        tvDrawerPickup.setOnClickListener(this);
        tvDrawerPickup.setOnFocusChangeListener(this);

        mDropoffView = (TextView) getActivity().findViewById(R.id.tv_ride_setup_defaults_dropoff);
        mDropoffView.setOnClickListener(this);
        mDropoffView.setOnFocusChangeListener(this);
        mSearchView = (CardView) view.findViewById(R.id.cv_ride_setup_pickup_container);
        mSearchView.setOnClickListener(this);
        chooseServiceContainer = (LinearLayout) getActivity().findViewById(R.id.rl_ride_service_container);
        chooseServiceContainer.setOnClickListener(this);

        ivServiceExpandCollapse = (ImageView) getActivity().findViewById(R.id.iv_service_expand_collapse);
        // Hidden until a service is chosen; setService makes it visible.
        ivServiceExpandCollapse.setVisibility(View.GONE);

        bSetPickup = (Button) view.findViewById(R.id.b_ride_setup_pickup_set);
        bSetPickup.setOnClickListener(this);

        // In third-party mode confirming the pickup leads to choosing the dropoff, so the button
        // is relabelled.
        if (FeatureUtils.shouldShowThirdPartyDrivers(getActivity())) {
            bSetPickup.setText(getString(R.string.choose_dropoff_location));
        }

        tvServiceName = (TextView) getActivity().findViewById(R.id.tv_service_name);

        svRideDetails = (NestedScrollView) getActivity().findViewById(R.id.sv_ride_details);
        tvNoService = (TextView) getActivity().findViewById(R.id.tv_ride_service_none);

        mDateTimeView = (TextView) getActivity().findViewById(R.id.tv_ride_setup_date_time);
        mDateTimeView.setOnClickListener(this);
        mDateTimeView.setOnFocusChangeListener(this);
        mDateTimeIcon = (ImageView) getActivity().findViewById(R.id.iv_ride_setup_values_when_icon);

        mBookLaterView = (Button) getActivity().findViewById(R.id.ride_setup_button_book_later);
        mBookLaterView.setOnClickListener(this);

        mDurationView = (TextView) view.findViewById(R.id.tv_ride_setup_driver_duration);
        mDurationView.setOnClickListener(this);

        mServiceLevelRecyclerView = (RecyclerView) getActivity().findViewById(R.id.ride_service_list_recyclerview);
        mServiceLevelRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mServiceLevelRecyclerView.setHasFixedSize(true);

        // data to populate the RecyclerView with
        mServiceLevelAdapter = new ServiceLevelAdapter(getActivity(), new ServiceLevelAdapter.Callback() {

            @Override
            public void onServiceLevelClicked(ServiceLevel level) {
                AnalyticsHelper.Companion.getInstance().track(getActivity(), getString(R.string.analytics_event_service_list_clicked));
                setService(new DetailedService("client", level, null));
            }
        });

        // Third-party mode: rows already carry their provider with a quote or estimates, so they
        // are selected as they are.
        mDetailedServiceAdapter = new DetailedServiceAdapter(getActivity(), new DetailedServiceAdapter.Callback() {

            @Override
            public void onServiceLevelClicked(DetailedService service) {
                setService(service);
            }
        });

        // The adapter is chosen once per view from the feature flag.
        mServiceLevelRecyclerView
                .setAdapter(
                        FeatureUtils.shouldShowThirdPartyDrivers(getActivity()) ?
                                mDetailedServiceAdapter : mServiceLevelAdapter);

        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.coordinatorLayout);
        bottomSheetBehavior = CustomBottomSheetBehavior.from(
                coordinatorLayout.findViewById(R.id.bottomSheet));

        // getPeekHeight gives half the screen when that half exceeds 300dp, otherwise the whole
        // screen.
        int height = getPeekHeight();
        bottomSheetBehavior.setPeekHeight(height);
        // The sheet starts hidden and is opened by showRideDetails once services are loaded.
        bottomSheetBehavior.setState(CustomBottomSheetBehavior.STATE_HIDDEN);
        bottomSheetBehavior
                .setBottomSheetCallback(new CustomBottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(@NonNull View bottomSheet, int newState) {
                        // Hiding the sheet resets the form; any visible state disables map panning
                        // so gestures go to the sheet.
                        if (newState == CustomBottomSheetBehavior.STATE_HIDDEN) {
                            hideRideExtras();
                            setMapPannable(true);
                        } else {
                            setMapPannable(false);
                        }
                    }

                    @Override
                    public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                    }
                });

        // Starts the one-second refresh loop; refreshStarted is now true, so the first onResume
        // does not start a second loop.
        startRefreshCountdown();

        LinearLayout extraDetails = (LinearLayout) getActivity().findViewById(
                R.id.ride_service_footer_extra_details);
        extraDetails.setOnClickListener(this);

        LinearLayout footerEstimate = (LinearLayout) getActivity().findViewById(
                R.id.ride_service_footer_linearlayout_estimate);
        footerEstimate.setOnClickListener(this);

        serviceSortContainer = (LinearLayout) getActivity().findViewById(
                R.id.ride_setup_bottom_sheet_linearlayout_service_sort_container);

        mEstimateView = (TextView) getActivity().findViewById(
                R.id.ride_service_footer_textview_estimate);
        mFooterContainer = (LinearLayout) getActivity().findViewById(
                R.id.ride_service_footer_linearlayout_container);
        mScheduleView = (Button) getActivity().findViewById(
                R.id.ride_service_footer_button_schedule);
        mScheduleView.setOnClickListener(this);

        // Resets the form now that the footer and estimate views it writes to are bound.
        clearInputFields();

        mTouchWrapper = (DRMapTouchWrapper) view.findViewById(R.id.ride_setup_framelayout_mapcontainer);

        sortByETA = (Button) getActivity().findViewById(
                R.id.ride_setup_button_service_sort_eta);
        sortByETA.setOnClickListener(this);
        sortByPrice = (Button) getActivity().findViewById(
                R.id.ride_setup_button_service_sort_price);
        sortByPrice.setOnClickListener(this);
        // ETA is the sort shown as selected at start.
        setETASelected();

        // create map fragment
        SupportMapFragment fragment = SupportMapFragment.newInstance();

        // add fragment to container
        getChildFragmentManager().beginTransaction().add(R.id.ride_setup_framelayout_mapcontainer, fragment).commit();
        // onMapReady receives the map once the child fragment has created it.
        fragment.getMapAsync(this);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Only third-party mode needs the API. When the token refresh succeeds the API is stored
        // and nearby third-party drivers load if isThirdPartyRefreshReady allows; a failed refresh
        // leaves lyftPublicApi null, so isThirdPartyRefreshReady stays false.
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null || !FeatureUtils.shouldShowThirdPartyDrivers(getActivity())) {
            return;
        }

        if (lyftPublicApi == null) {
            getLyftPublicApi(new LyftPublicApiCallback() {
                @Override
                public void onApiRetrieved(LyftPublicApi api) {
                    if (isThirdPartyRefreshReady()) {
                        getNearbyLyftDrivers();
                    }
                }

                @Override
                public void onApiFailed() {

                }
            });
        }
    }

    private void getLyftCostEstimatesAtCurrentLocation(final LyftCostEstimateCallback costEstimateCallback) {
        // Needs the API, a confirmed pickup and a dropoff; otherwise failure is reported at once,
        // synchronously. Each cost estimate becomes a "lyft" DetailedService carrying the averaged
        // price in cents, with the price marked valid only when a currency code is present.
        if (lyftPublicApi != null && mStartLoc != null && mEndLoc != null) {
            Call<CostEstimateResponse> costEstimateCall = lyftPublicApi.getCosts(mStartLoc.latitude, mStartLoc.longitude, RideTypeEnum.ALL.toString(), mEndLoc.latitude, mEndLoc.longitude);
            callSet.add(costEstimateCall);

            costEstimateCall.enqueue(new Callback<CostEstimateResponse>() {
                @Override
                public void onResponse(Call<CostEstimateResponse> call, Response<CostEstimateResponse> response) {
                    // If the fragment has left its activity the response is dropped: neither
                    // callback runs and the call stays in callSet.
                    if (!isAdded()) {
                        return;
                    }

                    callSet.remove(call);

                    CostEstimateResponse responseBody = response.body();
                    List<DetailedService> services = new ArrayList<>();

                    // A null body, as on an HTTP error, or an empty estimate list counts as
                    // failure.
                    if (isLyftAvailable(responseBody)) {
                        for (CostEstimate estimate : responseBody.cost_estimates) {
                            DetailedService service = new DetailedService("lyft");

                            if (!TextUtils.isEmpty(estimate.currency)) {
                                service.setValidPrice(true);
                            } else {
                                service.setValidPrice(false);
                            }

                            service.setName(estimate.display_name);
                            service.setType(estimate.ride_type);
                            service.setPrice(getAveragePrice(estimate));
                            service.setCurrencyCode(estimate.currency);
                            services.add(service);
                        }

                        costEstimateCallback.onCostEstimatesRetrieved(services);
                    } else {
                        costEstimateCallback.onCostEstimatesFailed();
                    }
                }

                @Override
                public void onFailure(Call<CostEstimateResponse> call, Throwable t) {
                    if (!isAdded()) {
                        return;
                    }

                    callSet.remove(call);
                    costEstimateCallback.onCostEstimatesFailed();
                }
            });
        } else {
            costEstimateCallback.onCostEstimatesFailed();
        }
    }

    private int getAveragePrice(CostEstimate estimate) {
        // Midpoint of the range in cents with integer division. Example: min 1099 and max 1500
        // give 2599 / 2 = 1299.
        return (estimate.estimated_cost_cents_max + estimate.estimated_cost_cents_min) / 2;
    }

    private static boolean isLyftAvailable(final CostEstimateResponse responseBody) {
        return responseBody != null && responseBody.cost_estimates != null
                && !responseBody.cost_estimates.isEmpty();
    }

    private int getPeekHeight() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int height = metrics.heightPixels / 2;
        int dp = (int) (height / metrics.density);

        // Returns half the screen in pixels when that is more than 300dp, else the full height.
        // Example: 1920 px at density 3 halves to 960 px, or 320dp, so 960 px; 800 px at density 2
        // halves to 400 px, or 200dp, so 800 px.
        return dp > 300 ? height : metrics.heightPixels;
    }

    /**
     * Show a dialog with the expanded ride details.
     */
    private void showExtraDetailsDialog() {
        // Needs a selected service with a service level, since round-trip support is read from it.
        // The dialog is added over android.R.id.content on the back stack, so Back removes it;
        // onRideExtraDetailsSaved accepts an edited ride and requests a new quote.
        RideExtraDetailsDialog dialog = RideExtraDetailsDialog.newInstance(mRide, selectedService.getServiceLevel().isRoundTripEnabled());
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(android.R.id.content, dialog).addToBackStack(null).commit();
    }

    private void getQuote() {
        // mLatLng is the location taken from the map or the last stored fix, and mStartLoc is the
        // confirmed pickup; both must exist before a quote.
        if (mLatLng == null) {
            Toast.makeText(getActivity(), getString(R.string.error_location_not_found), Toast.LENGTH_SHORT).show();
            return;
        }

        if (mStartLoc == null) {
            Toast.makeText(getActivity(), getString(R.string.error_invalid_start_location), Toast.LENGTH_SHORT).show();
            return;
        }

        // The flag is raised before the asynchronous request so updateQuote sees it when the quote
        // arrives. buildRide reads the selected service level, so a service must be chosen first.
        showQuoteDialog = true;
        buildRide();
    }

    /**
     * Start the method that periodically updates the app and requests new information from the
     * dispatch service.
     */
    private void startRefreshCountdown() {
        // The Handler is bound to the calling main thread's looper. The runnable runs at once,
        // then re-posts itself every 1000 ms; each tick only checks whether a fetch is due, so the
        // fetch rate is set by REFRESH_INTERVAL rather than the tick.
        refreshStarted = true;

        mHandler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                calculateTime();
                mHandler.postDelayed(this, 1000);
            }
        };
        mHandler.postDelayed(mRunnable, 0);
    }

    /**
     * Try to get the next nearby drivers.
     */
    private void calculateTime() {
        // Skipped while updateNearbyDrivers is rebuilding markers. A missing stored time fetches
        // at once. Example: last fetch at 10:00:00.000 and a tick at 10:00:07.500 gives 7500 ms,
        // below 8000, so nothing happens; the tick at 10:00:08.500 gives 8500 ms and fetches.
        if (!updatingNearbyDrivers) {
            Date lastTime = getLastRefreshTime();
            if (lastTime != null) {
                Date currentDate = Calendar.getInstance().getTime();
                long interval = currentDate.getTime() - lastTime.getTime();

                if (interval >= REFRESH_INTERVAL) {
                    getNearbyDrivers();
                }
            } else {
                getNearbyDrivers();
            }
        }
    }

    private void storeLastRefreshTime() {
        // The time is stored as Gson JSON under the key "time" in the default shared preferences,
        // so it outlives this fragment and the refresh pace continues across recreation; apply
        // writes in the background.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor edit = preferences.edit();
        String date = new Gson().toJson(Calendar.getInstance().getTime());
        edit.putString("time", date);
        edit.apply();
    }

    private Date getLastRefreshTime() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // An empty string means no fetch has been recorded, so calculateTime fetches immediately.
        String data = preferences.getString("time", "");

        if (data.length() > 0) {
            return new Gson().fromJson(data, Date.class);
        } else {
            return null;
        }
    }

    protected void getServicesForGroup(final boolean forceService) {
        // Loads service levels for the confirmed pickup. An already showing progress dialog, such
        // as the one from getServicesFromIntegrations, is reused. In third-party mode each level
        // is quoted before the list appears and the dialog closes when the last quote returns;
        // otherwise the dialog closes here, the headered list is filled and the sheet opens.
        // forceService true skips initializeServices and selectService, so a restored selection is
        // not replaced.
        if (mStartLoc != null && getActivity() != null) {
            if (mProgressDialog == null
                    || !mProgressDialog.isShowing()) {
                mProgressDialog = DialogUtils.BuildProgressDialog(getActivity());
                mProgressDialog.show();
            }

            VolleyHelper.getInstance(getActivity())
                    .addToRequestQueue(
                            RequestHelper
                                    .getInstance(getActivity())
                                    .BuildGetServiceLevelsRequest(
                                            SessionUtils.getAccessToken(getActivity()),
                                            LocationUtils.createLatLngDoubleArray(
                                                    mStartLoc.latitude, mStartLoc.longitude),
                                            SessionUtils.hasActiveAccount(getActivity()),
                                            new com.android.volley.Response.Listener<List<ServiceLevel>>() {

                                                @Override
                                                public void onResponse(List<ServiceLevel> response) {

                                                    if (getActivity() == null) {
                                                        return;
                                                    }

                                                    if (FeatureUtils.shouldShowThirdPartyDrivers(getActivity())) {
                                                        getQuotesForServiceLevels(response);
                                                    } else {
                                                        if (mProgressDialog != null) {
                                                            mProgressDialog.dismiss();
                                                        }

                                                        prepServiceLevelList(response);
                                                        showRideDetails();
                                                    }

                                                    if (!forceService) {
                                                        initializeServices();
                                                        selectService(response);
                                                    }
                                                }
                                            }, new com.android.volley.Response.ErrorListener() {

                                                @Override
                                                public void onErrorResponse(VolleyError error) {

                                                    if (getActivity() == null) {
                                                        return;
                                                    }

                                                    if (mProgressDialog != null) {
                                                        mProgressDialog.dismiss();
                                                    }

                                                    ErrorHelper.handleError(getActivity(), error, null);
                                                }
                                            }));
        } else {
            // Without a confirmed pickup a dialog explains that the location is unavailable and
            // nothing is requested.
            DialogUtils.ShowSimpleDialog(getActivity(), getString(R.string.location_unavailable), getString(R.string.location_unavailable_text));
        }
    }

    private void getQuotesForServiceLevels(List<ServiceLevel> response) {
        // The counter is set to the number of levels before any request goes out, so the final
        // answer, success or failure, triggers the display. Example: three levels start it at 3,
        // and the third answer brings it to 0 and shows the list.
        if (response != null && !response.isEmpty()) {
            mDetailedServices.clear();
            mClientServices = new AtomicInteger(response.size());

            for (ServiceLevel level : response) {
                getOnDemandQuote(level);
            }
        } else {
            // No quotes to wait for: the progress dialog getServicesForGroup opened closes now.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            setDetailedServiceAdapter();
        }
    }

    private void getOnDemandQuote(final ServiceLevel level) {
        // Missing input still counts as one finished request, so the countdown reaches zero and
        // the progress dialog closes. Otherwise a throwaway TempRide starting now, with the pickup
        // and dropoff names and points and the user id when signed in, is quoted for this level.
        if (getActivity() == null || mStartLoc == null || mEndLoc == null || level == null) {
            mClientServices.decrementAndGet();
            if (mClientServices.get() == 0) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                showRideDetails();
                setDetailedServiceAdapter();
            }
            return;
        }

        TempRide ride = new TempRide();
        ride.setFrom(sPickup);
        ride.setTo(sDropoff);
        ride.setGroupId(level.getGroup());
        ride.setServiceLevelId(level.getId());
        ride.setStartTime(new Date());
        ride.setStartLoc(LocationUtils.convertLatLngToList(mStartLoc));
        ride.setDestLoc(LocationUtils.convertLatLngToList(mEndLoc));

        if (UserUtils.getUser(getActivity()) != null) {
            ride.setUserId(UserUtils.getUser(getActivity()).getId());
        }

        VolleyHelper.getInstance(getActivity())
                .addToRequestQueue(
                        RequestHelper
                                .getInstance(getActivity())
                                .BuildCreateQuoteRequest(
                                        SessionUtils.getAccessToken(getActivity()),
                                        ride,
                                        true,
                                        new com.android.volley.Response.Listener<Quote>() {

                                            @Override
                                            public void onResponse(Quote response) {
                                                if (getActivity() == null) {
                                                    return;
                                                }

                                                // Decremented before the null check, so an empty
                                                // response counts as finished; only non-null quotes
                                                // join mDetailedServices.
                                                mClientServices.decrementAndGet();

                                                if (response != null) {
                                                    DetailedService service = new DetailedService(
                                                            "client", level, response);

                                                    mDetailedServices.add(service);
                                                }

                                                // The last outstanding answer closes the dialog,
                                                // opens the sheet and pushes the collected services
                                                // to the adapter.
                                                if (mClientServices.get() == 0) {
                                                    if (mProgressDialog != null) {
                                                        mProgressDialog.dismiss();
                                                    }
                                                    showRideDetails();
                                                    setDetailedServiceAdapter();
                                                }
                                            }
                                        }, new com.android.volley.Response.ErrorListener() {

                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                if (getActivity() == null) {
                                                    return;
                                                }

                                                // A failed quote leaves its level out of the list
                                                // but still counts toward the countdown.
                                                mClientServices.decrementAndGet();
                                                if (mClientServices.get() == 0) {
                                                    if (mProgressDialog != null) {
                                                        mProgressDialog.dismiss();
                                                    }
                                                    showRideDetails();
                                                    setDetailedServiceAdapter();
                                                }
                                            }
                                        }));
    }

    private void setDetailedServiceAdapter() {
        // Pushes mDetailedServices to the adapter, whose sort order is set from the sort buttons
        // in onClick.
        mDetailedServiceAdapter.updateData(mDetailedServices);
    }

    private void showRideDetails() {
        // Without a selection the header prompts for a service and hides the expand arrow; an
        // existing selection keeps its name. The sheet then opens collapsed, which also locks map
        // panning through the sheet callback.
        if (selectedService == null) {
            tvServiceName.setText(getString(R.string.choose_a_service));
            ivServiceExpandCollapse.setVisibility(View.GONE);
        }

        bottomSheetBehavior.setState(CustomBottomSheetBehavior.STATE_COLLAPSED);
    }

    private void prepServiceLevelList(List<ServiceLevel> response) {
        // create a headered list of the service levels
        List<ServiceLevel> list = new ArrayList<>();
        // Builds the list for the adapter, inserting a null marker whenever a run of Corporate
        // levels starts or ends. Example: [corporate A, corporate B, standard C] becomes [null, A,
        // B, null, C]; [standard C, corporate A] becomes [C, null, A]. A null or empty response
        // yields an empty list.
        if (response != null && response.size() > 0) {
            boolean header = false;
            for (ServiceLevel groupServiceLevel : response) {
                if (groupServiceLevel.getLevelType() == ServiceLevel.LevelType.Corporate.getValue()) {
                    if (!header) {
                        header = true;
                        list.add(null);
                    }
                } else {
                    if (header) {
                        header = false;
                        list.add(null);
                    }
                }
                list.add(groupServiceLevel);
            }
        }
        mServiceLevelAdapter.updateData(list);
    }

    private void initializeServices() {
        // Opens the service list with details hidden and re-arms firstFocus so the next focus gain
        // is not treated as a tap.
        showServices();
        svRideDetails.setVisibility(View.GONE);
        firstFocus = true;
    }

    private void selectService(List<ServiceLevel> response) {
        // A single level is selected right away as a client service without a quote; an empty
        // response hides the chooser and shows the no-service text.
        mServiceLevelList = response;
        if (response.size() > 0) {
            tvNoService.setVisibility(View.GONE);
            mServiceLevelRecyclerView.setVisibility(View.VISIBLE);
            chooseServiceContainer.setVisibility(View.VISIBLE);

            // special condition where only one service is listed
            if (mServiceLevelList.size() == 1) {
                // select that service
                setService(new DetailedService("client", mServiceLevelList.get(0), null));
            }
        } else {
            chooseServiceContainer.setVisibility(View.GONE);
            mServiceLevelRecyclerView.setVisibility(View.GONE);
            tvNoService.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // A focus gain while firstFocus is false acts as a tap. The first gain after
        // initialization, and any focus loss, just clears firstFocus. Example: with firstFocus
        // true the first gain is swallowed, and the next gain calls performClick, which reaches
        // onClick.
        if (hasFocus && !firstFocus) {
            view.performClick();
        } else {
            firstFocus = false;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // mMapLoc starts at the map's initial camera target so getNearbyDrivers can run before the
        // first idle event.
        mMapLoc = mMap.getCameraPosition().target;
        mTouchWrapper.setMap(mMap);

        // The my-location layer needs the fine location permission; without it
        // setMyLocationEnabled throws a SecurityException.
        if (getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }

        // If the sheet opened before the map was ready, panning is locked now to match the sheet
        // callback's rule.
        int bottomSheetState = bottomSheetBehavior.getState();
        if (bottomSheetState ==  CustomBottomSheetBehavior.STATE_COLLAPSED ||
                bottomSheetState == CustomBottomSheetBehavior.STATE_EXPANDED) {
            setMapPannable(false);
        }

        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {

                // Each idle event records the new camera target. The first idle after
                // disableAddress was raised is consumed silently; later ones reverse-geocode the
                // centre with overrideGps true, replacing the pickup text even when it is filled.
                if (mMap != null
                        && mMap.getCameraPosition() != null
                        && mMap.getCameraPosition().target != null) {

                    mMapLoc = mMap.getCameraPosition().target;

                    if (!disableAddress) {
                        updateLocation(mMapLoc, true);
                    } else {
                        disableAddress = false;
                    }
                } else {
                    return;
                }

                // With a default of 0, only third-party ETAs decide the duration drawn here.
                if (isThirdPartyRefreshReady()) {
                    getNearbyLyftDrivers();
                    getThirdPartyDriverEtas(0);
                }

                AnalyticsHelper.Companion.getInstance().track(getActivity(), getString(R.string.analytics_event_schedule_ride_map_panned));
            }
        });

        // Runs after the first layout, when view sizes are known, to pad the map bottom so its
        // centre sits above the search card, then moves the camera to the last stored location or
        // the fallback point.
        mSearchView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // only run logic when the window is available, otherwise
                        // the map height cannot be calculated
                        if (getActivity() != null && getActivity().getWindow() != null) {
                            // get map container height
                            View decorView = getActivity().getWindow().findViewById(android.R.id.content);
                            int mapHeight = decorView.getHeight();

                            // Actionbar height
                            Toolbar toolbar = ((MainActivity) getActivity()).getActionBarToolbar();
                            if (toolbar != null) {
                                mapHeight -= toolbar.getHeight();
                            }
                            int cardTop = mSearchView.getTop();
                            // Padding is the distance from the card's top to the bottom of the
                            // content area below the toolbar. Example: content height 1800,
                            // toolbar 150 and card top 1200 give 1650 - 1200 = 450 px.
                            int bottomPadding = (mapHeight - cardTop);

                            mMap.setPadding(0, 0, 0, bottomPadding);

                            // mLatLng is set from the last location LocationUtils stored;
                            // takeToLocation moves without animation.
                            mLatLng = LocationUtils.getLastLatLng(getActivity());

                            if (mLatLng != null) {
                                takeToLocation(mLatLng, false);
                            } else {
                                // default view for the United States
                                LatLng latlng = new LatLng(39, -95);
                                takeToLocation(latlng, false);
                            }
                        }

                        // Removed after the first call so the padding and camera move are not
                        // repeated on later layouts.
                        mSearchView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });
    }

    private boolean isThirdPartyRefreshReady() {
        // Third-party refreshes need an attached activity, the feature flag, the map, a camera
        // target, the API and the throttle to allow it.
        return getActivity() != null
                && FeatureUtils.shouldShowThirdPartyDrivers(getActivity())
                && mMap != null
                && mMapLoc != null
                && lyftPublicApi != null
                && isLastThirdPartyUpdateAvailable();
    }

    private boolean isLastThirdPartyUpdateAvailable() {
        // No request in flight and at least 5000 ms since the last non-empty answer. Example: last
        // update at t=100000 ms; at t=103000 the gap is 3000, so not ready, and at t=105000 it is
        // ready.
        return !isUpdatingNearbyThirdPartyDrivers
                && (System.currentTimeMillis() - mLastThirdPartyUpdateTime) >= 5000;
    }

    private void getThirdPartyDriverEtas(final int defaultDuration) {
        // Combines defaultDuration, the client route duration in seconds or 0 when unknown, with
        // the smallest positive third-party ETA, drawing the smaller positive value; -1 hides the
        // label. Examples: ETA 240 with default 300 draws 240; ETA 0 with default 300 draws 300;
        // both 0 draw -1. On failure only a positive default is drawn, otherwise the label keeps
        // its value.
        getEtasAtCurrentLocation(new LyftEtasCallback() {
            @Override
            public void onEtasRetrieved(List<DetailedService> etas) {
                if (!isAdded()) {
                    return;
                }

                int duration = getClosestEta(etas);
                if (duration > 0 && defaultDuration > 0) {
                    drawNearestDriver(duration >= defaultDuration ? defaultDuration : duration);
                } else {
                    drawNearestDriver(duration > 0 ? duration :
                            defaultDuration > 0 ? defaultDuration : -1);
                }
            }

            @Override
            public void onEtasFailed() {
                if (isAdded() && defaultDuration > 0) {
                    drawNearestDriver(defaultDuration);
                }
            }
        });
    }

    private int getClosestEta(List<DetailedService> etas) {
        // Smallest positive ETA in seconds, or 0 when none is positive. Example: ETAs 0, 300 and
        // 180 give 180.
        int duration = 0;
        for (DetailedService eta : etas) {
            if (eta.getEta() > 0) {
                if (duration == 0 || duration > eta.getEta()) {
                    duration = eta.getEta();
                }
            }
        }

        return duration;
    }

    private void setService(DetailedService service) {
        // Client services set up the time controls from the preschedule interval, rebuild the
        // input fields and request a quote without the dialog if the trip is ready. Third-party
        // services clear the fields and hide the time controls. Other provider strings only update
        // the header.
        selectedService = service;
        ivServiceExpandCollapse.setVisibility(View.VISIBLE);
        hideServices();
        tvServiceName.setText(selectedService.getName());

        if (selectedService.getProvider().contentEquals("client")) {
            checkShouldAllowPrescheduledRide(selectedService.getServiceLevel());
            getInputFieldsForService(selectedService.getServiceLevel());
            checkQuoteReady(false);
        } else if (selectedService.getProvider().contentEquals("lyft")) {
            clearExtrasLayout();
            showDateTimeView(false, false);
        }
    }

    private void clearExtrasLayout() {
        // fieldsList is cleared together with the layout so the two stay index-aligned; when the
        // layout is already empty neither changes.
        if (extrasLayout.getChildCount() > 0) {
            extrasLayout.removeAllViews();
            fieldsList.clear();
        }
    }

    /**
     * Show the date and time inputs depending on the service's preschedule interval.
     */
    private void checkShouldAllowPrescheduledRide(final ServiceLevel service) {
        // A negative interval hides the time controls. Zero allows on-demand booking: the row
        // shows now and the book-later button appears. A positive interval requires a chosen time,
        // so now is replaced by the choose-time prompt. The text is overwritten only when empty or
        // holding the other placeholder, so a chosen date and time survive a change of service.
        if (service.getPrescheduleInterval() < 0) {
            showDateTimeView(false, false);
            return;
        }

        String currentText = mDateTimeView.getText().toString();
        if (service.getPrescheduleInterval() == 0) {
            if (TextUtils.isEmpty(currentText)
                    || currentText.contentEquals(getString(R.string.choose_pickup_time))) {
                mDateTimeView.setText(getString(R.string.now));
            }
            showDateTimeView(true, true);
        } else {
            if (TextUtils.isEmpty(currentText)
                    || currentText.contentEquals(getString(R.string.now))) {
                mDateTimeView.setText(getString(R.string.choose_pickup_time));
            }
            showDateTimeView(true, false);
        }
    }

    private void showDateTimeView(boolean show, boolean showButton) {
        // show toggles the time row and its icon; showButton separately toggles the book-later
        // button.
        mDateTimeIcon.setVisibility(show ? View.VISIBLE : View.GONE);
        mDateTimeView.setVisibility(show ? View.VISIBLE : View.GONE);
        mBookLaterView.setVisibility(showButton ? View.VISIBLE : View.GONE);
    }

    private void getInputFieldsForService(ServiceLevel serviceLevel) {
        // Fields are added in the order the level lists them; mFieldFactory returns null for input
        // types it cannot build, and those are skipped.
        clearExtrasLayout();

        for (InputField field : serviceLevel.getInputFields()) {
            IField view = mFieldFactory.getField(field);
            if (view != null) {
                extrasLayout.addView(view.buildView(getActivity()));
                fieldsList.add(view);
            }
        }
    }

    /**
     * Store the selected date of the ride and prompt the user to enter a time.
     */
    protected void setDate(int selectedYear, int selectedMonth, int selectedDay) {
        // cTime keeps the current hour and minute with the chosen date and is shown at once. The
        // time picker opens at the current time, or at now plus the interval when the chosen
        // moment lies less than the interval ahead. Example: interval 3600, now 14:20, today
        // chosen; the difference is under 3600000 ms, so the picker opens at 15:20.
        cTime = Calendar.getInstance();
        cTime.set(Calendar.YEAR, selectedYear);
        cTime.set(Calendar.MONTH, selectedMonth);
        cTime.set(Calendar.DAY_OF_MONTH, selectedDay);
        setDateTime();

        if (getActivity() != null && this.isResumed()) {
            Calendar currentCalendar = Calendar.getInstance();
            ServiceLevel serviceLevel = selectedService.getServiceLevel();
            if (serviceLevel.getPrescheduleInterval() > 0) {
                long difference = cTime.getTimeInMillis() - currentCalendar.getTimeInMillis();
                // The difference is in milliseconds and the interval in seconds, so the interval
                // is compared in milliseconds.
                if (difference < serviceLevel.getPrescheduleInterval() * 1000) {
                    currentCalendar.add(Calendar.SECOND, serviceLevel.getPrescheduleInterval());
                }
            }

            int hour = currentCalendar.get(Calendar.HOUR_OF_DAY);
            int minute = currentCalendar.get(Calendar.MINUTE);

            new TimePickerDialog(getActivity(), mTimePickerDialogCallback, hour, minute,
                    DateFormat.is24HourFormat(getActivity())).show();
        }
    }

    private void setDateTime() {
        if (getActivity() != null) {
            mDateTimeView.setText(String.format("%s %s",
                    DateTimeUtils.formatDate(getActivity(), cTime.getTime()),
                    DateTimeUtils.formatTime(getActivity(), cTime.getTime())));
        }
    }

    /**
     * Store the selected time of the ride, checking it against the service's preschedule interval.
     */
    protected void setTime(int hour, int minute) {
        // The time is checked against the current time truncated to the minute, with the interval
        // in seconds. Example: interval 1800, now 14:20:45 truncated to 14:20:00, chosen 14:45
        // gives 1500000 ms, below 1800000, so a 30 minute minimum is reported. Minutes are floored
        // here: 90 s reports 1. A valid time updates the row and requests a quote without the
        // dialog.
        cTime.set(Calendar.HOUR_OF_DAY, hour);
        cTime.set(Calendar.MINUTE, minute);

        ServiceLevel level = selectedService.getServiceLevel();
        if (level.getPrescheduleInterval() > 0) {
            Calendar prescheduleTime = Calendar.getInstance();
            prescheduleTime.set(Calendar.SECOND, 0);
            prescheduleTime.set(Calendar.MILLISECOND, 0);
            long currentTime = prescheduleTime.getTimeInMillis();

            if ((cTime.getTimeInMillis() - currentTime) < (level.getPrescheduleInterval() * 1000)) {
                showInvalidInterval(level.getPrescheduleInterval() / 60);
                return;
            }
        }

        setDateTime();
        checkQuoteReady(false);
    }

    /**
     * Build the ride and request a quote once the pickup, dropoff and time are set.
     */
    protected void checkQuoteReady(boolean showQuote) {
        // Needs a location, device or confirmed pickup, then a dropoff and a chosen time before
        // building the ride. The dialog flag is raised after buildRide queues the request, which
        // is still before the response is delivered on the main thread. A missing dropoff is
        // explained only when the user asked for the quote; a missing time exits silently.
        if (mLatLng == null && mStartLoc == null) {
            return;
        }

        if (mEndLoc != null) {
            if (cTime != null) {
                buildRide();
                if (showQuote) {
                    showQuoteDialog = true;
                }
            }
        } else if (showQuote) {
            DialogUtils.ShowSimpleDialog(getActivity(),
                    getString(R.string.destination_not_set),
                    getString(R.string.destination_not_set_message));
        }
    }

    /**
     * Focus the map on a specific location.
     */
    private void takeToLocation(LatLng latLng, boolean set) {
        // Zoom 16; set animates the camera, otherwise it jumps. Nothing happens before the map is
        // ready or with a null location.
        if (latLng != null && mMap != null) {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, 16);
            if (set) {
                mMap.animateCamera(update);
            } else {
                mMap.moveCamera(update);
            }
        }
    }

    /**
     * Call this method back from activity that calls the
     * places activity with startActivityForResult. This will parse the values from the result
     * and populate the form with the appropriate data.
     */
    protected void placesResult(int resultCode, Intent data) {
        // The place arrives as Gson JSON under EXTRA_PLACE; a place missing its address or
        // coordinates is ignored. setData runs first, so the camera or mEndLoc changes and
        // services or a quote may be requested before the text fields are updated.
        if (resultCode == Activity.RESULT_OK && data.getExtras() != null) {
            Bundle b = data.getExtras();
            String json = b.getString("EXTRA_PLACE");
            RecentPlace place = new Gson().fromJson(json, RecentPlace.class);

            if (place == null || place.getAddress() == null || place.getLatLng() == null) {
                return;
            }

            // update values
            setData(place);

            if (placeType == 0) {
                sPickup = place.getAddress();
                tvPickup.setText(sPickup);
                tvDrawerPickup.setText(sPickup);
            } else if (placeType == 1) {
                sDropoff = place.getAddress();
                mDropoffView.setText(sDropoff);
                dropoffSet = true;
            }
        }
    }

    /**
     * Verify the ride fields are completed before scheduling the ride with the selected provider.
     */
    public void checkRideValues() {
        // Checks run in order: a service unless zeroServiceOverride is set, a destination when the
        // level requires one or no level is known, a confirmed pickup, then validTime. Client
        // rides go to scheduleRide with one passenger and no coupon as defaults the input fields
        // can override; third-party rides go to the SDK.
        if (selectedService == null && !zeroServiceOverride) {
            DialogUtils.ShowSimpleDialog(getActivity(),
                    getString(R.string.service_not_set),
                    getString(R.string.service_not_set_text));
        } else if (mEndLoc == null && (selectedService == null ||
                selectedService.getServiceLevel() == null ||
                selectedService.getServiceLevel().isDestinationRequired())) {
            DialogUtils.ShowSimpleDialog(getActivity(),
                    getString(R.string.destination_not_set),
                    getString(R.string.destination_not_set_message));
        } else if (mStartLoc == null) {
            DialogUtils.ShowSimpleDialog(getActivity(),
                    getString(R.string.location_unavailable),
                    getString(R.string.location_unavailable_text));
        } else {
            // make sure there have been valid values inputed.
            if (validTime()) {
                if (selectedService.getProvider().contentEquals("client")) {
                    scheduleRide(cTime, mStartLoc, mEndLoc, sPickup, sDropoff, 1,
                            selectedService.getServiceLevel(), "");
                } else if (selectedService.getProvider().contentEquals("lyft")) {
                    scheduleLyftRide();
                }
            }
        }
    }

    private void scheduleLyftRide() {
        // Without an active account the user is sent to sign in instead; otherwise the SDK
        // receives the pickup, dropoff and selected service.
        if (getActivity() == null) {
            return;
        }

        if (!SessionUtils.hasActiveAccount(getActivity())) {
            Intent splashIntent = new Intent(getActivity(), SplashActivity.class);
            splashIntent.putExtra(EXTRA_AUTH_CREATE_RIDE, true);
            getActivity().startActivityForResult(splashIntent, REQUEST_AUTH_CREATE_RIDE);
            return;
        }

        DRLyftSDK.scheduleRide(
                getActivity(),
                getString(R.string.lyft_client_id),
                mStartLoc, mEndLoc, selectedService);
    }

    /**
     * Valid that the time selected is a valid time. If it isn't, prompt the user to choose another.
     * Returns true if the time has been set and is valid.
     *
     * @return boolean
     */
    private boolean validTime() {
        // A row reading now resets cTime to this instant on each attempt, so an old instant is not
        // booked. Prescheduled levels then need the time to be at least the interval after the
        // current minute.
        if (mDateTimeView.getText().toString().equals(getString(R.string.now))) {
            // if the time is now, set the request time to now
            cTime = Calendar.getInstance();
        }

        // if the time has not been set, prompt the user to set it and return
        // false
        if (cTime == null) {
            showDateTimeNotSetDialog();
            return false;
        } else {
            ServiceLevel serviceLevel = selectedService.getServiceLevel();
            if (serviceLevel != null && serviceLevel.getPrescheduleInterval() > 0) {
                int prescheduleInterval = serviceLevel.getPrescheduleInterval();
                Calendar prescheduleTime = Calendar.getInstance();
                prescheduleTime.set(Calendar.SECOND, 0);
                prescheduleTime.set(Calendar.MILLISECOND, 0);
                long currentTime = prescheduleTime.getTimeInMillis();

                if ((cTime.getTimeInMillis() - currentTime) < (prescheduleInterval * 1000)) {
                    // The minutes are rounded up. Example: 90 s reports 2 minutes.
                    showInvalidInterval((int)Math.ceil(prescheduleInterval/60.0));
                    return false;
                }
            }

            // if the time has been set, return true
            return true;
        }
    }

    private void showDateTimeNotSetDialog() {
        // OK reopens the date picker so the user can set the missing time.
        new AlertDialog.Builder(getActivity()).setTitle(
                getString(R.string.invalid_pickup_time_title))
                .setMessage(getString(R.string.error_pickup_time_not_set_message))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showDateDialog();
                    }
                })
                .show();
    }

    private void showInvalidInterval(int mins) {
        // The message is the start text, the minutes, then the end text; OK reopens the date
        // picker.
        new AlertDialog.Builder(getActivity()).setTitle(
                getString(R.string.invalid_pickup_time_title))
                .setMessage(String.format("%s %s %s",
                        getString(R.string.invalid_pickup_interval_start),
                        mins,
                        getString(R.string.invalid_pickup_interval_end)))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showDateDialog();
                    }
                })
                .show();
    }

    /**
     * Create a ride with the dispatching service.
     *
     * @param date      the {@link Calendar} the ride was requested for.
     * @param startLoc the {@link LatLng} of the starting location of the ride.
     * @param endLoc   the {@link LatLng} of the destination of the ride.
     * @param startName the {@link String} name of the starting location
     * @param destName  the {@link String} name of the destination
     * @param size      the number of passengers
     * @param service   the {@link ServiceLevel} the service requested
     * @param couponCode the coupon code to apply
     */
    private void scheduleRide(Calendar date, LatLng startLoc, LatLng endLoc, String startName, String destName, int size,
                              ServiceLevel service, String couponCode) {
        // The loop stops at the first invalid field and shows its title, leaving fieldPassed false
        // so nothing is booked. Completed fields are tested against these types in this order and
        // the first match applies: text, stepper, checkbox, picker and airport values become named
        // extras, a Passengers stepper replaces size, the airport checkbox also sets airline and
        // flight number, and a coupon field replaces couponCode.
        List<String> extrasNames = new ArrayList<>();
        List<Object> extrasValues = new ArrayList<>();

        boolean fieldPassed = true;
        String airline = null;
        String flightNumber = null;

        for (IField field : fieldsList) {
            if (!field.isValid()) {
                fieldPassed = false;
                DialogUtils.ShowSimpleDialog(getActivity(),
                        getString(R.string.invalid_input),
                        getString(R.string.invalid_required_field,
                                field.getField().getTitle()));
                break;
            }

            // Only completed fields contribute; the field's own required flag is passed to
            // isCompleted.
            if (field.isCompleted(field.getField().isRequired())) {
                if (field instanceof TextField) {
                    extrasNames.add(field.getField().getExtraKeyName());
                    extrasValues.add(((TextField) field).getStringForField());
                } else if (field instanceof StepperField) {
                    if (field.getField().getInputType() == InputField.InputType.Passengers
                            .getValue()) {
                        size = ((StepperField) field).getIntegerForField();
                    } else {
                        extrasNames.add(field.getField().getExtraKeyName());
                        extrasValues.add(((StepperField) field).getIntegerForField());
                    }
                } else if (field instanceof CheckboxField) {
                    extrasNames.add(field.getField().getExtraKeyName());
                    extrasValues.add(((CheckboxField) field).getBooleanForField());
                } else if (field instanceof PickerField) {
                    extrasNames.add(field.getField().getExtraKeyName());
                    extrasValues.add(((PickerField) field).getStringForField());
                } else if (field instanceof AirportCheckbox) {
                    String[] info = ((AirportCheckbox) field).getStringsForField();
                    extrasNames.add("Airline");
                    extrasValues.add(info[0]);
                    airline = info[0];
                    extrasNames.add("Flight#");
                    extrasValues.add(info[1]);
                    flightNumber = info[1];
                } else if (field instanceof CouponField) {
                    couponCode = ((CouponField) field).getStringForField();
                }
            }
        }

        if (fieldPassed) {
            // The ride starts from mRide, so details saved from the extra-details dialog carry
            // over; the destination may be null when the level does not require one.
            TempRide ride = TempRide.CreateNewRide(mRide,
                    date.getTime(),
                    LocationUtils.convertLatLngToList(startLoc),
                    endLoc != null ? LocationUtils.convertLatLngToList(endLoc) : null,
                    startName, destName, size, service, couponCode);

            // Extras are attached only when at least one was collected; the two lists grow
            // together, so names and values line up by index.
            if (extrasNames.size() > 0 && extrasValues.size() > 0) {
                RideExtras rideExtras = new RideExtras();
                rideExtras.setNames(extrasNames);
                rideExtras.setValues(extrasValues);
                ride.setExtras(rideExtras);
            }

            if (airline != null && flightNumber != null) {
                ride.setAirline(airline);
                ride.setFlightNumber(flightNumber);
            }

            // Attaches the id of the last quote when updateQuote stored one.
            if (!TextUtils.isEmpty(mQuoteId)) {
                ride.setQuoteId(mQuoteId);
            }

            if (getActivity() != null) {
                // Without an active account the user signs in first; the built ride is not kept,
                // so booking must be started again.
                if (!SessionUtils.hasActiveAccount(getActivity())) {
                    Intent splashIntent = new Intent(getActivity(), SplashActivity.class);
                    splashIntent.putExtra(EXTRA_AUTH_CREATE_RIDE, true);
                    getActivity().startActivityForResult(splashIntent,
                            REQUEST_AUTH_CREATE_RIDE);
                } else {
                    // show progress dialog
                    mProgressDialog = DialogUtils.BuildProgressDialog(getActivity());
                    mProgressDialog.show();

                    VolleyHelper.getInstance(getActivity())
                            .addToRequestQueue(
                                    RequestHelper
                                            .getInstance(getActivity())
                                            .BuildCreateRideRequest(
                                                    SessionUtils
                                                            .getAccessToken(getActivity()),
                                                    ride,
                                                    new com.android.volley.Response.Listener<RiderRide>() {

                                                        @Override
                                                        public void onResponse(RiderRide response) {
                                                            // On success the sheet is hidden, which clears the
                                                            // form through the sheet callback, and the activity
                                                            // receives the created ride.
                                                            if (getActivity() != null) {
                                                                mProgressDialog.dismiss();
                                                                bottomSheetBehavior.setState(CustomBottomSheetBehavior.STATE_HIDDEN);
                                                                // Activity
                                                                // managed
                                                                // navigation
                                                                mCallbacks.onRideCreated(response);
                                                            }
                                                        }
                                                    }, new com.android.volley.Response.ErrorListener() {

                                                        @Override
                                                        public void onErrorResponse(VolleyError error) {
                                                            if (getActivity() != null) {
                                                                mProgressDialog.dismiss();
                                                                ErrorHelper.handleError(getActivity(), error, new RiderError());
                                                            }
                                                        }
                                                    }));
                }
            }
        }
    }

    private void stopRefreshCountdown() {
        refreshStarted = false;
        // removeCallbacks cancels the pending tick, which ends the loop because the runnable
        // continues only by re-posting itself. mHandler comes from startRefreshCountdown in
        // onViewCreated, which runs before onPause or onDestroyView can call this.
        mHandler.removeCallbacks(mRunnable);
    }

    /**
     * Clear all input fields and reset the ride being created.
     */
    private void clearInputFields() {
        // Does nothing while detached. Resets both locations, the sheet's pickup and dropoff
        // texts, the time row to now with cTime null, the base ride, the estimate label and the
        // selection. tvPickup, sPickup, sDropoff and mQuoteId keep their values.
        if (isAdded()) {
            mStartLoc = null;
            mEndLoc = null;

            if (tvDrawerPickup.length() > 0) {
                tvDrawerPickup.setText("");
            }

            if (mDropoffView.length() > 0) {
                mDropoffView.setText("");
            }

            if (!mDateTimeView.getText().toString().contentEquals(getString(R.string.now))) {
                mDateTimeView.setText(getString(R.string.now));
            }

            cTime = null;
            mRide = new TempRide();
            svRideDetails.setVisibility(View.GONE);
            mEstimateView.setText(getString(R.string.estimate));
            selectedService = null;
        }
    }

    protected void setData(RecentPlace data) {
        // A pickup place raises disableAddress before moving the camera so the following idle
        // event does not replace the chosen address with a geocoded one; a dropoff sets mEndLoc.
        // With a location and a dropoff known, third-party mode loads estimates and services, and
        // plain mode checks whether a quote can be built. An airport place ticks the airport
        // fields.
        LatLng place = data.getLatLng();

        if (placeType == 0) {
            disableAddress = true;
            mMapLoc = place;
            takeToLocation(place, false);
        } else if (placeType == 1) {
            mEndLoc = place;
        }

        if ((mLatLng != null || mStartLoc != null) && mEndLoc != null) {
            if (FeatureUtils.shouldShowThirdPartyDrivers(getActivity())) {
                getServicesFromIntegrations();
            } else {
                disableAddress = true;
                checkQuoteReady(false);
            }
        }

        if (data.isAirport()) {
            setAirportChecked();
        }
    }

    private void setAirportChecked() {
        // Ticks each airport checkbox among the current input fields; with no client fields built
        // there is nothing to tick.
        for (IField field : fieldsList) {
            if (field instanceof AirportCheckbox) {
                ((AirportCheckbox) field).setChecked(true);
            }
        }
    }

    private void getServicesFromIntegrations() {
        // Chains cost estimates, then ETAs, then the client services. The progress dialog opened
        // here stays showing and getServicesForGroup reuses it. Merged third-party rows go to the
        // adapter, and forceService is true when a service is already selected so it is kept. A
        // failure at either estimate step still loads the client services.
        final List<DetailedService> costEstimates = new ArrayList<>();
        final List<DetailedService> etas = new ArrayList<>();

        mProgressDialog = DialogUtils.BuildProgressDialog(getActivity());
        mProgressDialog.show();

        getLyftCostEstimatesAtCurrentLocation(new LyftCostEstimateCallback() {
            @Override
            public void onCostEstimatesRetrieved(List<DetailedService> lyftServices) {
                costEstimates.addAll(lyftServices);

                getEtasAtCurrentLocation(new LyftEtasCallback() {
                    @Override
                    public void onEtasRetrieved(List<DetailedService> lyftEtas) {
                        etas.addAll(lyftEtas);

                        List<DetailedService> services = mergeServices(costEstimates, etas);
                        mDetailedServiceAdapter.setLyftServices(services);

                        getServicesForGroup(selectedService != null);
                    }

                    @Override
                    public void onEtasFailed() {
                        getServicesForGroup(false);
                    }
                });
            }

            @Override
            public void onCostEstimatesFailed() {
                getServicesForGroup(false);
            }
        });
    }

    private void getLyftPublicApi(final LyftPublicApiCallback callback) {
        // Refreshes the client token, then builds and stores the API; neither callback runs once
        // the fragment is detached.
        DRLyftSDK.refreshClientToken(new DRLyftSDK.TokenRefreshedCallback() {
            @Override
            public void onTokenRefreshed(String token) {
                if (!isAdded()) {
                    return;
                }

                lyftPublicApi = DRLyftSDK.createPublicApi(getString(R.string.lyft_client_id), token);
                callback.onApiRetrieved(lyftPublicApi);
            }

            @Override
            public void onTokenRefreshFailed() {
                if (!isAdded()) {
                    return;
                }

                callback.onApiFailed();
            }
        });
    }

    private List<DetailedService> mergeServices(List<DetailedService> costEstimates, List<DetailedService> etas) {
        // Inner join on ride type: each cost estimate with a matching ETA takes that ETA and is
        // added once per match, and estimates without a match are dropped. Example: costs for
        // types a and b with ETAs for b and c give only b.
        List<DetailedService> services = new ArrayList<>();

        for (DetailedService costEstimate : costEstimates) {
            for (DetailedService eta : etas) {
                // getType can be null on an ETA whose ride_type was empty; equals never matches it.
                if (costEstimate.getType().equals(eta.getType())) {
                    costEstimate.setEta(eta.getEta());
                    costEstimate.setValidEta(eta.isValidEta());
                    services.add(costEstimate);
                }
            }
        }

        return services;
    }

    private void getEtasAtCurrentLocation(final LyftEtasCallback etasCallback) {
        // Uses the confirmed pickup when present, else the camera target. Each ETA becomes a
        // "lyft" DetailedService marked valid only when it has both a ride type and a seconds
        // value; missing parts are left unset.
        if (lyftPublicApi != null && (mStartLoc != null || mMapLoc != null)) {
            LatLng location = mStartLoc == null ? mMapLoc : mStartLoc;
            Call<EtaEstimateResponse> etaEstimateCall = lyftPublicApi.getEtas(
                    location.latitude, location.longitude, RideTypeEnum.ALL.toString());
            callSet.add(etaEstimateCall);
            etaEstimateCall.enqueue(new Callback<EtaEstimateResponse>() {
                @Override
                public void onResponse(Call<EtaEstimateResponse> call, Response<EtaEstimateResponse> response) {
                    if (!isAdded()) {
                        return;
                    }

                    callSet.remove(call);

                    EtaEstimateResponse responseBody = response.body();
                    if (areEtasAvailable(responseBody)) {
                        List<Eta> etas = responseBody.eta_estimates;
                        List<DetailedService> services = new ArrayList<>();

                        for (Eta eta : etas) {
                            DetailedService service = new DetailedService("lyft");

                            if(!TextUtils.isEmpty(eta.ride_type) && eta.eta_seconds != null) {
                                service.setValidEta(true);
                            } else {
                                service.setValidEta(false);
                            }

                            if (!TextUtils.isEmpty(eta.ride_type)) {
                                service.setType(eta.ride_type);
                            }

                            if (eta.eta_seconds != null) {
                                service.setEta(eta.eta_seconds);
                            }
                            services.add(service);
                        }

                        etasCallback.onEtasRetrieved(services);
                    } else {
                        etasCallback.onEtasFailed();
                    }
                }

                @Override
                public void onFailure(Call<EtaEstimateResponse> call, Throwable t) {
                    if (!isAdded()) {
                        return;
                    }

                    callSet.remove(call);
                    etasCallback.onEtasFailed();
                }
            });
        } else {
            etasCallback.onEtasFailed();
        }
    }

    private boolean areEtasAvailable(final EtaEstimateResponse responseBody) {
        return responseBody != null && responseBody.eta_estimates != null
                && !responseBody.eta_estimates.isEmpty();
    }

    private void buildRide() {
        // Passenger count comes from a Passengers stepper, else 0, and the coupon from a coupon
        // field. cTime may be null, as when getQuote runs before a time is chosen, and mEndLoc may
        // be null; both pass on as null. A selected service is required.
        int size = 0;
        String code = null;

        for (IField field : fieldsList) {
            if (field instanceof StepperField
                    && field.getField().getInputType() == InputField.InputType.Passengers
                    .getValue()) {
                size = ((StepperField) field).getIntegerForField();
            } else if (field instanceof CouponField) {
                code = ((CouponField) field).getStringForField();
            }
        }

        TempRide ride = TempRide.CreateNewRide(mRide, cTime != null ? cTime.getTime() : null,
                LocationUtils.convertLatLngToList(mStartLoc),
                mEndLoc != null ? LocationUtils.convertLatLngToList(mEndLoc) : null,
                sPickup, sDropoff, size, selectedService.getServiceLevel(), code);

        if (getActivity() != null && UserUtils.getUser(getActivity()) != null) {
            ride.setUserId(UserUtils.getUser(getActivity()).getId());
        }

        doGetQuote(ride);
    }

    private void doGetQuote(TempRide ride) {
        // Queues the quote request; an answer goes to updateQuote and an error to ErrorHelper,
        // both dropped if the fragment has left its activity.
        if (getActivity() == null) {
            return;
        }

        VolleyHelper.getInstance(getActivity())
                .addToRequestQueue(
                        RequestHelper
                                .getInstance(getActivity())
                                .BuildCreateQuoteRequest(
                                        SessionUtils.getAccessToken(getActivity()),
                                        ride,
                                        new com.android.volley.Response.Listener<Quote>() {

                                            @Override
                                            public void onResponse(Quote response) {
                                                if (getActivity() == null) {
                                                    return;
                                                }

                                                updateQuote(response);
                                            }
                                        }, new com.android.volley.Response.ErrorListener() {

                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                if (getActivity() == null) {
                                                    return;
                                                }

                                                ErrorHelper.handleError(getActivity(), error, null);
                                            }
                                        }));
    }

    /**
     * Make a web service call that will attempt to find any of a client's nearby drivers.
     */
    public void getNearbyDrivers() {
        // The refresh time is stored before the request, so calculateTime measures the 8000 ms
        // from the request's start; gettingDrivers blocks a second request until this one answers.
        if (mMapLoc != null && !gettingDrivers) {
            gettingDrivers = true;
            storeLastRefreshTime();
            doGetNearbyDrivers();
        }
    }

    private void getNearbyLyftDrivers() {
        // Marks a request in flight, asks for drivers around the camera target, and redraws the
        // third-party markers from the first location of each driver. The update time is stamped
        // only on a non-empty answer, so an empty or failed one lets the next idle event retry.
        if (mMap == null || mMapLoc == null || lyftPublicApi == null) {
            return;
        }

        isUpdatingNearbyThirdPartyDrivers = true;

        Call<NearbyDriversResponse> nearbyDriversCall = lyftPublicApi.getDrivers(mMapLoc.latitude,
                mMapLoc.longitude);

        callSet.add(nearbyDriversCall);
        nearbyDriversCall.enqueue(new Callback<NearbyDriversResponse>() {
            @Override
            public void onResponse(Call<NearbyDriversResponse> call, Response<NearbyDriversResponse> response) {
                // Cleared first so the in-flight mark is released even when the rest is skipped.
                isUpdatingNearbyThirdPartyDrivers = false;

                // Returns only when the fragment is detached and the map is set.
                if (!isAdded() && mMap != null) {
                    return;
                }

                callSet.remove(call);

                NearbyDriversResponse responseBody = response.body();
                if (areNearbyDriversAvailable(responseBody)) {
                    resetIntegrationMarkers();

                    for (NearbyDriversByRideType drivers : responseBody.nearby_drivers) {
                        for (NearbyDriver driver : drivers.drivers) {
                            List<com.lyft.networking.apiObjects.LatLng> locations = driver.locations;
                            if (areLocationsAvailable(locations)) {
                                com.lyft.networking.apiObjects.LatLng loc = locations.get(0);
                                Marker marker = mMap.addMarker(
                                        new MarkerOptions()
                                                .position(new LatLng(
                                                        loc.lat,
                                                        loc.lng))
                                                .title(getString(R.string.driver))
                                                .icon(BitmapDescriptorFactory
                                                        .fromResource(R.drawable.ic_vehicle_lyft)));
                                mIntegrationMarkers.add(marker);
                            }
                        }
                    }

                    mLastThirdPartyUpdateTime = System.currentTimeMillis();
                    // Recomputes the ETA label with the newest data.
                    updateNearestDriver();
                }
            }

            @Override
            public void onFailure(Call<NearbyDriversResponse> call, Throwable t) {
                isUpdatingNearbyThirdPartyDrivers = false;

                if (!isAdded()) {
                    return;
                }

                callSet.remove(call);
            }
        });
    }

    private boolean areLocationsAvailable(final List<com.lyft.networking.apiObjects.LatLng> locations) {
        return locations != null && !locations.isEmpty();
    }

    private void resetIntegrationMarkers() {
        // Removes each third-party marker from the map, then forgets them.
        for (Marker marker : mIntegrationMarkers) {
            marker.remove();
        }
        mIntegrationMarkers.clear();
    }

    private boolean areNearbyDriversAvailable(final NearbyDriversResponse responseBody) {
        return responseBody != null && responseBody.nearby_drivers != null
                && !responseBody.nearby_drivers.isEmpty();
    }

    private void doGetNearbyDrivers() {
        // Requests drivers around mMapLoc; an answer replaces driverLocations before markers are
        // updated. An error is reported and the in-flight flag cleared so the next due tick can
        // retry.
        if (getActivity() == null) {
            return;
        }

        VolleyHelper.getInstance(getActivity())
                .addToRequestQueue(
                        RequestHelper
                                .getInstance(getActivity())
                                .BuildGetDriversNearbyRequest(
                                        SessionUtils.getAccessToken(getActivity()),
                                        LocationUtils.convertLatLngToList(mMapLoc),
                                        new com.android.volley.Response.Listener<List<DriverLocation>>() {

                                            @Override
                                            public void onResponse(List<DriverLocation> response) {
                                                if (getActivity() == null) {
                                                    return;
                                                }

                                                driverLocations = response;
                                                gettingDrivers = false;
                                                updateNearbyDrivers();
                                            }
                                        }, new com.android.volley.Response.ErrorListener() {

                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                if (getActivity() == null) {
                                                    return;
                                                }

                                                ErrorHelper.handleError(getActivity(), error, null);

                                                // set off flag
                                                gettingDrivers = false;
                                            }
                                        }));
    }

    /**
     * Update the number of drivers currently visible to the client and try to update the nearest
     * drivers eta based on any free drivers available.
     */
    public void updateNearbyDrivers() {
        // Rebuilds client-driver markers, then on the first answer with drivers frames the camera.
        // The last driver in list order lying under 16.09 km from the camera target is used
        // together with its reflection through the target, so the target stays in the middle of
        // the bounds. Example: target (40.00, -75.00) and driver (40.01, -74.98) give mirror
        // (39.99, -75.02).
        updatingNearbyDrivers = true;

        if (driverLocations != null && driverLocations.size() > 0) {
            // only continue if mDriverMarkers contains data
            if (mDriverMarkers != null && mMap != null) {
                // sessions without a location are dropped while updating markers
                updateSessionMarkers();
                // update driver icon in map and update ride time if necessary

                if (driverLocations.size() > 0) {
                    if (redirectNearbyDrivers) {
                        redirectNearbyDrivers = false;

                        // check that at least one driver is somewhat close
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        LatLng driver = null;
                        LatLng mirroredPoint = null;
                        for (DriverLocation session : driverLocations) {
                            // get distance in kilometers from driver to customer
                            double distance = LocationUtils.calculateDistance(mMapLoc,
                                    LocationUtils.getLatLngFromList(session
                                            .getCurrentLoc())) / 1000.0;

                            if (distance < 16.09) {
                                driver = LocationUtils.getLatLngFromList(session.getCurrentLoc());
                                double dLat = mMapLoc.latitude * 2 - driver.latitude;
                                double dLon = mMapLoc.longitude * 2 - driver.longitude;
                                mirroredPoint = new LatLng(dLat, dLon);
                            }
                        }

                        if (driver != null) {
                            builder.include(driver);
                            builder.include(mirroredPoint);

                            LatLngBounds mapBounds = builder.build();
                            // Two points 709 m from the centre of those bounds at bearings 45 and
                            // 215 degrees are added, so the box keeps a minimum size when the
                            // driver is very close; the padding is 16dp in pixels.
                            LatLng bNE = SphericalUtil.computeOffset(
                                    mapBounds.getCenter(), 709,
                                    45);
                            LatLng bSW = SphericalUtil.computeOffset(
                                    mapBounds.getCenter(), 709,
                                    215);

                            builder.include(bNE);
                            builder.include(bSW);

                            int padding = (int) ViewUtils.convertDpToPx(
                                    getResources().getDisplayMetrics(),
                                    16);

                            mMap.moveCamera(CameraUpdateFactory
                                    .newLatLngBounds(builder
                                            .build(), padding));
                            // Marks the camera as moved so updateLocation does not jump to the
                            // address location afterward.
                            mMapMoved = true;
                        }
                    }

                    // Refreshes the ETA from the first remaining driver.
                    updateNearestDriver();
                }
            }
        }

        // turn off flag
        updatingNearbyDrivers = false;
    }

    private void updateSessionMarkers() {
        // if there are already markers shown make sure markers that
        // aren't there
        if (mDriverMarkers.size() > 0) {
            // Markers whose session is missing from the new response are removed first.
            removeOldSessionMarkers();
        }

        // iterate over a copy since sessions may be removed from the list
        for (DriverLocation session : new ArrayList<>(driverLocations)) {
            // check if the marker is already shown
            if (mDriverMarkers.containsKey(session.getId())) {
                // A known session moves its marker when it travelled over 25 m; a known session
                // without a location loses both its marker and its list entry.
                if (session.getCurrentLoc() != null) {
                    if (shouldUpdateSessionMarker(session)) {
                        animateSessionMarker(session);
                    }
                } else {
                    removeSessionMarker(session.getId());
                    removeSession(session);
                }
            } else {
                if (session.getCurrentLoc() != null) {
                    addSessionMarker(session);
                } else {
                    // if it's a new session and there is not location,
                    // it's an offline session remove it from the list
                    // so it is not processed when checking for closest
                    // driver
                    removeSession(session);
                }
            }
        }
    }

    private boolean shouldUpdateSessionMarker(DriverLocation session) {
        // Distance in meters between the shown marker and the reported location; moves of 25 m or
        // less leave the marker where it is.
        Marker marker = mDriverMarkers.get(session.getId());
        LatLng markerLoc = marker.getPosition();
        LatLng sessionLoc = LocationUtils.getLatLngFromList(session
                .getCurrentLoc());

        // distance in meters
        double distance = LocationUtils.calculateDistance(markerLoc,
                sessionLoc);
        // if the driver has moved more than 25
        // meters animate the movement
        if (distance > 25) {
            return true;
        } else {
            return false;
        }
    }

    private void removeSession(DriverLocation session) {
        // Mutates driverLocations, which is why updateSessionMarkers iterates over a copy.
        driverLocations.remove(session);
    }

    private void removeOldSessionMarkers() {
        // Ids are collected first and removed afterwards, since removing from the map while
        // iterating its key set would throw.
        List<String> oldSessions = new ArrayList<>();
        // cycle through each marker and verify it exists in
        // driverLocations
        for (String id : mDriverMarkers.keySet()) {
            boolean sessionFound = false;
            for (DriverLocation session : driverLocations) {
                if (id.contentEquals(session.getId())) {
                    sessionFound = true;
                    break;
                }
            }
            if (!sessionFound) {
                oldSessions.add(id);
            }
        }

        // remove all of the markers that were in mDriverMarkers but not
        // in driverLocations
        for (String markerId : oldSessions) {
            removeSessionMarker(markerId);
        }
    }

    /**
     * Moves and rotates the existing marker toward the reported location and bearing; putting the
     * same marker back leaves the map entry as it was.
     */
    private void animateSessionMarker(DriverLocation session) {
        // get driver marker
        Marker driver = mDriverMarkers.get(session.getId());
        // animate the marker based on current location
        AnimationUtils.rotateAndTranslateMarker(driver,
                LocationUtils.getLatLngFromList(session.getCurrentLoc()),
                session.getCurrentLocBearing());
        // replace the current marker with the updated position
        mDriverMarkers.put(session.getId(), driver);
    }

    /**
     * Requires sessionId to be a key of mDriverMarkers; callers pass only ids taken from its keys
     * or checked with containsKey.
     */
    private void removeSessionMarker(String sessionId) {
        // remove existing marker
        mDriverMarkers.get(sessionId).remove();
        mDriverMarkers.remove(sessionId);
    }

    private void addSessionMarker(DriverLocation session) {
        // add marker for new session to the map
        if (!isVisible()) {
            // While the fragment is not visible the session gets no marker; because it stays
            // absent from mDriverMarkers, a later refresh adds it. The marker is centred, flat and
            // rotated to the bearing.
            return;
        }

        // add marker and initialize map values
        mDriverMarkers.put(
                session.getId(),
                mMap.addMarker(new MarkerOptions()
                        .anchor(0.5f, 0.5f)
                        .rotation(session.getCurrentLocBearing())
                        .position(
                                LocationUtils.getLatLngFromList(session
                                        .getCurrentLoc()))
                        .title(getString(R.string.driver))
                        .icon(BitmapDescriptorFactory
                                .fromResource(getVehicleIcon(session.getVehicle())))
                        .flat(true)));
    }

    private int getVehicleIcon(Vehicle vehicle) {
        // Outside third-party mode, or for an empty type, the default icon is used; taxi status
        // wins over type, and a sedan uses the luxury icon when isLuxury is set. Unknown types
        // fall back to the default.
        if (!FeatureUtils.shouldShowThirdPartyDrivers(getActivity()) ||
                TextUtils.isEmpty(vehicle.getType())) {
            return R.drawable.ic_vehicle_default;
        } else if (vehicle.isTaxi()) {
            return R.drawable.ic_vehicle_taxi;
        } else {
            String type = vehicle.getType();

            if (type.equals(Vehicle.Type.Sedan.getValue())) {
                if (vehicle.isLuxury()) {
                    return R.drawable.ic_vehicle_blackcar_sedan;
                }
                return R.drawable.ic_vehicle_yayyo_sedan;
            } else if (type.equals(Vehicle.Type.SUV.getValue())) {
                return R.drawable.ic_vehicle_blackcar_suv;
            } else if (type.equals(Vehicle.Type.StretchLimo.getValue())) {
                return R.drawable.ic_vehicle_blackcar_limo;
            } else if (type.equals(Vehicle.Type.Sprinter.getValue())) {
                return R.drawable.ic_vehicle_yayyo_suv;
            } else {
                return R.drawable.ic_vehicle_default;
            }
        }
    }

    /**
     * Callbacks to the hosting activity.
     */
    public interface Callbacks {

        /**
         * Notify the parent activity that a ride was created.
         */
        void onRideCreated(RiderRide ride);
    }

    /**
     * Update and redraw the eta and the distance drivers are from the client.
     */
    private void updateNearestDriver() {
        // Takes the first remaining entry of driverLocations, in the order the server returned it,
        // and asks for the route duration from the camera target to that driver. With no client
        // driver, third-party mode still updates from third-party ETAs.
        LatLng newLoc = null;
        if (driverLocations != null && !driverLocations.isEmpty()) {
            newLoc = LocationUtils.getLatLngFromList(driverLocations.get(0).getCurrentLoc());
        }

        if (newLoc != null) {
            getMapDirections(getDirectionsUrl(mMapLoc, newLoc));
        } else if (FeatureUtils.shouldShowThirdPartyDrivers(getActivity())) {
            getThirdPartyDriverEtas(0);
        }
    }

    /**
     * Get map directions between the start and end points of a ride.
     */
    private void getMapDirections(String directionsUrl) {
        // MapsDownloadTask reports the duration as a string of seconds. Plain mode draws it
        // directly; third-party mode passes it, or 0 when empty, as the default to compare with
        // third-party ETAs. An empty result in plain mode leaves the label as it was, and nothing
        // happens once the fragment is not visible.
        new MapsDownloadTask(new IGetRideDirectionsListener() {

            @Override
            public void GetRideDirectionsComplete(String element) {
                if (!isVisible()) {
                    return;
                }

                int duration = 0;

                if (!TextUtils.isEmpty(element)) {
                    duration = Integer.parseInt(element);
                    if (!FeatureUtils.shouldShowThirdPartyDrivers(getActivity())) {
                        drawNearestDriver(duration);
                    }
                }

                if (FeatureUtils.shouldShowThirdPartyDrivers(getActivity())) {
                    getThirdPartyDriverEtas(duration);
                }
            }
        }).execute(directionsUrl);
    }

    /**
     * Update the eta to the nearest driver.
     *
     * @param duration (the eta)
     */
    public void drawNearestDriver(int duration) {
        // -1 hides the label; any other value is stored for the duration dialog and shown in short
        // minutes. Visibility and text are set only when they change.
        if (duration != -1) {
            mDuration = duration;

            if (mDurationView.getVisibility() != View.VISIBLE) {
                mDurationView.setVisibility(View.VISIBLE);
            }

            String durationString = convertToMinsShort(mDuration);
            if (!mDurationView.getText().toString().contentEquals(durationString)) {
                mDurationView.setText(durationString);
            }
        } else {
            if (mDurationView.getVisibility() == View.VISIBLE) {
                mDurationView.setVisibility(View.GONE);
            }
        }
    }

    private String convertToMinsShort(int sec) {
        int min;

        // Up to 120 seconds show 1 minute; above that, seconds divided by 60 with truncation.
        // Examples: 120 gives 1, 121 gives 2, 300 gives 5.
        if (sec > 120) {
            min = sec / 60;
        } else {
            min = 1;
        }

        return this.getResources().getQuantityString(R.plurals.minutes_abbrv, min, min);
    }

    /**
     * Get a string with the price and selected service level in it so the client knows the
     * expenses of the ride before they request it.
     */
    public void updateQuote(Quote quote) {
        // With fare estimates enabled, a quote's id is kept for booking and a valid estimate is
        // shown labelled fare for prepay levels or estimate otherwise. The total in cents becomes
        // currency units, is rounded half-up to 2 places and scaled back to cents for formatting.
        // With estimates disabled a linked explanation dialog appears instead. The dialog flag is
        // cleared on each path, so a request does not carry over to a later quote.
        if (getResources().getBoolean(R.bool.isFareEstimateNeeded)) {
            if (quote != null) {
                mQuote = quote;
                mQuoteId = quote.getId();
                if (quote.isValidEstimate()) {
                    double estimate = mQuote.getTotal();
                    estimate = estimate / 100;
                    String estimateStr = String.valueOf(estimate);

                    BigDecimal decimalValue = new BigDecimal(estimateStr).setScale(2, RoundingMode.HALF_UP);
                    // Scaled back to cents, which are shown. Example: a total of 1234 gives 12.34,
                    // shown as 12.34.
                    int roundValue = decimalValue.movePointRight(2).intValue();
                    String price = com.lantara.android.shared.util.TextUtils.formatPriceAsString(roundValue, mQuote.getPricing().getCurrency(), true);

                    boolean isPrepay = false;
                    if (selectedService != null && selectedService.getServiceLevel() != null) {
                        isPrepay = selectedService.getServiceLevel().getPrePaySettings().getRequired();
                    }

                    String text = getString(isPrepay ? R.string.fare : R.string.estimate);
                    String estimateText = String.format("%s: %s",text, price);
                    mEstimateView.setText(estimateText);
                }

                if (showQuoteDialog) {
                    showQuoteDialog = false;
                    showQuoteDialog();
                }
            }
        } else {
            DialogUtils.ShowSimpleLinkedDialog(getActivity(), this.getString(R.string.estimate), this
                    .getString(R.string.fareDialogEstimateText));
        }

        if (showQuoteDialog) {
            showQuoteDialog = false;
        }
    }

    /**
     * Make Google Maps for driving directions between a drivers current location and the drivers
     * destination.
     *
     * @return http path for making Google Maps request
     */
    private String getDirectionsUrl(LatLng origin, LatLng dest) {
        // Origin of route
        String str_origin = "origin=" + origin.latitude + "," + origin.longitude;
        // Destination of route
        String str_dest = "destination=" + dest.latitude + "," + dest.longitude;
        // Sensor enabled
        String sensor = "sensor=false";
        // Building the parameters to the web service
        String parameters = str_origin + "&" + str_dest + "&" + sensor;

        // Output format
        String output = "json";

        // Building the url to the web service
        return "https://maps.googleapis.com/maps/api/directions/" + output + "?" + parameters;
    }

    /**
     * Call this method when the map location changes. Moves the map the first time and looks up
     * the address for the pickup field.
     */
    protected void updateLocation(LatLng location, boolean overrideGps) {
        // mLatLng follows the given location. The first call moves the camera there without
        // animation. A lookup starts only when none is running, the activity exists, and the
        // pickup text is empty or overrideGps is true; meanwhile the set-pickup button is disabled
        // and a loading text and spinner replace the marker.
        mLatLng = location;

        // take to the location if it is the first time a change is detected
        if (!mMapMoved) {
            takeToLocation(mLatLng, false);
            mMapMoved = true;
        }

        // if the textfield is blank, fill it with the closest address
        if (!gettingAddress && (tvPickup.length() == 0 || overrideGps) && getActivity() != null) {
            // get address
            bSetPickup.setEnabled(false);

            // reset values while we wait for the updated address
            tvPickup.setText(getString(R.string.loading));
            // show the progress wheel
            mPickupLocationProgress.setVisibility(View.VISIBLE);
            mPickupLocationIcon.setVisibility(View.GONE);

            executeAddressTask(new GetAddressTask(getActivity(), overrideGps), location);
        }
    }

    private void executeAddressTask(GetAddressTask task, LatLng location) {
        // The flag is raised before execute so a second idle event during the lookup cannot start
        // another task.
        gettingAddress = true;
        task.execute(location);
    }

    public void onRideExtraDetailsSaved(TempRide ride) {
        // Adopts the edited ride and requests a fresh quote for it; buildRide requires a selected
        // service.
        mRide = ride;
        buildRide();
    }

    public boolean isRideDetailsOpen() {
        // True in any sheet state other than hidden, including collapsed and expanded; false
        // before the sheet is bound.
        return bottomSheetBehavior != null &&
                bottomSheetBehavior.getState() != CustomBottomSheetBehavior.STATE_HIDDEN;
    }

    public void closeRideDetails() {
        // Hiding the sheet clears the form through the sheet callback.
        bottomSheetBehavior.setState(CustomBottomSheetBehavior.STATE_HIDDEN);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the refresh loop stopped in onPause, refreshes third-party drivers if the
        // throttle allows, and restores the my-location layer when permitted.
        if (getActivity() != null && !refreshStarted) {
            startRefreshCountdown();
        }

        if (isThirdPartyRefreshReady()) {
            getNearbyLyftDrivers();
        }

        if (mMap != null && getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the refresh loop and the my-location layer while paused; onResume restores both.
        if (getActivity() != null && refreshStarted) {
            stopRefreshCountdown();
        }

        if (mMap != null && getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the refresh loop before the views its fetches update are released.
        stopRefreshCountdown();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // add data for stored bundle elements here

        if (mStartLoc != null) {
            // Only values that are set are saved; the selected service is stored as Gson JSON so
            // it can be rebuilt as a DetailedService.
            outState.putParcelable("startLoc", mStartLoc);
        }

        if (mEndLoc != null) {
            outState.putParcelable("endLoc", mEndLoc);
        }

        if (cTime != null) {
            outState.putSerializable("time", cTime);
        }

        if (tvPickup.length() > 0) {
            outState.putString("pickup", tvPickup.getText().toString());
        }

        if (mDropoffView.length() > 0) {
            outState.putString("dropoff", mDropoffView.getText().toString());
        }

        if (selectedService != null) {
            outState.putString("service", new Gson().toJson(selectedService));
        }

        if (!TextUtils.isEmpty(mQuoteId)) {
            outState.putString("quoteId", mQuoteId);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        // Runs after onViewCreated, so the bound views can be written.
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState == null) {
            // exit method
            return;
        }

        // /////////////cycle through the bundle values and restore ones that are set//////////
        // pickup values
        String pickup = savedInstanceState.getString("pickup");
        // A restored pickup text also shows the filled marker.
        if (pickup != null) {
            tvPickup.setText(pickup);
            sPickup = pickup;

            mPickupLocationIcon.setImageResource(R.drawable.ic_radio_button_on_24dp);
            mPickupLocationIcon.setColorFilter(ContextCompat.getColor(getActivity(), android.R.color.black));
        }

        // pickup values
        LatLng start = savedInstanceState.getParcelable("startLoc");
        if (start != null) {
            mStartLoc = start;
        }
        // dropoff values
        String dropoff = savedInstanceState.getString("dropoff");
        LatLng end = savedInstanceState.getParcelable("endLoc");
        // The dropoff is restored only when both its text and its point were saved, keeping them
        // consistent.
        if (dropoff != null && end != null) {
            mDropoffView.setText(dropoff);
            sDropoff = dropoff;
            mEndLoc = end;
        }

        // time values
        Calendar time = (Calendar) savedInstanceState.getSerializable("time");
        if (time != null) {
            cTime = time;
            // setDateTime redraws the time row from the restored calendar.
            setDateTime();
        }

        // quote id data
        String quoteId = savedInstanceState.getString("quoteId");
        if (!TextUtils.isEmpty(quoteId)) {
            mQuoteId = quoteId;
        }

        // service data
        String json = savedInstanceState.getString("service");
        // With a saved service, services reload and the saved one is reselected at once with
        // setService, before any answer arrives. In third-party mode the API is fetched first when
        // missing; if that fails, client services load with forceService true.
        if (json != null) {
            DetailedService service = new Gson().fromJson(json, DetailedService.class);

            if (getActivity() != null && FeatureUtils.shouldShowThirdPartyDrivers(getActivity())) {
                if (lyftPublicApi != null) {
                    getServicesFromIntegrations();
                } else {
                    getLyftPublicApi(new LyftPublicApiCallback() {
                        @Override
                        public void onApiRetrieved(LyftPublicApi api) {
                            getServicesFromIntegrations();
                        }

                        @Override
                        public void onApiFailed() {
                            getServicesForGroup(true);
                        }
                    });
                }
            } else {
                // forceService keeps the restored service, set below, on screen.
                getServicesForGroup(true);
            }

            setService(service);

            // write pickup to text field if the textfield is empty which is should be at
            // this point
            if (pickup != null) {
                tvDrawerPickup.setText(pickup);
            }
        } else {
            // only load services if the required data is present
            if (pickup != null && mStartLoc != null) {
                // Third-party mode fetches the API first if needed, then estimates and services; a
                // failed API fetch falls back to client services alone.
                if (getActivity() != null && FeatureUtils.shouldShowThirdPartyDrivers(getActivity())) {
                    if (lyftPublicApi != null) {
                        getServicesFromIntegrations();
                    } else {
                        getLyftPublicApi(new LyftPublicApiCallback() {
                            @Override
                            public void onApiRetrieved(LyftPublicApi api) {
                                getServicesFromIntegrations();
                            }

                            @Override
                            public void onApiFailed() {
                                getServicesForGroup(false);
                            }
                        });
                    }
                } else {
                    getServicesForGroup(false);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // cancelAll(this) cancels queued Volley requests whose tag is this fragment.
        if (VolleyHelper.getInstance(getActivity()).getRequestQueue() != null) {
            VolleyHelper.getInstance(getActivity()).getRequestQueue().cancelAll(this);
        }
    }

    /**
     * Result of getEtasAtCurrentLocation: at most one method runs per request, and none if the
     * fragment is detached when the answer arrives.
     */
    interface LyftEtasCallback {
        void onEtasRetrieved(List<DetailedService> services);
        void onEtasFailed();
    }

    /**
     * Result of getLyftCostEstimatesAtCurrentLocation: at most one method runs per request, and
     * none if the fragment is detached when the answer arrives.
     */
    interface LyftCostEstimateCallback {
        void onCostEstimatesRetrieved(List<DetailedService> services);
        void onCostEstimatesFailed();
    }

    /**
     * Result of getLyftPublicApi; neither method runs once the fragment is detached.
     */
    interface LyftPublicApiCallback {
        void onApiRetrieved(LyftPublicApi api);
        void onApiFailed();
    }
}

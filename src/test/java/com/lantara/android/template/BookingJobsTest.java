/*
 * Drives ride booking on MainActivity end to end under Robolectric against StandIn. Each test
 * starts the activity from a simulated GPS fix at DEVICE, picks places, chooses a service level
 * and checks the screens or the ride StandIn stores. Robolectric only records screens that are
 * started for a result. The helpers therefore build PlacesActivity from the recorded intent and
 * hand its result back to MainActivity by hand. Accounts, cards and metadata go straight through
 * RequestHelper. signOut runs after every test, so each test begins signed out with no stored
 * ride.
 */
package com.lantara.android.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonParser;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Card;
import com.lantara.android.sdk.model.Location;
import com.lantara.android.sdk.model.Quote;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.ServiceLevel;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.model.UserMetadata;
import com.lantara.android.sdk.model.temp.DriverLocation;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.sdk.model.temp.TempRide;
import com.lantara.android.shared.util.DateTimeUtils;
import com.lantara.android.shared.util.LocationUtils;
import com.lantara.android.shared.util.RideUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.TextUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.android.template.model.RecentPlace;
import com.lantara.android.template.utils.PlacesUtils;
import com.lantara.android.template.utils.RiderError;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * J8-J14: booking a ride on MainActivity's RideSetupFragment, against the API stand-in, with the
 * device located by Robolectric's location service and its street named by the test's geocoder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BookingJobsTest.DeviceGeocoder.class)
public class BookingJobsTest {

    /** Where Robolectric's location service puts the device: near Union Square, San Francisco. */
    private static final LatLng DEVICE = new LatLng(37.7880, -122.4075);
    /**
     * This is the only address DeviceGeocoder ever returns, so every named street near the device
     * reads exactly this.
     */
    private static final String DEVICE_STREET = "Post St & Powell St, San Francisco, CA 94108, USA";

    /**
     * Android's geocoder, whose service Robolectric leaves without addresses (its own shadow can't
     * be fed from outside): it knows the device's street, and names it for the points within
     * 200 m of the device; elsewhere it finds nothing.
     */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Replaces Geocoder.getFromLocation. maxResults is ignored, since at most one address is
         * returned.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // distanceBetween writes the distance in metres into index 0 of the array it is given.
            float[] meters = new float[1];
            android.location.Location.distanceBetween(latitude, longitude, DEVICE.latitude, DEVICE.longitude, meters);
            // A search result such as the Ferry Building, at latitude 37.7955, lies far beyond 200
            // m. Reverse geocoding it finds nothing, so the pickup keeps the search result's own
            // name.
            if (meters[0] > 200) {
                return new ArrayList<>();
            }
            Address street = new Address(Locale.US);
            street.setAddressLine(0, DEVICE_STREET);
            // The address echoes the asked point rather than DEVICE, so its position matches the
            // query.
            street.setLatitude(latitude);
            street.setLongitude(longitude);
            // The result is copied into an ArrayList because Collections.singletonList is
            // immutable, and callers receive a list they can change.
            return new ArrayList<>(Collections.singletonList(street));
        }
    }
    /**
     * These are the addresses the places search gives for "ferry" and "union square"; the
     * assertions compare against them.
     */
    private static final String FERRY_BUILDING = "1 Ferry Building, San Francisco, CA 94111, USA";
    private static final String UNION_SQUARE = "333 Post St, San Francisco, CA 94108, USA";
    /**
     * Read once at class load and used to build card expiry years: YEAR + 2 gives a card that is
     * still valid, and January of YEAR - 1 gives one that has expired.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);

    /**
     * StandIn is started once for the whole class, before any activity or request runs.
     */
    @BeforeClass
    public static void standIn() {
        StandIn.start();
    }

    @After
    public void signOut() {
        // A booked ride is cancelled, so its driver is free again for the other tests.
        RiderRide booked = RideUtils.getRide(app());
        // The stored ride is null when the test booked nothing, and then there is nothing to
        // cancel.
        if (booked != null) {
            // This cancel needs token(), so it must run before invalidateAuthData clears the
            // session.
            StandIn.<Ride>call((ok, err) -> requests().BuildRiderCancelRideRequest(token(), booked.getId(), ok, err));
        }
        SessionUtils.invalidateAuthData(app());
        UserUtils.invalidateUser(app());
        // Clears the stored ride so the next test's waits for RideUtils.getRide to become non-null
        // start from null.
        RideUtils.setRide(app(), null);
    }

    @Test
    public void j8_pickupFromTheDeviceLocationDropoffFromHomeAndSearch() {
        // System.nanoTime makes every signup address new, so reruns never reuse an account.
        signIn("j8-" + System.nanoTime() + "@example.com");
        // Home and Work saved in the account; labels match whatever their case
        UserMetadata.UserMetadataUpdateParams saved = new UserMetadata.UserMetadataUpdateParams();
        saved.locations = Arrays.asList(place("HOME", "24 Willie Mays Plaza", 37.7786f, -122.3893f),
                place("work", "747 Howard St", 37.7840f, -122.4010f));
        // The places are saved before start(), so they already belong to the account when the
        // screens ask for them.
        StandIn.<UserMetadata>call((ok, err) -> requests().BuildUpdateUserMetadataRequest(token(), saved, ok, err));

        MainActivity main = start();
        RideSetupFragment setup = setup(main);
        // The map stands on the device location, and the pickup is its street; "Set pickup"
        // takes it and opens the service list.
        assertEquals(DEVICE.latitude, LocationUtils.getLastLatLng(main).latitude, 1e-6);
        // The pickup label comes from DeviceGeocoder, because the fix is exactly at DEVICE.
        assertEquals(DEVICE_STREET, text(main, R.id.tv_ride_setup_values_pickup_value));
        main.findViewById(R.id.b_ride_setup_pickup_set).performClick();
        awaitServices(main);
        // The tolerance here is 1e-3 degrees, roughly 111 m of latitude, which is much looser than
        // the 1e-6 used for the raw fix.
        assertEquals(DEVICE.latitude, setup.mStartLoc.latitude, 1e-3);
        assertEquals(DEVICE.longitude, setup.mStartLoc.longitude, 1e-3);
        assertEquals(DEVICE_STREET, text(main, R.id.tv_ride_setup_defaults_pickup));

        // Drop-off: Home, from the account's saved places
        main.findViewById(R.id.tv_ride_setup_defaults_dropoff).performClick();
        // Tapping the drop-off only records a PlacesActivity start; openPlaces builds that screen
        // from the recorded intent.
        PlacesActivity places = openPlaces(main);
        View home = places.findViewById(R.id.dr_places_home_container);
        // Waits until the Home row shows instead of asserting at once.
        StandIn.await(() -> home.getVisibility() == View.VISIBLE);
        // The Work row shows too, even though that place was saved with the lowercase label
        // "work".
        assertEquals("747 Howard St", text(places, R.id.dr_places_work));
        home.performClick();
        // The result goes back to MainActivity by hand, as onActivityResult would receive it.
        returnResult(main, places);
        assertEquals("24 Willie Mays Plaza", text(main, R.id.tv_ride_setup_defaults_dropoff));
        // The coordinates were saved as floats, and the 1e-4 tolerance absorbs float rounding:
        // -122.3893f is not exactly -122.3893.
        assertEquals(-122.3893, setup.mEndLoc.longitude, 1e-4);
        // ... then changed to a place from the search
        pickPlace(main, R.id.tv_ride_setup_defaults_dropoff, "union square");
        assertEquals(UNION_SQUARE, text(main, R.id.tv_ride_setup_defaults_dropoff));
        // The Union Square result shares DEVICE's longitude, -122.4075, so the change from Home's
        // longitude is visible here.
        assertEquals(-122.4075, setup.mEndLoc.longitude, 1e-4);
    }

    @Test
    public void j9_nearbyDriversAndPickupEta() throws Exception {
        MainActivity main = start();
        // The stand-in's free drivers near the map's centre are the cars on the map.
        List<DriverLocation> drivers = StandIn.<List<DriverLocation>>call((ok, err) -> requests()
                .BuildGetDriversNearbyRequest(null, LocationUtils.convertLatLngToList(DEVICE), ok, err));
        // Reads private fields by reflection: the fragment's map object and that map's car
        // markers.
        Object map = ReflectionHelpers.getField(setup(main), "mMap");
        List<Marker> cars = ReflectionHelpers.getField(map, "mMarkers");
        // The counts match, and every driver has a marker at exactly its position, compared with
        // == and no tolerance.
        assertEquals(drivers.size(), cars.size());
        for (DriverLocation driver : drivers) {
            LatLng at = LocationUtils.getLatLngFromList(driver.getCurrentLoc());
            assertTrue(cars.stream().anyMatch(car -> car.getPosition().latitude == at.latitude
                    && car.getPosition().longitude == at.longitude));
        }

        // The pickup ETA is the drive from the map's centre to the first driver, as directions give it.
        int seconds = directionsSeconds(DEVICE, LocationUtils.getLatLngFromList(drivers.get(0).getCurrentLoc()));
        // The short label needs strictly more than 120 s and the dialog text needs at least 120 s.
        // For example, 120 s gives 1 and 2, 119 s gives 1 and 1, and 300 s gives 5 and 5; seconds
        // are truncated to whole minutes.
        int shortMinutes = seconds > 120 ? seconds / 60 : 1;
        int fullMinutes = seconds >= 120 ? seconds / 60 : 1;
        TextView eta = main.findViewById(R.id.tv_ride_setup_driver_duration);
        // getQuantityString picks the plural form for the count and formats the count into it.
        assertEquals(main.getResources().getQuantityString(R.plurals.minutes_abbrv, shortMinutes, shortMinutes),
                eta.getText().toString());
        eta.performClick();
        // Tapping the ETA opens a dialog that states the full minutes.
        awaitDialog(main.getResources().getQuantityString(R.plurals.numMinutes, fullMinutes, fullMinutes));
    }

    @Test
    public void j10_chooseServiceAndFillItsFields() {
        MainActivity main = start();
        setPickupAndDropoff(main);
        chooseService(main, "Standard");
        assertEquals("Standard", text(main, R.id.tv_service_name));

        View fields = main.findViewById(R.id.layout_ride_extras);
        // Two taps on plus bring the value to 3; the ride later carries 3 passengers.
        fields.findViewById(R.id.tv_stepperfield_plus).performClick();
        fields.findViewById(R.id.tv_stepperfield_plus).performClick();
        assertEquals("3", text(fields, R.id.tv_stepperfield_value));
        // Airport pickup: the airlines come from the stand-in; the user types and picks one.
        fields.findViewById(R.id.cb_airportcheckboxfield_value).performClick();
        AutoCompleteTextView airline = fields.findViewById(R.id.et_airportcheckboxfield_airline_value);
        // A count above 1 shows that the airlines have arrived from StandIn and that the list is
        // not yet filtered.
        StandIn.await(() -> airline.getAdapter() != null && airline.getAdapter().getCount() > 1);
        int airlines = airline.getAdapter().getCount();
        airline.setText("uni");
        // Typing "uni" narrows the suggestions to a single airline.
        StandIn.await(() -> airline.getAdapter().getCount() == 1);
        // Switched off and on again, the field offers every airline again.
        fields.findViewById(R.id.cb_airportcheckboxfield_value).performClick();
        fields.findViewById(R.id.cb_airportcheckboxfield_value).performClick();
        // After the field is switched off and on, the unfiltered count returns, so the earlier
        // filter no longer applies.
        assertEquals(airlines, airline.getAdapter().getCount());
        airline.setText("uni");
        StandIn.await(() -> airline.getAdapter().getCount() == 1);
        tapFirstSuggestion(airline);
        // The field shows "code: name", while the booked ride stores only the code, "UA".
        assertEquals("UA: United Airlines", airline.getText().toString());
        ((TextView) fields.findViewById(R.id.airportcheckboxfield_tiet_flightnumber_value)).setText("UA 512");
        ((TextView) fields.findViewById(R.id.et_textfield_value)).setText("Blue door");
        ((TextView) fields.findViewById(R.id.couponfield_tiet_coupon)).setText("WELCOME10");

        // Signed in meanwhile, with a card on file, the rider books with the fields.
        signIn("j10-" + System.nanoTime() + "@example.com");
        addCard("tok_4242_12_" + (YEAR + 2) + "_Visa");
        // With a session and a valid card the schedule button books directly; compare j14, which
        // starts signed out.
        main.findViewById(R.id.ride_service_footer_button_schedule).performClick();
        StandIn.await(() -> RideUtils.getRide(main) != null);
        RiderRide ride = RideUtils.getRide(main);
        assertEquals(3, ride.getPassengers());
        assertEquals("UA", ride.getAirline());
        assertEquals("UA 512", ride.getFlightNumber());
        assertEquals("WELCOME10", ride.getCouponCode());
        // The extras keep this order, so value index 2 is the notes text. The coupon travels in
        // its own field, getCouponCode, and not among the extras.
        assertEquals(Arrays.asList("Airline", "Flight#", "notes"), ride.getExtras().getNames());
        assertEquals("Blue door", ride.getExtras().getValues().get(2));
    }

    @Test
    public void j11_scheduleForLaterWithThePrescheduleCheck() {
        MainActivity main = start();
        setPickupAndDropoff(main);
        // Intercity is booked at least a minute ahead: no "Now", no "Book later".
        chooseService(main, "Intercity");
        TextView when = main.findViewById(R.id.tv_ride_setup_date_time);
        // Without an on-demand option, the time label asks for a pickup time instead of showing
        // "Now".
        assertEquals(main.getString(R.string.choose_pickup_time), when.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.ride_setup_button_book_later).getVisibility());

        when.performClick();
        Calendar now = Calendar.getInstance();
        // Picking today at the current hour and minute puts the pickup less than a minute ahead,
        // which triggers the check.
        pickDate(now);
        pickTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        // The message is built from its two halves around the minimum interval, 1.
        Dialog tooSoon = awaitDialog(main.getString(R.string.invalid_pickup_interval_start) + " 1 "
                + main.getString(R.string.invalid_pickup_interval_end));
        tapOk(tooSoon);

        // The date picker opens again; tomorrow at 10:30 is far enough ahead.
        Calendar later = Calendar.getInstance();
        // Tomorrow at 10:30 is always more than a minute ahead, whatever time the test runs.
        later.add(Calendar.DAY_OF_MONTH, 1);
        later.set(Calendar.HOUR_OF_DAY, 10);
        later.set(Calendar.MINUTE, 30);
        pickDate(later);
        pickTime(10, 30);
        // The label is the formatted date and the formatted time, joined by one space.
        assertEquals(DateTimeUtils.formatDate(main, later.getTime()) + " " + DateTimeUtils.formatTime(main, later.getTime()),
                when.getText().toString());
        // With pickup, drop-off and time set, the ride is priced.
        TextView estimate = main.findViewById(R.id.ride_service_footer_textview_estimate);
        // Waits until the footer's estimate shows a price after its label.
        StandIn.await(() -> estimate.getText().toString().startsWith(main.getString(R.string.estimate) + ": €"));
    }

    @Test
    public void j12_extraDetailsHandedBackThroughTheHost() {
        MainActivity main = start();
        setPickupAndDropoff(main);
        chooseService(main, "Intercity");
        main.findViewById(R.id.ride_service_footer_extra_details).performClick();
        // The details dialog is a fragment; the test waits until it is resumed, so that its view
        // exists.
        StandIn.await(() -> extraDetails(main) != null && extraDetails(main).isResumed());
        View details = extraDetails(main).getView();
        ((TextView) details.findViewById(R.id.ride_extra_details_edittext_driverinstructions)).setText("Two bags");
        ((TextView) details.findViewById(R.id.ride_extra_details_edittext_promocode)).setText("WELCOME10");
        // A return trip, the day after tomorrow at 18:00
        details.findViewById(R.id.ride_extra_details_switch_roundtrip).performClick();
        Calendar back = Calendar.getInstance();
        back.add(Calendar.DAY_OF_MONTH, 2);
        pickDate(back);
        pickTime(18, 0);
        Toolbar toolbar = details.findViewById(R.id.tb_lantara);
        // The save action is reached through the toolbar menu, not through a button.
        toolbar.getMenu().performIdentifierAction(R.id.ride_extra_details_menuitem_save, 0);

        // The host hands the details to the setup screen, which prices the ride with the promo
        // code; the quote is for one way of the round trip.
        StandIn.await(() -> extraDetails(main) == null);
        main.findViewById(R.id.ride_service_footer_linearlayout_estimate).performClick();
        Dialog quote = awaitDialog(main.getString(R.string.quote) + " (" + main.getString(R.string.one_way_title) + ")");
        // The discount row is visible because the promo code entered in the details reached the
        // quote request.
        assertEquals(View.VISIBLE, quote.findViewById(R.id.tr_quote_discount).getVisibility());
        // Opened again, the details show what was saved.
        main.findViewById(R.id.ride_service_footer_extra_details).performClick();
        StandIn.await(() -> extraDetails(main) != null && extraDetails(main).isResumed());
        assertEquals("Two bags", text(extraDetails(main).getView(), R.id.ride_extra_details_edittext_driverinstructions));
        // Changing the return date but cancelling the picker keeps the date.
        extraDetails(main).getView().findViewById(R.id.ride_extra_details_linearlayout_roundtrip).performClick();
        // Cancels the date picker that the round-trip row opened. Idling the looper then runs the
        // cancel handling before the checks.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The cancelled picker leaves the round trip on and the return date shown.
        assertTrue(((Switch) extraDetails(main).getView().findViewById(R.id.ride_extra_details_switch_roundtrip)).isChecked());
        assertEquals(View.VISIBLE, extraDetails(main).getView().findViewById(R.id.ride_extra_details_textview_returndate).getVisibility());
    }

    @Test
    public void j13_fareEstimateFromTheServiceLevelAndDistance() {
        MainActivity main = start();
        setPickupAndDropoff(main);
        chooseService(main, "Standard");
        main.findViewById(R.id.ride_service_footer_linearlayout_estimate).performClick();
        Dialog dialog = awaitDialog(main.getString(R.string.quote));

        // The stand-in's price for the same ride
        ServiceLevel standard = serviceLevel("Standard");
        // Mirrors the screen's ride: its start and end points, both addresses, 1 passenger and the
        // Standard level.
        TempRide ride = TempRide.CreateNewRide(null, null,
                LocationUtils.convertLatLngToList(setup(main).mStartLoc), LocationUtils.convertLatLngToList(setup(main).mEndLoc),
                FERRY_BUILDING, UNION_SQUARE, 1, standard, null);
        Quote expected = StandIn.<Quote>call((ok, err) -> requests().BuildCreateQuoteRequest(null, ride, ok, err));
        // Both sides are formatted with TextUtils as USD, so the comparison covers the rounding
        // and the currency format.
        assertEquals(TextUtils.formatPriceAsString(expected.getTotal(), "USD"), text(dialog, R.id.tv_quote_total));
        assertEquals(TextUtils.formatPriceAsString(expected.getPricing().getBaseFare(), "USD"), text(dialog, R.id.tv_quote_base_fare));
        // The footer shows the estimate with its cents.
        assertEquals(main.getString(R.string.estimate) + ": " + TextUtils.formatPriceAsString(expected.getTotal(), "USD"),
                text(main, R.id.ride_service_footer_textview_estimate));
    }

    @Test
    public void j14_bookSignedOutSignsInFirstAndComesBack() {
        MainActivity main = start();
        setPickupAndDropoff(main);
        chooseService(main, "Standard");
        // Booking while signed out does not book; it starts SplashActivity for a result.
        main.findViewById(R.id.ride_service_footer_button_schedule).performClick();
        ShadowActivity.IntentForResult splash = next(main, SplashActivity.class);
        // The request code and the boolean extra mark this sign-in as part of creating a ride, so
        // the host resumes booking afterwards.
        assertEquals(RideSetupFragment.REQUEST_AUTH_CREATE_RIDE, splash.requestCode);
        assertTrue(splash.intent.getBooleanExtra(RideSetupFragment.EXTRA_AUTH_CREATE_RIDE, false));

        // Signed in (as LoginActivity does) with a card on file; the sign-in screens close with OK.
        signIn("j14-" + System.nanoTime() + "@example.com");
        addCard("tok_4242_12_" + (YEAR + 2) + "_Visa");
        // Hands RESULT_OK back as if the sign-in screens had finished.
        shadowOf(main).receiveResult(splash.intent, Activity.RESULT_OK, null);
        // After the booking, the host replaces the setup screen with RideActiveFragment.
        StandIn.await(() -> main.getSupportFragmentManager().findFragmentById(R.id.fl_main_container) instanceof RideActiveFragment);
        RiderRide booked = RideUtils.getRide(main);
        // Reads the ride back from StandIn to check what was actually stored, rather than only the
        // local copy.
        RiderRide stored = StandIn.<RiderRide>call((ok, err) -> requests().BuildGetRiderRideRequest(token(), booked.getId(), ok, err));
        assertEquals(FERRY_BUILDING, stored.getFrom());
        assertEquals(UNION_SQUARE, stored.getTo());
        assertEquals("scheduled", stored.getStatus());
    }

    @Test
    public void placesRecentsAndSearchesWithoutMatches() {
        MainActivity main = start();
        // No match for a pickup: no suggestion; leaving the screen keeps the device's street.
        main.findViewById(R.id.cv_ride_setup_pickup_container).performClick();
        PlacesActivity places = openPlaces(main);
        AutoCompleteTextView search = places.findViewById(R.id.autocomplete_places);
        // "zzzz" matches no place.
        search.setText("zzzz");
        // Idling the looper runs the search field's filtering before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, search.getAdapter().getCount());
        assertEquals(View.GONE, places.findViewById(R.id.dr_places_home_container).getVisibility());
        // Finishing without setting a result sends Activity.RESULT_CANCELED, which leaves the
        // pickup unchanged.
        places.finish();
        returnResult(main, places);
        assertEquals(DEVICE_STREET, text(main, R.id.tv_ride_setup_values_pickup_value));

        // A pickup from the search moves the map there, without naming its street again.
        pickPlace(main, R.id.cv_ride_setup_pickup_container, "ferry");
        main.findViewById(R.id.b_ride_setup_pickup_set).performClick();
        awaitServices(main);
        // The pickup keeps the search result's name, because DeviceGeocoder has no address that
        // far from DEVICE.
        assertEquals(FERRY_BUILDING, text(main, R.id.tv_ride_setup_values_pickup_value));
        // The exact search coordinate is asserted with a 1e-6 tolerance.
        assertEquals(37.7955, setup(main).mStartLoc.latitude, 1e-6);

        // No match for a drop-off: the typed text is offered; as it has no coordinates, the
        // drop-off stays unset, and the text is kept in the recents.
        main.findViewById(R.id.tv_ride_setup_defaults_dropoff).performClick();
        places = openPlaces(main);
        ListView recents = places.findViewById(R.id.lv_places_list);
        // The only recent place is the Ferry Building picked above; its list row shows the short
        // name.
        assertEquals(1, recents.getAdapter().getCount());
        assertEquals("Ferry Building", recents.getAdapter().getItem(0));
        search = places.findViewById(R.id.autocomplete_places);
        search.setText("nowhere lane");
        AutoCompleteTextView typed = search;
        // With no match, the adapter's single row is the typed text itself.
        StandIn.await(() -> typed.getAdapter().getCount() == 1);
        tapFirstSuggestion(search);
        returnResult(main, places);
        // The typed text has no coordinates, so the drop-off label stays empty and mEndLoc stays
        // null.
        assertEquals("", text(main, R.id.tv_ride_setup_defaults_dropoff));
        assertNull(setup(main).mEndLoc);
        List<RecentPlace> stored = PlacesUtils.getRecentPlaces(main);
        // The new recent place is stored after the Ferry Building, at index 1, so row 0 below is
        // still the Ferry Building.
        assertEquals("nowhere lane", stored.get(1).getAddress());

        // A recent place is picked from the list.
        main.findViewById(R.id.tv_ride_setup_defaults_dropoff).performClick();
        places = openPlaces(main);
        recents = places.findViewById(R.id.lv_places_list);
        // performItemClick needs a row view, which the adapter builds here for position 0.
        recents.performItemClick(recents.getAdapter().getView(0, null, recents), 0, 0);
        returnResult(main, places);
        assertEquals(FERRY_BUILDING, text(main, R.id.tv_ride_setup_defaults_dropoff));
    }

    @Test
    public void deviceLocationFollowedAgainAfterLeavingTheScreen() {
        MainActivity main = start();
        // Left for a moment and come back to; then the device moves 100 m north.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        android.location.Location moved = new android.location.Location(LocationManager.GPS_PROVIDER);
        // 0.0009 degrees of latitude is about 0.0009 × 111 km, or 100 m north.
        moved.setLatitude(DEVICE.latitude + 0.0009);
        moved.setLongitude(DEVICE.longitude);
        moved.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(moved);
        // Idling the looper delivers the simulated fix to the listeners.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DEVICE.latitude + 0.0009, LocationUtils.getLastLatLng(main).latitude, 1e-6);
    }

    @Test
    public void stepperOneStepWideStepsBothWays() {
        // XL's bags, narrowed on the stand-in to 0 or 1
        Object bags = null;
        // Reaches StandIn's service levels by reflection, through its private store field.
        Map<String, Object> levels = ReflectionHelpers.getField(ReflectionHelpers.getField(StandIn.start(), "store"), "serviceLevels");
        for (Object level : levels.values()) {
            for (Object field : ReflectionHelpers.<List<Object>>getField(level, "inputFields")) {
                // Of all the levels' input fields, only XL's Bags field is kept.
                if ("XL".equals(ReflectionHelpers.getField(level, "name")) && "Bags".equals(ReflectionHelpers.getField(field, "title"))) {
                    bags = field;
                }
            }
        }
        // Narrows the field to at most 1. The finally block restores 6 even if an assertion fails,
        // so later tests see the usual bound.
        ReflectionHelpers.setField(bags, "maxValue", 1);
        try {
            MainActivity main = start();
            setPickupAndDropoff(main);
            chooseService(main, "XL");
            // Child 1 of the extras layout is taken to be the Bags stepper, which the title
            // assertion confirms.
            View stepper = ((ViewGroup) main.findViewById(R.id.layout_ride_extras)).getChildAt(1);
            assertEquals("Bags", text(stepper, R.id.tv_stepperfield_title));
            // Plus reaches the maximum, 1, and minus returns to 0. After coming down from the
            // maximum, plus is clickable again.
            stepper.findViewById(R.id.tv_stepperfield_plus).performClick();
            stepper.findViewById(R.id.tv_stepperfield_minus).performClick();
            assertEquals("0", text(stepper, R.id.tv_stepperfield_value));
            assertTrue(stepper.findViewById(R.id.tv_stepperfield_plus).isClickable());
        } finally {
            ReflectionHelpers.setField(bags, "maxValue", 6);
        }
    }

    @Test
    public void requiredFieldsDestinationAndCorporateBilling() {
        // An Acme address makes the rider a member of Acme's corporate account.
        signIn("fields-" + System.nanoTime() + "@acme.example");
        MainActivity main = start();
        // Only a pickup is set, with no drop-off.
        pickPlace(main, R.id.cv_ride_setup_pickup_container, "ferry");
        main.findViewById(R.id.b_ride_setup_pickup_set).performClick();
        awaitServices(main);
        // The account's level comes first under its header, then the personal ones.
        RecyclerView list = main.findViewById(R.id.ride_service_list_recyclerview);
        // The list is laid out so that its rows exist as children before they are read.
        layOut(list);
        // texts() adds every TextView's text plus a newline. A header row that reads as its label
        // plus one newline therefore holds exactly one TextView.
        assertEquals(main.getString(R.string.accounts) + "\n", texts(list.getChildAt(0)));
        assertEquals("Acme Corporation Business", text(list.getChildAt(1), R.id.tv_ride_services_title));
        assertEquals(main.getString(R.string.personal) + "\n", texts(list.getChildAt(2)));

        // The corporate level's picker offers its departments; a choice shows in the field.
        chooseService(main, "Acme Corporation Business");
        View picker = main.findViewById(R.id.pickerfield_textview_picker);
        // The picker reacts to a touch release rather than a click, so a synthetic ACTION_UP event
        // at (0, 0) is dispatched to it.
        picker.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        ListView departments = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Row 1 of the picker dialog's list is "Engineering"; no row view is needed for the click.
        departments.performItemClick(null, 1, 1);
        assertEquals("Engineering", text(main, R.id.pickerfield_textview_picker));

        // Intercity needs a drop-off.
        chooseService(main, "Intercity");
        main.findViewById(R.id.ride_service_footer_button_schedule).performClick();
        // Intercity refuses to book without a drop-off.
        awaitDialog(main.getString(R.string.destination_not_set));

        // The corporate level doesn't; chosen again, its fields start over. Its required text must
        // be filled, while the picker's default counts as chosen.
        chooseService(main, "Acme Corporation Business");
        View fields = main.findViewById(R.id.layout_ride_extras);
        main.findViewById(R.id.ride_service_footer_button_schedule).performClick();
        // The empty required text field blocks the booking, and its title is named in the message.
        awaitDialog(main.getString(R.string.invalid_required_field, "Cost center"));
        ((TextView) fields.findViewById(R.id.et_textfield_value)).setText("CC-42");
        // After reselecting the level, the picker shows its default, "Sales", and not the earlier
        // "Engineering".
        assertEquals("Sales", text(fields, R.id.pickerfield_textview_picker));

        // Billed to the account: no card is needed.
        main.findViewById(R.id.ride_service_footer_button_schedule).performClick();
        StandIn.await(() -> RideUtils.getRide(main) != null);
        RiderRide ride = RideUtils.getRide(main);
        assertEquals(1, ride.getLevelType());
        // The extras carry the two corporate fields in this order, with the typed cost center and
        // the default department.
        assertEquals(Arrays.asList("costCenter", "department"), ride.getExtras().getNames());
        assertEquals(Arrays.asList("CC-42", "Sales"), ride.getExtras().getValues());
    }

    @Test
    public void scheduleChoicesPerService() {
        MainActivity main = start();
        setPickupAndDropoff(main);
        // On demand or later: "Now" with a "Book later" button
        chooseService(main, "Standard");
        // Standard offers "Now" together with a "Book later" button.
        assertEquals(main.getString(R.string.now), text(main, R.id.tv_ride_setup_date_time));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ride_setup_button_book_later).getVisibility());
        // Booked ahead only: booking without a time asks for one, then opens the date picker.
        chooseService(main, "Intercity");
        main.findViewById(R.id.ride_service_footer_button_schedule).performClick();
        Dialog noTime = awaitDialog(main.getString(R.string.error_pickup_time_not_set_message));
        tapOk(noTime);
        // Tapping OK on the no-time message leaves a date picker showing, and no ride is stored.
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(RideUtils.getRide(main));
    }

    @Test
    public void bookingErrorsLeadToThePaymentScreens() {
        // The account is new and has no card on file.
        signIn("pay-" + System.nanoTime() + "@example.com");
        MainActivity main = start();
        setPickupAndDropoff(main);
        chooseService(main, "Standard");
        View book = main.findViewById(R.id.ride_service_footer_button_schedule);
        // A coupon the server refuses: its message is shown.
        ((TextView) main.findViewById(R.id.couponfield_tiet_coupon)).setText("NOPE");
        book.performClick();
        // The server's refusal text for the coupon is shown as it is.
        awaitDialog("The coupon code NOPE is not valid");
        ((TextView) main.findViewById(R.id.couponfield_tiet_coupon)).setText("WELCOME10");

        // No card: the add-card screen
        book.performClick();
        // With a valid coupon but no card, the host starts the add-card screen for
        // RiderError.REQUEST_PAYMENT.
        ShadowActivity.IntentForResult add = awaitNext(main, AddPaymentMethodActivity.class);
        assertEquals(RiderError.REQUEST_PAYMENT, add.requestCode);
        assertEquals(2103, add.intent.getIntExtra("com.lantara.android.extra.PAYMENT_STATUS", 0));
        // An expired card: the card list
        addCard("tok_4242_01_" + (YEAR - 1) + "_Visa");
        book.performClick();
        // An expired card leads to the card list instead, with a different status extra.
        ShadowActivity.IntentForResult cards = awaitNext(main, PaymentMethodsActivity.class);
        assertEquals(2104, cards.intent.getIntExtra("com.lantara.android.extra.PAYMENT_STATUS", 0));
        assertNull(RideUtils.getRide(main));
    }

    // ------------------------------------------------------------------ helpers

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The same RequestHelper instance the app uses, bound to the Robolectric application.
     */
    private static RequestHelper requests() {
        return RequestHelper.getInstance(app());
    }

    /**
     * Null when nobody is signed in; the signed-out tests pass null tokens directly.
     */
    private static String token() {
        return SessionUtils.getAccessToken(app());
    }

    /** Signs a new rider up and keeps the session, as the sign-in screens do. */
    private static void signIn(String email) {
        // Signs up with a fixed password, name and phone. The email is the only part that differs
        // between calls.
        Session session = StandIn.<Session>call((ok, err) -> requests().BuildEmailSignupRequest(
                email, "secret-pass", "Pat", "Rider", "+14155550142", null, ok, err));
        // Storing both the session and the user is what lets the app treat the rider as signed in.
        SessionUtils.setAuthData(app(), session);
        UserUtils.setUser(app(), session.getUser());
    }

    /** Saves a card from the token Stripe's client makes, tok_LAST4_MONTH_YEAR_BRAND. */
    private static void addCard(String stripeToken) {
        StandIn.<Card>call((ok, err) -> requests().BuildCreateCardRequest(token(), stripeToken, null, ok, err));
    }

    private static Location place(String label, String address, float lat, float lng) {
        Location location = new Location();
        location.setLabel(label);
        location.setAddress(address);
        // The coordinate list is in latitude, longitude order.
        location.setCoordinate(Arrays.asList(lat, lng));
        return location;
    }

    private static ServiceLevel serviceLevel(String name) {
        // Fetches the levels signed out, around DEVICE.
        List<ServiceLevel> levels = StandIn.<List<ServiceLevel>>call((ok, err) -> requests()
                .BuildGetServiceLevelsRequest(null, new double[]{DEVICE.latitude, DEVICE.longitude}, false, ok, err));
        // get() throws NoSuchElementException when no level has that exact name.
        return levels.stream().filter(l -> l.getName().equals(name)).findFirst().get();
    }

    /** The seconds the directions service gives for the drive. */
    private static int directionsSeconds(LatLng from, LatLng to) throws Exception {
        // The query goes to StandIn's base URL, with Directions-style origin and destination
        // parameters.
        URL url = new URL(StandIn.start().url() + "/maps/api/directions/json?origin=" + from.latitude + "," + from.longitude
                + "&destination=" + to.latitude + "," + to.longitude + "&sensor=false");
        try (InputStream in = url.openStream()) {
            // Reads routes[0].legs[0].duration.value. An empty routes or legs array makes get(0)
            // throw.
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonArray("routes").get(0).getAsJsonObject().getAsJsonArray("legs").get(0).getAsJsonObject()
                    .getAsJsonObject("duration").get("value").getAsInt();
        }
    }

    /**
     * Starts the app with Robolectric's location service at DEVICE, and waits for the first
     * nearby-drivers answer (the map then frames the drivers) and the address lookup it causes.
     */
    private static MainActivity start() {
        // The permission, the enabled provider and the fix are all set before the activity exists,
        // so its first location is DEVICE.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(DEVICE.latitude);
        fix.setLongitude(DEVICE.longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);

        // setupActivity runs the activity through create, start and resume.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        View eta = main.findViewById(R.id.tv_ride_setup_driver_duration);
        View lookingUp = main.findViewById(R.id.dr_ride_setup_pickup_progressbar);
        // Lets delayed main-looper tasks due within the next second run before the wait starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The ETA showing and the address spinner hiding mark the drivers answer and the address
        // lookup as done.
        StandIn.await(() -> eta.getVisibility() == View.VISIBLE && lookingUp.getVisibility() != View.VISIBLE);
        return main;
    }

    private static RideSetupFragment setup(MainActivity main) {
        // The cast fails if the container holds another fragment, for example RideActiveFragment
        // after a booking.
        return (RideSetupFragment) main.getSupportFragmentManager().findFragmentById(R.id.fl_main_container);
    }

    /** Pickup at the Ferry Building, confirmed; drop-off at Union Square; both from the search. */
    private static void setPickupAndDropoff(MainActivity main) {
        pickPlace(main, R.id.cv_ride_setup_pickup_container, "ferry");
        main.findViewById(R.id.b_ride_setup_pickup_set).performClick();
        // Drop-off choices are checked only after the service list has appeared following the
        // confirmed pickup.
        awaitServices(main);
        pickPlace(main, R.id.tv_ride_setup_defaults_dropoff, "union square");
        assertEquals(UNION_SQUARE, text(main, R.id.tv_ride_setup_defaults_dropoff));
    }

    /** Taps the view that opens the places search, picks the first suggestion for the query. */
    private static void pickPlace(MainActivity main, int viewId, String query) {
        main.findViewById(viewId).performClick();
        PlacesActivity places = openPlaces(main);
        AutoCompleteTextView search = places.findViewById(R.id.autocomplete_places);
        search.setText(query);
        // Waits for the search's suggestions before one is picked.
        StandIn.await(() -> search.getAdapter().getCount() > 0);
        tapFirstSuggestion(search);
        returnResult(main, places);
    }

    /** Opens the suggestion list under the field and taps its first row. */
    private static void tapFirstSuggestion(AutoCompleteTextView field) {
        field.showDropDown();
        // The drop-down is read back through the application shadow as the most recent
        // ListPopupWindow.
        ListPopupWindow popup = shadowOf(app()).getLatestListPopupWindow();
        // The popup's list is measured and laid out by hand so that row 0 exists to be clicked.
        popup.getListView().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        popup.getListView().layout(0, 0, 1080, popup.getListView().getMeasuredHeight());
        // performItemClick returns false when there is no row to click.
        assertTrue(popup.performItemClick(0));
    }

    /** The places screen that the host started for result 500. */
    private static PlacesActivity openPlaces(MainActivity main) {
        ShadowActivity.IntentForResult request = next(main, PlacesActivity.class);
        // 500 is the request code the host uses when it starts the places screen.
        assertEquals(500, request.requestCode);
        // A fresh PlacesActivity is built from the recorded intent and run through setup, since
        // nothing starts it otherwise.
        return Robolectric.buildActivity(PlacesActivity.class, request.intent).setup().get();
    }

    /** Hands a finished screen's result back to the host, as Android would. */
    private static void returnResult(MainActivity main, Activity finished) {
        StandIn.await(finished::isFinishing);
        // Passes the finished screen's result code and intent, as recorded by its shadow, to
        // MainActivity.
        shadowOf(main).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        StandIn.await(() -> true);
    }

    /** The next screen of the given class that the activity started for a result. */
    private static ShadowActivity.IntentForResult next(Activity activity, Class<?> screen) {
        ShadowActivity.IntentForResult started;
        do {
            // Each poll removes one recorded start; any starts of other classes before the match
            // are discarded.
            started = shadowOf(activity).getNextStartedActivityForResult();
            // Fails as soon as the recorded starts run out without a match.
            assertTrue("no " + screen.getSimpleName() + " started", started != null);
        } while (!screen.getName().equals(started.intent.getComponent().getClassName()));
        return started;
    }

    private static ShadowActivity.IntentForResult awaitNext(Activity activity, Class<?> screen) {
        AtomicReference<ShadowActivity.IntentForResult> found = new AtomicReference<>();
        StandIn.await(() -> {
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            // Starts of other classes are removed and dropped while polling, just as in next().
            if (started != null && screen.getName().equals(started.intent.getComponent().getClassName())) {
                found.set(started);
            }
            return found.get() != null;
        });
        return found.get();
    }

    private static void awaitServices(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.ride_service_list_recyclerview);
        // The list counts as ready only when it has items and is also visible.
        StandIn.await(() -> list.getAdapter().getItemCount() > 0 && list.getVisibility() == View.VISIBLE);
    }

    /** Taps the service's row in the list, opening the list first when a service is shown. */
    private static void chooseService(MainActivity main, String name) {
        RecyclerView list = main.findViewById(R.id.ride_service_list_recyclerview);
        // When a service is already chosen the list is hidden, and tapping the service container
        // opens it again.
        if (list.getVisibility() != View.VISIBLE) {
            main.findViewById(R.id.rl_ride_service_container).performClick();
        }
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tv_ride_services_title);
            // contentEquals compares the title text exactly, so "Standard" does not match a longer
            // name.
            if (title != null && name.contentEquals(title.getText())) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        // Only rows laid out within the 5000-pixel height are searched, so a level further down
        // counts as missing.
        fail("no service " + name);
    }

    /** Lays the list's rows out, as the next frame would. */
    private static void layOut(RecyclerView list) {
        // The list is given a width of exactly 1080 pixels and a height of at most 5000.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
    }

    private static RideExtraDetailsDialog extraDetails(MainActivity main) {
        // Returns the first RideExtraDetailsDialog among the activity's fragments, or null when
        // none is attached.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof RideExtraDetailsDialog) {
                return (RideExtraDetailsDialog) f;
            }
        }
        return null;
    }

    private static void pickDate(Calendar day) {
        // The cast assumes the latest dialog is the date picker.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero-based, as DatePickerDialog expects, so MONTH is passed through
        // unchanged.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        tapOk(dialog);
    }

    private static void pickTime(int hour, int minute) {
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        tapOk(dialog);
    }

    /** Taps a dialog's positive button; the dialog hands the click on through the main looper. */
    private static void tapOk(Dialog dialog) {
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click is only queued on the main looper; idling runs it before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a shown dialog whose texts hold the given text. */
    private static Dialog awaitDialog(String text) {
        // Only the most recent dialog is checked, and the text may appear anywhere within it as a
        // substring.
        StandIn.await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text);
        });
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Unlike a visibility-aware walk, this one includes hidden views. Every TextView adds its text
     * plus a newline, even when the text is empty.
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}

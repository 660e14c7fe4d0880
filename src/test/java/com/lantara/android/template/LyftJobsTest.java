package com.lantara.android.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.lantara.android.template.StandIn.signUp;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.maps.android.SphericalUtil;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Card;
import com.lantara.android.sdk.model.ServiceLevel;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.sdk.model.temp.TempRide;
import com.lantara.android.shared.util.LocationUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.template.model.DetailedService;
import com.lantara.android.template.model.RecentPlace;
import com.lantara.android.template.utils.FeatureUtils;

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
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Third-party (Lyft) mode, which the build setting third_party_drivers_enabled turns on (here the
 * test's shadow of FeatureUtils): J15 and the Lyft parts of J9, J10 and J24, against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LyftJobsTest.ThirdPartyDriversOn.class, instrumentedPackages = "com.lantara.android.template.utils")
public class LyftJobsTest {

    /**
     * The shadow makes every screen in this class see third-party drivers as enabled.
     * instrumentedPackages puts the utils package under Robolectric's instrumenting class loader,
     * and only there can a shadow replace a static method of FeatureUtils.
     */
    @Implements(FeatureUtils.class)
    public static class ThirdPartyDriversOn {
        @Implementation
        protected static boolean shouldShowThirdPartyDrivers(Context context) {
            return true;
        }
    }

    private static final LatLng PICKUP = new LatLng(39.7392, -104.9903);
    private static final LatLng DROPOFF = new LatLng(39.7547, -105.0002);
    private static final LatLng PARIS = new LatLng(48.8606, 2.3376);
    private static final LatLng PARIS_DROPOFF = new LatLng(48.8530, 2.3499);
    /** The app's own service levels (the stand-in's seed). */
    private static final List<String> LEVELS = Arrays.asList("Black", "Intercity", "Standard", "XL");

    @BeforeClass
    public static void standIn() {
        StandIn.start();
    }

    @Test
    public void j15BookThroughLyftOpensTheLyftDeepLink() {
        signUp("j15");
        MainActivity main = start(PICKUP);
        choosePlaces(main, PICKUP, DROPOFF);
        StandIn.await(() -> titles(main).contains("Lyft"));

        // Selecting the row puts Lyft into the footer. For Lyft, the schedule button leaves the
        // app through a deep link instead of booking.
        row(main, "Lyft").performClick();
        assertEquals("Lyft", text(main, R.id.tv_service_name));
        main.findViewById(R.id.ride_service_footer_button_schedule).performClick();

        Intent lyft = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, lyft.getAction());
        Uri link = lyft.getData();
        assertEquals("lyft", link.getScheme());
        Map<String, String> query = new HashMap<>();
        // getQuery() is already decoded, so keys keep their literal brackets, e.g.
        // pickup[latitude]. Each pair is split at its first '=' only.
        for (String pair : link.getQuery().split("&")) {
            query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        assertEquals("lyft", query.get("id"));
        // A tolerance of 1e-6 degrees is about 0.11 m of latitude, and it absorbs how the doubles
        // were printed into the link.
        assertEquals(PICKUP.latitude, Double.parseDouble(query.get("pickup[latitude]")), 1e-6);
        assertEquals(PICKUP.longitude, Double.parseDouble(query.get("pickup[longitude]")), 1e-6);
        assertEquals(DROPOFF.latitude, Double.parseDouble(query.get("destination[latitude]")), 1e-6);
        assertEquals(DROPOFF.longitude, Double.parseDouble(query.get("destination[longitude]")), 1e-6);
        // The partner value must be the app's own Lyft client id, taken from resources.
        assertEquals(main.getString(R.string.lyft_client_id), query.get("partner"));
    }

    /**
     * J9: where Lyft drives, its six cars are on the map and its ride types in the list; where it
     * doesn't (the stand-in's Lyft drives in North America), neither.
     */
    @Test
    public void lyftCarsAndServicesOnlyWhereLyftDrives() {
        MainActivity denver = start(PICKUP);
        choosePlaces(denver, PICKUP, DROPOFF);
        StandIn.await(() -> lyftMarkers(denver).size() == 6);
        for (Marker car : lyftMarkers(denver)) {
            // Distances are in metres, so every car must be within 5 km of the pickup.
            assertTrue(SphericalUtil.computeDistanceBetween(car.getPosition(), PICKUP) < 5000);
        }
        StandIn.await(() -> !titles(denver).isEmpty());
        // Four own levels plus three Lyft types gives 7 rows.
        assertEquals(LEVELS.size() + 3, titles(denver).size());
        assertTrue(titles(denver).containsAll(Arrays.asList("Lyft Shared", "Lyft", "Lyft XL")));

        MainActivity paris = start(PARIS);
        choosePlaces(paris, PARIS, PARIS_DROPOFF);
        // Waiting for titles alone could pass before the Lyft reply arrives. The list is only
        // final once the Lyft update flag has dropped, and only then does an empty Lyft result
        // mean anything.
        StandIn.await(() -> !titles(paris).isEmpty() && !(Boolean) field(paris, "isUpdatingNearbyThirdPartyDrivers"));
        List<String> levels = titles(paris);
        // titles() builds a new list, so sorting it leaves the screen alone. LEVELS is already
        // alphabetical, which makes this compare the set of rows, not their order.
        Collections.sort(levels);
        assertEquals(LEVELS, levels);
        assertTrue(lyftMarkers(paris).isEmpty());
    }

    /** J10: by ETA the Lyft types come first, nearest car first; by price every row, cheapest first. */
    @Test
    public void serviceListSortsByEtaOrByPrice() {
        MainActivity main = start(PICKUP);
        choosePlaces(main, PICKUP, DROPOFF);
        StandIn.await(() -> !titles(main).isEmpty());
        // The stand-in's nearest cars: Lyft 500 m, Lyft Shared 900 m, Lyft XL 1400 m away.
        assertEquals(Arrays.asList("Lyft", "Lyft Shared", "Lyft XL"), titles(main).subList(0, 3));
        // The app's own levels carry no ETA and show "--". They fill rows 3 to 6, after the three
        // Lyft rows.
        assertEquals(Collections.nCopies(LEVELS.size(), "--"), column(main, R.id.service_compare_textview_eta).subList(3, 3 + LEVELS.size()));

        main.findViewById(R.id.ride_setup_button_service_sort_price).performClick();
        List<Integer> prices = new ArrayList<>();
        for (String price : column(main, R.id.service_compare_textview_price)) {
            // Every non-digit is dropped, so "$12.50" becomes 1250. The order holds only while
            // every price shows the same number of decimals.
            prices.add(Integer.parseInt(price.replaceAll("\\D", "")));
        }
        assertEquals(LEVELS.size() + 3, prices.size());
        List<Integer> sorted = new ArrayList<>(prices);
        Collections.sort(sorted);
        assertEquals(sorted, prices);
        assertEquals("Lyft Shared", titles(main).get(0));
    }

    /** Many Lyft types without an ETA or a price sort as one group after the others. */
    @Test
    public void serviceListSortsManyServicesWithoutEtaOrPrice() {
        MainActivity main = start(PICKUP);
        choosePlaces(main, PICKUP, DROPOFF);
        StandIn.await(() -> !titles(main).isEmpty());
        List<DetailedService> lyft = new ArrayList<>();
        // The 34 rows are more than the 32 below which Java's standard list sort only
        // insertion-sorts. Past that size an inconsistent comparator can throw instead of merely
        // misordering.
        for (int i = 0; i < 34; i++) {
            DetailedService service = new DetailedService("lyft");
            service.setName("Lyft " + i);
            service.setValidEta(i % 2 == 1);
            // i and i + 17 share the same ETA and price but have opposite parity. Each value
            // therefore appears once as valid and once as invalid, so the sort must rank on
            // validity before value.
            service.setEta(i % 17 * 100);
            service.setValidPrice(i % 2 == 1);
            service.setPrice(i % 17 * 100);
            service.setCurrencyCode("USD");
            lyft.add(service);
        }
        ((DetailedServiceAdapter) services(main).getAdapter()).setLyftServices(lyft);
        main.findViewById(R.id.ride_setup_button_service_sort_price).performClick();
        // i = 17 is odd, so it is valid, and 17 % 17 * 100 = 0, so it is both cheapest and
        // nearest. It must lead under either sort, with the 17 even, invalid rows kept behind as
        // one group.
        assertEquals("Lyft 17", titles(main).get(0));
        main.findViewById(R.id.ride_setup_button_service_sort_eta).performClick();
        assertEquals("Lyft 17", titles(main).get(0));
    }

    /** Where the app has no service levels, the list shows Lyft's and the progress dialog closes. */
    @Test
    public void noServiceLevelsClosesTheProgressDialog() {
        Map<String, Object> levels = store("serviceLevels");
        Map<String, Object> kept = new LinkedHashMap<>(levels);
        levels.clear();
        try {
            MainActivity main = start(PICKUP);
            choosePlaces(main, PICKUP, DROPOFF);
            StandIn.await(() -> titles(main).contains("Lyft") && !((Dialog) field(main, "mProgressDialog")).isShowing());
        } finally {
            levels.putAll(kept);
        }
    }

    /** A Lyft ETA without a ride type matches no price, so that type is left out of the list. */
    @Test
    public void lyftEtaWithoutRideTypeIsLeftOut() {
        Object shared = LyftJobsTest.<Map<String, Object>>store("lyftRideTypes").get("lyft_line");
        // With no ride type, the ETA for lyft_line cannot be joined to a price. It is restored in
        // finally because the store is shared by every test in the class.
        ReflectionHelpers.setField(shared, "rideType", "");
        try {
            MainActivity main = start(PICKUP);
            choosePlaces(main, PICKUP, DROPOFF);
            StandIn.await(() -> titles(main).contains("Lyft"));
            assertFalse(titles(main).contains("Lyft Shared"));
        } finally {
            ReflectionHelpers.setField(shared, "rideType", "lyft_line");
        }
    }

    /** J24: with the switch on, the ride history shows the reward miles its rides earned. */
    @Test
    public void rideHistoryShowsRewardMiles() {
        signUp("j24");
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // The card expires two years out, so it is still valid when the ride is charged.
        StandIn.<Card>call((ok, err) -> requests().BuildCreateCardRequest(token(), "tok_4242_12_" + (year + 2) + "_Visa", null, ok, err));
        String rideId = bookRide();
        for (int step = 0; step < 4; step++) {
            StandIn.start().advanceRide(rideId);
        }
        RiderRide ride = StandIn.<RiderRide>call((ok, err) -> requests().BuildGetRiderRideRequest(token(), rideId, ok, err));

        RideHistoryActivity history = Robolectric.setupActivity(RideHistoryActivity.class);
        TextView miles = (TextView) history.findViewById(R.id.ride_history_textview_miles);
        StandIn.await(() -> miles.getVisibility() == View.VISIBLE);
        // Integer division drops cents. An amount of 1250 gives 2000 + 12 = 2012 miles.
        assertEquals("You have earned " + (2000 + ride.getTransaction().getAmount() / 100) + " miles.", miles.getText().toString());
    }

    // ---------------------------------------------------------------- helpers

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static RequestHelper requests() {
        return RequestHelper.getInstance(app());
    }

    private static String token() {
        return SessionUtils.getAccessToken(app());
    }

    /** Books a Standard ride now from PICKUP to DROPOFF and answers its id. */
    private static String bookRide() {
        List<ServiceLevel> levels = StandIn.<List<ServiceLevel>>call((ok, err) -> requests()
                .BuildGetServiceLevelsRequest(token(), new double[]{PICKUP.latitude, PICKUP.longitude}, true, ok, err));
        ServiceLevel standard = null;
        for (ServiceLevel level : levels) {
            if (level.getName().equals("Standard")) {
                standard = level;
            }
        }
        TempRide ride = TempRide.CreateNewRide(null, new Date(), LocationUtils.convertLatLngToList(PICKUP),
                LocationUtils.convertLatLngToList(DROPOFF), "Union Station", "Coors Field", 1, standard, null);
        return StandIn.<RiderRide>call((ok, err) -> requests().BuildCreateRideRequest(token(), ride, ok, err)).getId();
    }

    /** The launcher, with the device last seen at the given place, once its map and Lyft's API are there. */
    private static MainActivity start(LatLng at) {
        // The last location must be set before the activity is created, because the map centres on
        // it on start-up.
        LocationUtils.setLastLatLng(app(), at);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        StandIn.await(() -> setup(main) != null && !setup(main).getChildFragmentManager().getFragments().isEmpty());
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((SupportMapFragment) setup(main).getChildFragmentManager().getFragments().get(0)).getMapAsync(map::set);
        // The camera must end within 1 m of the place. An earlier position would leave the Lyft
        // cars asked for at the wrong spot.
        StandIn.await(() -> map.get() != null
                && SphericalUtil.computeDistanceBetween(map.get().getCameraPosition().target, at) < 1);
        // Lyft's API is there, and its cars asked for where the map stood before it moved are in.
        StandIn.await(() -> field(main, "lyftPublicApi") != null && !(Boolean) field(main, "isUpdatingNearbyThirdPartyDrivers"));
        return main;
    }

    private static RideSetupFragment setup(MainActivity main) {
        return (RideSetupFragment) main.getSupportFragmentManager().findFragmentById(R.id.fl_main_container);
    }

    /** Picks the pickup and then, as the Lyft mode asks next, the drop-off in the places screen. */
    private static void choosePlaces(MainActivity main, LatLng pickup, LatLng dropoff) {
        main.findViewById(R.id.cv_ride_setup_pickup_container).performClick();
        answerPlaces(main, new RecentPlace("Pickup", "1 Pickup St", pickup));
        main.findViewById(R.id.b_ride_setup_pickup_set).performClick();
        answerPlaces(main, new RecentPlace("Drop-off", "2 Drop-off St", dropoff));
    }

    private static void answerPlaces(MainActivity main, RecentPlace place) {
        ShadowActivity.IntentForResult places = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PlacesActivity.class.getName(), places.intent.getComponent().getClassName());
        Intent data = new Intent().putExtra("EXTRA_PLACE", new Gson().toJson(place));
        shadowOf(main).receiveResult(places.intent, Activity.RESULT_OK, data);
    }

    /** The Lyft cars the map shows, which the screen keeps apart from its own drivers. */
    private static List<Marker> lyftMarkers(MainActivity main) {
        return field(main, "mIntegrationMarkers");
    }

    /** A field of the API stand-in's store, changed by a test and put back after it. */
    private static <T> T store(String name) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(StandIn.start(), "store"), name);
    }

    /** A field of the ride setup screen that no view shows. */
    @SuppressWarnings("unchecked")
    private static <T> T field(MainActivity main, String name) {
        try {
            Field field = RideSetupFragment.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(setup(main));
        } catch (ReflectiveOperationException e) {
            // Raising an AssertionError makes a renamed or missing field fail the test as an
            // assertion, not as an error.
            throw new AssertionError(e);
        }
    }

    /** The service list as laid out on screen. */
    private static RecyclerView services(Activity main) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.ride_service_list_recyclerview);
        // A RecyclerView has no child rows until it is measured and laid out, and nothing lays it
        // out here on its own. The height caps how many rows become children, and only children
        // are read by column().
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static List<String> titles(Activity main) {
        return column(main, R.id.service_compare_textview_title);
    }

    /** One text of every row of the service list, top to bottom. */
    private static List<String> column(Activity main, int id) {
        RecyclerView list = services(main);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(text(list.getChildAt(i), id));
        }
        return texts;
    }

    private static View row(Activity main, String title) {
        // A missing title gives index -1, and getChildAt then returns no view.
        return services(main).getChildAt(titles(main).indexOf(title));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}

/*
 * Drives the rider app's settings screens end to end under Robolectric: saved Home and Work
 * places, driver preferences, corporate accounts, the help, contact, share and about rows, and the
 * analytics services that TemplateApp adds when it starts. Each test signs up a new user through
 * the API, stores that session so the screens see a signed-in rider, and then drives real
 * activities. Asynchronous Volley replies are awaited with StandIn.await. What the server stored
 * is read back with StandIn.call, which gives a request builder its success and error listeners
 * and hands back the result. A static request sequence number is marked before each test, so that
 * awaitRequests waits only for requests that test queued.
 */
package com.lantara.android.template;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.api.UrlHelper;
import com.lantara.android.sdk.model.AppConfig;
import com.lantara.android.sdk.model.CorporateAccount;
import com.lantara.android.sdk.model.Location;
import com.lantara.android.sdk.model.ServiceLevel;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.model.UserMetadata;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.sdk.model.temp.TempRide;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.analytics.AnalyticsHelper;
import com.lantara.android.shared.analytics.FirebaseAnalytics;
import com.lantara.android.shared.analytics.SegmentAnalytics;
import com.lantara.android.shared.util.AppConfigHelper;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.android.template.corporateAccounts.addCorporateAccount.AddCorporateAccountActivity;
import com.lantara.android.template.corporateAccounts.corporateAccounts.CorporateAccountsActivity;
import com.lantara.android.template.driverPreferences.driverPreferences.DriverPreferencesActivity;
import com.lantara.android.template.model.RecentPlace;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.segment.analytics.Analytics;

import io.branch.referral.Branch;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Issue 12: settings (J28-J31) and the app-wide services TemplateApp sets up. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Exact address the place search yields for the text "ferry". It is compared as a whole with
     * preference summaries and with stored locations, so any change in formatting breaks the
     * assertions.
     */
    private static final String FERRY_BUILDING = "1 Ferry Building, San Francisco, CA 94111, USA";
    /**
     * Exact address the place search yields for "moscone". It is used like the Home address, but
     * for Work.
     */
    private static final String MOSCONE_CENTER = "747 Howard St, San Francisco, CA 94103, USA";

    /** The sequence number of the last request queued before this test. */
    private static int sFirstRequest;

    /**
     * StandIn is started once for the whole class, before any activity is built or any request is
     * queued.
     */
    @BeforeClass
    public static void standIn() {
        StandIn.start();
    }

    @Before
    public void markRequests() {
        // Volley's getSequenceNumber draws the next number from the queue's counter, so every
        // request queued later in this test gets a larger one. For example, if this returns 40,
        // only requests 41 and up count as this test's.
        sFirstRequest = VolleyHelper.getInstance(app()).getRequestQueue().getSequenceNumber();
    }

    /**
     * A reply still on its way when a test ends is never delivered, and Volley then holds back every
     * later request to the same URL; so each test ends with its requests answered.
     */
    @After
    public void settleRequests() {
        // This runs after every test, including failed ones, so a test's leftover replies are
        // delivered before the next test queues requests to the same URLs.
        awaitRequests();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void j28_savesHomeAndWorkFromSettings() {
        // The example.com domain gives a user with no corporate account.
        signUp("j28", "example.com");
        SettingsActivityNew settings = Robolectric.setupActivity(SettingsActivityNew.class);
        SettingsFragment fragment = settingsFragment(settings);
        // The requests the settings screen queues on creation are answered first, so the place
        // picks below start from a loaded screen.
        awaitRequests();

        // Home is picked first and Work second. Each pick waits until its own summary shows the
        // address, so the second save starts only after the first is reflected.
        pickPlace(settings, fragment, R.string.dr_pref_home_key, "ferry", FERRY_BUILDING);
        pickPlace(settings, fragment, R.string.dr_pref_work_key, "moscone", MOSCONE_CENTER);
        // Only Home is checked here, because Work's summary was already awaited inside pickPlace.
        assertEquals(FERRY_BUILDING, preference(fragment, R.string.dr_pref_home_key).getSummary());

        // Booking later offers both, as the stand-in stored them.
        PlacesActivity places = Robolectric.setupActivity(PlacesActivity.class);
        // Work's row is awaited because both rows appear only once the saved places have loaded.
        // Home is then checked directly.
        StandIn.await(() -> places.findViewById(R.id.dr_places_work_container).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, places.findViewById(R.id.dr_places_home_container).getVisibility());
        assertEquals(FERRY_BUILDING, text(places, R.id.dr_places_home));
        assertEquals(MOSCONE_CENTER, text(places, R.id.dr_places_work));
        places.findViewById(R.id.dr_places_home_container).performClick();
        // The result extra holds a JSON form of the whole place, so only the address inside it is
        // checked, not the exact string.
        assertTrue(shadowOf(places).getResultIntent().getStringExtra("EXTRA_PLACE").contains(FERRY_BUILDING));
    }

    @Test
    public void j29_listsDriverPreferencesAndRemovesOneAfterConfirming() {
        // The acme.example domain is what lets this user book on a corporate level in
        // driversOfTwoRides.
        String token = signUp("j29", "acme.example").getToken();
        UserMetadata set = preferOneDriverAndRejectAnother(token);
        String preferred = name(set.getPreferredDrivers().get(0));
        String rejected = name(set.getRejectedDrivers().get(0));

        DriverPreferencesActivity activity = Robolectric.setupActivity(DriverPreferencesActivity.class);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Four rows means a header and one driver under Preferred, then a header and one driver
        // under Blocked.
        StandIn.await(() -> list.getAdapter().getItemCount() == 4);
        assertEquals(Arrays.asList(activity.getString(R.string.preferred_drivers), preferred,
                activity.getString(R.string.blocked_drivers), rejected), rows(list));

        // Child 0 is the Preferred header, so child 1 is the preferred driver. Tapping it opens a
        // confirmation dialog, and nothing is removed until its positive button is pressed.
        list.getChildAt(1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.await(() -> activity.getString(R.string.driver_preference_deleted).equals(ShadowToast.getTextOfLatestToast()));
        // With its only driver gone, the Preferred header disappears as well, leaving two rows.
        assertEquals(Arrays.asList(activity.getString(R.string.blocked_drivers), rejected), rows(list));
        // The server's copy is read back to confirm that the deletion reached the API and that
        // only the preferred list changed.
        UserMetadata stored = StandIn.call((ok, err) -> api().BuildGetUserMetadataRequest(token, ok, err));
        assertTrue(stored.getPreferredDrivers().isEmpty());
        assertEquals(set.getRejectedDrivers().get(0).getId(), stored.getRejectedDrivers().get(0).getId());
    }

    @Test
    public void j30_listsCorporateAccountsAndJoinsOneByNumber() {
        // For the acme.example domain, the server lists exactly one corporate account for a new
        // user. An example.com user lists none, as joiningACorporateAccountNeedsAKnownNumber
        // checks.
        signUp("j30", "acme.example");
        // The controller is kept so the list screen can be paused and resumed after the join, as
        // returning from the add screen would.
        ActivityController<CorporateAccountsActivity> controller =
                Robolectric.buildActivity(CorporateAccountsActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler_view);
        StandIn.await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(Collections.singletonList("Acme Corporation"), rows(list));

        controller.get().findViewById(R.id.corporate_accounts_fab).performClick();
        // Robolectric records the started intent but does not launch it, so the add screen is
        // built from that intent.
        Intent addIntent = shadowOf(controller.get()).getNextStartedActivity();
        AddCorporateAccountActivity add = Robolectric.buildActivity(AddCorporateAccountActivity.class, addIntent).setup().get();
        editText(add).setText("GLBX-2002");
        add.findViewById(R.id.add_corporate_account_button).performClick();
        // The add screen finishes only once the join has succeeded. The success toast is checked
        // after that.
        StandIn.await(add::isFinishing);
        assertEquals(add.getString(R.string.success_account_added), ShadowToast.getTextOfLatestToast());

        // The new account appears only after a resume, which shows that the list reloads in
        // onResume.
        controller.pause().resume();
        StandIn.await(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("Acme Corporation", "Globex"), rows(list));
    }

    @Test
    public void j31_helpContactShareAndAboutStartTheirIntents() {
        signUp("j31", "example.com");
        // The help, contact and share rows read their links from the app configuration, so this
        // test waits until it has been fetched.
        StandIn.await(() -> AppConfigHelper.getAppConfig() != null);
        AppConfig config = AppConfigHelper.getAppConfig();
        // Handlers must be registered before any row is tapped, so the implicit intents resolve to
        // an activity.
        installHandlers();
        SettingsActivityNew settings = Robolectric.setupActivity(SettingsActivityNew.class);
        SettingsFragment fragment = settingsFragment(settings);

        clickPreference(fragment, R.string.dr_pref_link_one_key);
        Intent howItWorks = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, howItWorks.getAction());
        assertEquals(config.getHowItWorks(), howItWorks.getDataString());

        clickPreference(fragment, R.string.dr_pref_link_two_key);
        // The contact row opens a chooser dialog. Item 0 leads to email and item 1 leads to the
        // dialer, as the two picks below show.
        chooseInLatestDialog(0);
        Intent email = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:", email.getDataString());
        assertArrayEquals(new String[]{config.getEmail()}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The same row is tapped again because the first choice closed the dialog.
        clickPreference(fragment, R.string.dr_pref_link_two_key);
        chooseInLatestDialog(1);
        Intent phone = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, phone.getAction());
        assertEquals("tel:" + config.getPhone(), phone.getDataString());

        clickPreference(fragment, R.string.dr_pref_share_key);
        Intent share = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The share text ends with the store link built from this package name. Only the ending is
        // checked, so the wording before it may change.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                "https://play.google.com/store/apps/details?id=" + settings.getPackageName()));

        // The summary shows the build's version name, and the About title comes from resources.
        assertEquals("1.0", preference(fragment, R.string.dr_pref_build_version_key).getSummary());
        assertEquals("About Lantara Rider", preference(fragment, R.string.dr_pref_about_key).getTitle());
        // This row always opens the resource URL, whatever the app configuration says.
        clickPreference(fragment, R.string.dr_pref_lantara_key);
        assertEquals(settings.getString(R.string.url_lantara), shadowOf(settings).getNextStartedActivity().getDataString());
    }

    // ------------------------------------------------------------------ rules

    /**
     * A saved place whose label matches Home in another case shows as Home and is replaced by the
     * next Home picked; other places stay; backing out of the places screen changes nothing.
     */
    @Test
    public void homeReplacesTheEarlierHomeWhateverItsCase() {
        // The "-again" suffix only keeps this sign-up apart from j28's. The email is unique anyway
        // because of nanoTime.
        String token = signUp("j28-again", "example.com").getToken();
        UserMetadata.UserMetadataUpdateParams params = new UserMetadata.UserMetadataUpdateParams();
        // The label is in upper case on purpose, so that matching it to Home has to ignore case.
        // Gym is a place that must survive every change below.
        params.locations = Arrays.asList(location("HOME", "Old home"), location("Gym", "Gym address"));
        StandIn.<UserMetadata>call((ok, err) -> api().BuildUpdateUserMetadataRequest(token, params, ok, err));
        SettingsActivityNew settings = Robolectric.setupActivity(SettingsActivityNew.class);
        SettingsFragment fragment = settingsFragment(settings);
        // Seeing "Old home" as the summary shows that the upper-case label was taken as Home.
        StandIn.await(() -> "Old home".equals(preference(fragment, R.string.dr_pref_home_key).getSummary()));

        clickPreference(fragment, R.string.dr_pref_home_key);
        Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
        // This backs out of the places screen: RESULT_CANCELED with no data.
        shadowOf(settings).receiveResult(request, android.app.Activity.RESULT_CANCELED, null);
        awaitRequests();
        // Both saved places are still stored after cancelling, so backing out sent no change.
        assertEquals(2, StandIn.<UserMetadata>call((ok, err) ->
                api().BuildGetUserMetadataRequest(token, ok, err)).getLocations().size());

        pickPlace(settings, fragment, R.string.dr_pref_home_key, "ferry", FERRY_BUILDING);
        List<String> stored = new ArrayList<>();
        for (Location place : StandIn.<UserMetadata>call((ok, err) ->
                api().BuildGetUserMetadataRequest(token, ok, err)).getLocations()) {
            stored.add(place.getLabel() + ": " + place.getAddress());
        }
        // The old upper-case Home is gone, Gym keeps its place, and the new Home is appended last
        // with the label written as "Home".
        assertEquals(Arrays.asList("Gym: Gym address", "Home: " + FERRY_BUILDING), stored);
    }

    /** Home picked while the saved places are still loading (a slow network) keeps the saved Work. */
    @Test
    public void homePickedBeforeThePlacesLoadedKeepsTheOtherPlaces() {
        String token = signUp("j28-early", "example.com").getToken();
        UserMetadata.UserMetadataUpdateParams params = new UserMetadata.UserMetadataUpdateParams();
        params.locations = Arrays.asList(location("Work", MOSCONE_CENTER));
        // Work is stored on the server before the screen opens, so the screen must load it in
        // order to keep it.
        StandIn.<UserMetadata>call((ok, err) -> api().BuildUpdateUserMetadataRequest(token, params, ok, err));

        RequestQueue queue = VolleyHelper.getInstance(app()).getRequestQueue();
        queue.stop(); // nothing is answered until the place is picked
        SettingsActivityNew settings = Robolectric.setupActivity(SettingsActivityNew.class);
        SettingsFragment fragment = settingsFragment(settings);
        clickPreference(fragment, R.string.dr_pref_home_key);
        Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
        // This builds the same JSON place that PlacesActivity returns, so no search is needed
        // while the queue is stopped.
        RecentPlace ferry = new RecentPlace("Ferry Building", FERRY_BUILDING, new LatLng(37.7955, -122.3937));
        shadowOf(settings).receiveResult(request, android.app.Activity.RESULT_OK,
                new Intent().putExtra("EXTRA_PLACE", new Gson().toJson(ferry)));
        // This runs the result handling on the main thread while the place load is still held
        // back, so the save is decided before any place has loaded.
        shadowOf(Looper.getMainLooper()).idle();
        // Restarting the queue lets the held load and the save go out.
        queue.start();
        StandIn.await(() -> FERRY_BUILDING.equals(preference(fragment, R.string.dr_pref_home_key).getSummary()));
        awaitRequests();

        List<String> stored = new ArrayList<>();
        for (Location place : StandIn.<UserMetadata>call((ok, err) ->
                api().BuildGetUserMetadataRequest(token, ok, err)).getLocations()) {
            stored.add(place.getLabel() + ": " + place.getAddress());
        }
        // Work survived the early pick and Home was appended after it, so the save merged with the
        // places loaded later instead of replacing them.
        assertEquals(Arrays.asList("Work: " + MOSCONE_CENTER, "Home: " + FERRY_BUILDING), stored);
    }

    /** Tapping a blocked driver under the preferred ones removes that driver only, once confirmed. */
    @Test
    public void removingABlockedDriverKeepsThePreferredOne() {
        // The acme.example domain is needed for the corporate booking in driversOfTwoRides.
        String token = signUp("j29-blocked", "acme.example").getToken();
        UserMetadata set = preferOneDriverAndRejectAnother(token);
        DriverPreferencesActivity activity = Robolectric.setupActivity(DriverPreferencesActivity.class);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        StandIn.await(() -> list.getAdapter().getItemCount() == 4);
        rows(list); // lays the rows out

        // Child 3 is the blocked driver. Pressing the negative button dismisses the dialog and
        // must leave all four rows.
        list.getChildAt(3).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(4, rows(list).size());
        // The second tap reopens the dialog, which is confirmed below while the queue is stopped.
        list.getChildAt(3).performClick();
        RequestQueue queue = VolleyHelper.getInstance(app()).getRequestQueue();
        queue.stop(); // the server answers late; until then the list stays as it is
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirmation is processed while no reply can arrive, so the list below must still
        // show the driver.
        shadowOf(Looper.getMainLooper()).idle();
        list.requestLayout(); // laid out again, as a scroll does
        // A fresh layout must still give four rows, so the row is not dropped before the server
        // confirms.
        assertEquals(4, rows(list).size());
        queue.start();
        // The deleted toast shows that the delayed reply has been delivered.
        StandIn.await(() -> activity.getString(R.string.driver_preference_deleted).equals(ShadowToast.getTextOfLatestToast()));
        // With the last blocked driver gone, the Blocked header goes too, and only the Preferred
        // section remains.
        assertEquals(Arrays.asList(activity.getString(R.string.preferred_drivers), name(set.getPreferredDrivers().get(0))),
                rows(list));
        UserMetadata stored = StandIn.call((ok, err) -> api().BuildGetUserMetadataRequest(token, ok, err));
        assertEquals(set.getPreferredDrivers().get(0).getId(), stored.getPreferredDrivers().get(0).getId());
        assertTrue(stored.getRejectedDrivers().isEmpty());
    }

    /** Leaving the driver preferences before their first load answers (none are set) is quiet. */
    @Test
    public void leavingDriverPreferencesBeforeTheyLoad() {
        // An example.com user has no driver preferences, so the load answers an empty set.
        signUp("j29-leave", "example.com");
        RequestQueue queue = VolleyHelper.getInstance(app()).getRequestQueue();
        queue.stop(); // the load is answered only after the screen is gone
        ActivityController<DriverPreferencesActivity> screen = Robolectric.buildActivity(DriverPreferencesActivity.class).setup();
        // The screen is destroyed while its load is still held. The test passes if the later
        // delivery to the gone screen does not throw.
        screen.pause().stop().destroy();
        queue.start();
        // The late reply is delivered here, after the screen is destroyed.
        awaitRequests();
    }

    /** Without an app configuration the settings fall back to the app's own links, and contact has no phone. */
    @Test
    public void settingsLinksWithoutAnAppConfiguration() {
        signUp("j31-none", "example.com");
        // The config is fetched first and then cleared, so the finally block has a real value to
        // put back for later tests in this JVM.
        StandIn.await(() -> AppConfigHelper.getAppConfig() != null);
        AppConfig fetched = AppConfigHelper.getAppConfig();
        AppConfigHelper.setAppConfig(null);
        try {
            installHandlers();
            SettingsActivityNew settings = Robolectric.setupActivity(SettingsActivityNew.class);
            SettingsFragment fragment = settingsFragment(settings);

            clickPreference(fragment, R.string.dr_pref_link_one_key);
            // With no config, the first link falls back to the app's own URL resource.
            assertEquals(settings.getString(R.string.url_link_one), shadowOf(settings).getNextStartedActivity().getDataString());
            clickPreference(fragment, R.string.dr_pref_link_two_key);
            // Without a config there is no phone number, so the contact row starts an email
            // directly and no chooser dialog appears.
            Intent email = shadowOf(settings).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, email.getAction());
            assertArrayEquals(new String[]{settings.getString(R.string.url_link_two)}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        } finally {
            AppConfigHelper.setAppConfig(fetched);
        }
    }

    /** A join needs a number, and a number the API does not know shows the API's error. */
    @Test
    public void joiningACorporateAccountNeedsAKnownNumber() {
        // An example.com user starts with no corporate accounts. The last check depends on that.
        String token = signUp("j30-bad", "example.com").getToken();
        AddCorporateAccountActivity add = Robolectric.setupActivity(AddCorporateAccountActivity.class);

        // Tapping with an empty field sets an error on the input layout at once. The assertion
        // runs right after the click, with no wait.
        add.findViewById(R.id.add_corporate_account_button).performClick();
        assertEquals(add.getString(R.string.error_invalid_account_number),
                ((android.support.design.widget.TextInputLayout) add.findViewById(
                        R.id.add_corporate_account_textinputlayout_accountnumber)).getError().toString());

        editText(add).setText("NOPE-0000");
        add.findViewById(R.id.add_corporate_account_button).performClick();
        // The error comes back through the network, so the test waits for an AlertDialog that is
        // showing. The message text is the API's own error, naming the number.
        StandIn.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("No corporate account has the number NOPE-0000", message.getText().toString());
        // After a failed join, the add screen stays open and the server lists no accounts for the
        // user.
        assertFalse(add.isFinishing());
        assertTrue(StandIn.<List<CorporateAccount>>call((ok, err) ->
                api().BuildGetCorporateAccountsRequest(token, ok, err)).isEmpty());
    }

    /** With the default settings TemplateApp adds Firebase: the signed-in user and the events reach it. */
    @Test
    public void defaultAnalyticsGetTheUserAndEvents() {
        // nanoTime makes the email unique, so repeated runs never collide with an existing
        // account.
        String email = "services-" + System.nanoTime() + "@example.com";
        User user = StandIn.<Session>call((ok, err) -> api().BuildEmailSignupRequest(email,
                "secret-password", "Ana", "Lytics", "+14155550123", null, ok, err)).getUser();
        // The stored session is cleared, so the login screen performs a real sign-in and sets the
        // analytics user.
        SessionUtils.invalidateAuthData(app());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_login_password)).setText("secret-password");
        login.findViewById(R.id.b_login_submit).performClick();
        StandIn.await(login::isFinishing);
        // The user id and email property are read by reflection from the FirebaseAnalytics
        // instance after login.
        assertEquals(user.getId(), firebase("mUserId"));
        assertEquals(email, ((java.util.Map<?, ?>) firebase("mUserProperties")).get("email"));

        SettingsFragment fragment = settingsFragment(Robolectric.setupActivity(SettingsActivityNew.class));
        // The event list belongs to the process-wide instance and keeps events from earlier tests.
        // So the count is compared with its value before the click rather than expected to be one.
        int before = Collections.frequency(firebaseEvents(), "home_location_button_clicked");
        clickPreference(fragment, R.string.dr_pref_home_key);
        assertTrue(Collections.frequency(firebaseEvents(), "home_location_button_clicked") > before);
    }

    /**
     * TemplateApp adds the analytics services its settings enable: Firebase by default; Firebase and
     * Segment, with Branch set up, when Segment and Branch are on; none in a dev build, which talks to
     * the dev API. Each start is a new TemplateApp on this app's base context, as a new process would.
     */
    @Test
    public void templateAppAddsTheServicesItsSettingsEnable() {
        // Android grants the manifest's INTERNET permission at install, which Segment checks; Robolectric does not.
        shadowOf((Application) app()).grantPermissions(Manifest.permission.INTERNET);
        // This is AnalyticsHelper's own singleton list, read by reflection. Services added by each
        // onCreate below appear in it directly.
        List<Object> services = ReflectionHelpers.getField(AnalyticsHelper.Companion.getInstance(), "analyticsServices");
        // The starting size marks where this test's additions begin, so the finally block removes
        // only those.
        int before = services.size();
        // The API URL property is saved because the dev-build step clears it. The finally block
        // restores it.
        String standIn = System.getProperty("lantara.api.url");
        try {
            // The app's own package name and resources give the default case: Firebase only, and
            // Branch left unset.
            List<Object> added = start(new StartedApp(app().getPackageName(), false), services);
            assertEquals(1, added.size());
            assertTrue(added.get(0) instanceof FirebaseAnalytics);
            assertNull("Branch off", Branch.getInstance());

            // The same app instance is used for setUser, track and Analytics.with, so all three
            // see the Segment client built from this context.
            StartedApp on = new StartedApp(app().getPackageName(), true);
            added = start(on, services);
            assertEquals(2, added.size());
            assertTrue(added.get(0) instanceof FirebaseAnalytics);
            assertTrue(added.get(1) instanceof SegmentAnalytics);
            assertNotNull("Branch set up", Branch.getInstance());
            // This is the User from the sign-up session, so its id is what the Segment traits must
            // show.
            User user = signUp("segment", "example.com").getUser();
            AnalyticsHelper.Companion.getInstance().setUser(on, user);
            AnalyticsHelper.Companion.getInstance().track(on, "Ride Booked");
            assertEquals(user.getId(), Analytics.with(on).getAnalyticsContext().traits().userId());
            // Segment writes queued events as files in this private directory. The test waits
            // until one of them holds the tracked event.
            File queue = app().getDir("segment-disk-queue", Context.MODE_PRIVATE);
            StandIn.await(() -> read(queue).contains("\"event\":\"Ride Booked\""));

            // A dev build skips analytics even with Segment on, and, without the stand-in's URL, uses the dev API.
            System.clearProperty("lantara.api.url");
            // A package name ending in ".dev" counts as a dev build, which adds no service even
            // with Segment and Branch on.
            assertTrue(start(new StartedApp(app().getPackageName() + ".dev", true), services).isEmpty());
            // With the property cleared, the request URL falls back to the dev base with the
            // "/v1.1/" path.
            assertTrue(api().BuildGetAppConfigRequest(null, null).getUrl().startsWith(UrlHelper.URL_BASE_DEV + "/v1.1/"));
        } finally {
            // The property and the service list are restored in finally, so a failed assertion
            // above cannot leak into later tests.
            System.setProperty("lantara.api.url", standIn);
            // Later tests start their own TemplateApp in this JVM; the services added here stay out of it.
            services.subList(before, services.size()).clear();
        }
    }

    /**
     * A TemplateApp on this app's base context, with its own package name, and with settings that
     * turn Segment (with a key) and Branch on when asked; the app's own resources keep them off.
     */
    private static class StartedApp extends TemplateApp {
        /**
         * This is returned by getPackageName, so TemplateApp sees either this app's own name or a
         * ".dev" variant.
         */
        private final String mPackageName;
        /**
         * Either the base resources or a wrapper that turns the services on. It is chosen once, in
         * the constructor.
         */
        private Resources mResources;

        /**
         * The base context must be attached before super.getResources is called, or there would be
         * no resources to wrap.
         */
        StartedApp(String packageName, boolean servicesOn) {
            mPackageName = packageName;
            // Each instance attaches the running app's base context, so it shares its files and
            // preferences the way a new process on the same install would.
            attachBaseContext(((Application) app()).getBaseContext());
            Resources base = super.getResources();
            // When the services are off, the base resources are used unchanged. When they are on,
            // they are wrapped with the same assets, metrics and configuration, and only the
            // lookups below change.
            mResources = !servicesOn ? base
                    : new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                        @Override
                        public boolean getBoolean(int id) {
                            // Both flags read true. Every other boolean comes from the real
                            // resources.
                            return id == R.bool.segment_enabled || id == R.bool.branch_enabled || super.getBoolean(id);
                        }

                        @Override
                        public String getString(int id) {
                            // A non-empty Segment key is supplied, so a Segment client can be
                            // built. Every other string is unchanged.
                            return id == R.string.segment_apikey ? "segment-write-key" : super.getString(id);
                        }
                    };
        }

        @Override
        public String getPackageName() {
            // This is what TemplateApp sees as its package.
            return mPackageName;
        }

        @Override
        public Resources getResources() {
            // This is what TemplateApp reads its settings from.
            return mResources;
        }
    }

    /** Runs the app's onCreate and answers the analytics services it added. */
    private static List<Object> start(TemplateApp app, List<Object> services) {
        // The size is taken before onCreate, so the copy below holds only what this start added.
        // For example, if the list goes from 5 to 7 entries, items 5 and 6 are returned.
        int before = services.size();
        app.onCreate();
        // A copy is returned because subList is a view of the live list, which the finally block
        // later clears.
        return new ArrayList<>(services.subList(before, services.size()));
    }

    // ------------------------------------------------------------------ helpers

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static RequestHelper api() {
        return RequestHelper.getInstance(app());
    }

    /** Signs a new user up and keeps the session as SignupActivity does. */
    private static Session signUp(String job, String domain) {
        // The domain controls which corporate accounts the user gets. For example, job "j30" gives
        // an address like j30-<nanoTime>@acme.example.
        String email = job + "-" + System.nanoTime() + "@" + domain;
        Session session = StandIn.call((ok, err) -> api().BuildEmailSignupRequest(email, "secret-password", "Sam", "Rider",
                "+14155550123", null, ok, err));
        // The session and user are stored the way SignupActivity does, so every screen built
        // afterwards sees a signed-in rider.
        SessionUtils.setAuthData(app(), session);
        UserUtils.setUser(app(), session.getUser());
        return session;
    }

    /** Idles until every request this test queued has been answered and delivered. */
    private static void awaitRequests() {
        RequestQueue queue = VolleyHelper.getInstance(app()).getRequestQueue();
        shadowOf(Looper.getMainLooper()).idle(); // lets what is posted queue its requests first
        // The condition is checked again until none of this test's requests remain in the queue.
        StandIn.await(() -> {
            int[] inFlight = {0};
            // cancelAll is used only to visit the queue's current requests. The filter counts each
            // request newer than the mark but always answers false, since the count before each
            // increment is never below zero, so nothing is cancelled. For example, with mark 40
            // and requests 41 and 43 unfinished, the count is 2 and the wait goes on.
            queue.cancelAll(request -> request.getSequence() > sFirstRequest && inFlight[0]++ < 0);
            return inFlight[0] == 0;
        });
    }

    private static SettingsFragment settingsFragment(SettingsActivityNew settings) {
        // The settings preferences live in this fragment of the activity's layout.
        return (SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.dr_fragment_settings);
    }

    private static Preference preference(PreferenceFragment fragment, int keyRes) {
        // Preference keys are string resources, so they are looked up through the fragment's
        // resources.
        return fragment.findPreference(fragment.getString(keyRes));
    }

    /** Taps a preference's row in the settings list. */
    private static void clickPreference(PreferenceFragment fragment, int keyRes) {
        // The preference is matched to its row by identity among the adapter's items. Clicking the
        // list row goes through the fragment's own click handling, as a real tap would.
        Preference preference = preference(fragment, keyRes);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        // A preference that is hidden or not on the list has no row, and the test fails here.
        fail("no row for " + preference.getKey());
    }

    /** Taps Home or Work, searches a place in PlacesActivity, picks the first and hands the result back. */
    private static void pickPlace(SettingsActivityNew settings, SettingsFragment fragment, int keyRes, String typed,
                                  String address) {
        clickPreference(fragment, keyRes);
        // Home and Work open PlacesActivity for a result. Later code uses this same intent to
        // route the reply back.
        Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
        // The default of true makes this fail if the extra is missing. Settings must ask for the
        // search without the saved places list.
        assertFalse(request.getBooleanExtra(PlacesActivity.EXTRA_SHOW_LOCATIONS, true));
        PlacesActivity places = Robolectric.buildActivity(PlacesActivity.class, request).setup().get();
        AutoCompleteTextView search = places.findViewById(R.id.autocomplete_places);
        search.setText(typed);
        // Suggestions arrive from the network, so the test waits until the adapter has at least
        // one.
        StandIn.await(() -> search.getAdapter().getCount() > 0);
        // The listener is called directly for position 0, the first suggestion.
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        StandIn.await(places::isFinishing);
        // Robolectric does not carry results between activities, so the places screen's result is
        // handed to settings by hand.
        shadowOf(settings).receiveResult(request, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        // Waiting for the summary shows that settings has applied the pick and shown the address.
        StandIn.await(() -> address.equals(preference(fragment, keyRes).getSummary()));
    }

    /** A browser, a mail app, a dialer and a share target, so the settings' intents resolve. */
    private static void installHandlers() {
        // Robolectric's package manager knows no other apps, so fake ones are registered to
        // receive these intents.
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(app().getPackageManager());
        handler(pm, "browser", Intent.ACTION_VIEW, "https", null);
        handler(pm, "mail", Intent.ACTION_SENDTO, "mailto", null);
        handler(pm, "dialer", Intent.ACTION_DIAL, "tel", null);
        handler(pm, "share", Intent.ACTION_SEND, null, "text/plain");
    }

    private static void handler(org.robolectric.shadows.ShadowPackageManager pm, String name, String action,
                                String scheme, String type) {
        // The package names are made up. Only the intent filters matter for resolution.
        ComponentName component = new ComponentName("example." + name, "example." + name + ".Main");
        pm.addActivityIfNotPresent(component);
        // The share handler matches by MIME type. The others match by action and data scheme.
        IntentFilter filter = type == null ? new IntentFilter(action) : IntentFilter.create(action, type);
        // Implicit intents started as activities need CATEGORY_DEFAULT in the filter to resolve.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The share filter has no scheme, because the share intent carries no data URI.
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        pm.addIntentFilterForActivity(component, filter);
    }

    private static void chooseInLatestDialog(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must be an AlertDialog with a list. The cast fails otherwise.
        ListView items = ((AlertDialog) dialog).getListView();
        // The position is also passed as the item id, which a simple array list uses.
        items.performItemClick(null, position, position);
    }

    /** The texts of a list's rows, each row's first text, after laying the list out. */
    private static List<String> rows(RecyclerView list) {
        // The list gets a fixed 480 by 2000 size before layout, so the RecyclerView creates a
        // child view for each row that fits. Only rows that are laid out are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(firstText(list.getChildAt(i)));
        }
        return rows;
    }

    /**
     * The search is depth-first, so the first TextView found, including a Button or EditText,
     * gives the row's text. A view with no TextView at all gives null.
     */
    private static String firstText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = firstText(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static EditText editText(android.app.Activity activity) {
        // The account number field is reached through its TextInputLayout, which also shows the
        // field's error.
        return ((android.support.design.widget.TextInputLayout) activity.findViewById(
                R.id.add_corporate_account_textinputlayout_accountnumber)).getEditText();
    }

    /** Prefers the driver of one ride and rejects the driver of another, as RideCompleteFragment does. */
    private static UserMetadata preferOneDriverAndRejectAnother(String token) {
        // The first ride's driver becomes preferred and the second's rejected. The tests take
        // index 0 of each returned list as that driver.
        List<String> drivers = driversOfTwoRides(token);
        UserMetadata.UserMetadataUpdateParams params = new UserMetadata.UserMetadataUpdateParams();
        // Only ids are sent, so the users built for the update carry nothing else.
        params.preferredDrivers = Collections.singletonList(userWithId(drivers.get(0)));
        params.rejectedDrivers = Collections.singletonList(userWithId(drivers.get(1)));
        // This returns the metadata the server answers with, so callers compare against what was
        // actually stored.
        return StandIn.call((ok, err) -> api().BuildUpdateUserMetadataRequest(token, params, ok, err));
    }

    private static String name(User user) {
        // This matches the row text the driver list shows: first and last name with one space.
        return user.getFirstName() + " " + user.getLastName();
    }

    private static Location location(String label, String address) {
        Location location = new Location();
        location.setLabel(label);
        location.setAddress(address);
        // Every location gets the same coordinate. The tests check only labels and addresses.
        location.setCoordinate(Arrays.asList(37.77f, -122.41f));
        return location;
    }

    private static User userWithId(String id) {
        User user = new User();
        user.setId(id);
        return user;
    }

    /**
     * Books two rides at once on the rider's corporate level, as RideSetupFragment does, and cancels
     * them: the ids of the two drivers the stand-in sent.
     */
    private static List<String> driversOfTwoRides(String token) {
        double[] pickup = {37.7955, -122.3937};
        // Service levels are asked for at the pickup point. The loop keeps the last level whose
        // type is 1, and leaves null if there is none.
        List<ServiceLevel> levels = StandIn.call((ok, err) -> api().BuildGetServiceLevelsRequest(token, pickup, true, ok, err));
        ServiceLevel corporate = null;
        for (ServiceLevel level : levels) {
            if (level.getLevelType() == 1) {
                corporate = level;
            }
        }
        List<String> drivers = new ArrayList<>();
        List<String> rides = new ArrayList<>();
        // Two rides are booked before any is cancelled, so the second booking is made while the
        // first ride is still open. In these tests that gave a different driver each time.
        for (int i = 0; i < 2; i++) {
            TempRide ride = TempRide.CreateNewRide(null, new Date(), Arrays.asList(37.7955f, -122.3937f), null,
                    "Ferry Building", null, 1, corporate, null);
            RiderRide booked = StandIn.call((ok, err) -> api().BuildCreateRideRequest(token, ride, ok, err));
            // The accepted driver's id is read through the nested driver objects of the booked
            // ride.
            drivers.add(booked.getAcceptedDriver().getDriver().getDriver());
            rides.add(booked.getId());
        }
        // Cancelling both rides afterwards leaves the rider with no ride open, while the drivers'
        // ids are already collected.
        for (String ride : rides) {
            StandIn.<com.lantara.android.sdk.model.Ride>call((ok, err) -> api().BuildRiderCancelRideRequest(token, ride, ok, err));
        }
        return drivers;
    }

    /** A field of the Firebase Analytics stand-in, which keeps what it was given. */
    private static Object firebase(String field) {
        // The field is read by reflection from the FirebaseAnalytics instance for this app's
        // context.
        return ReflectionHelpers.getField(com.google.firebase.analytics.FirebaseAnalytics.getInstance(app()), field);
    }

    private static List<String> firebaseEvents() {
        List<String> names = new ArrayList<>();
        // Each logged event is an android.util.Pair whose first element is the event name. The
        // bundle is ignored.
        for (Object event : (List<?>) firebase("mEvents")) {
            names.add((String) ((android.util.Pair<?, ?>) event).first);
        }
        return names;
    }

    private static String read(File dir) {
        StringBuilder text = new StringBuilder();
        // listFiles gives null for a missing directory. In that case the text is empty, and the
        // await keeps polling.
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            try {
                // Every file's content is joined together, so a match can be found in any file of
                // the queue.
                text.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (java.io.IOException e) {
                // A read failure becomes an AssertionError, which fails the test instead of
                // returning text that is partly read.
                throw new AssertionError(e);
            }
        }
        return text.toString();
    }
}

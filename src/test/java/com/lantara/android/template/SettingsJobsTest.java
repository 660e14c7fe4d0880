package com.lantara.android.template;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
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

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.api.UrlHelper;
import com.lantara.android.sdk.model.AppConfig;
import com.lantara.android.sdk.model.CorporateAccount;
import com.lantara.android.sdk.model.ServiceLevel;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.model.UserMetadata;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.sdk.model.temp.TempRide;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.analytics.AnalyticsHelper;
import com.lantara.android.shared.util.AppConfigHelper;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.android.template.corporateAccounts.addCorporateAccount.AddCorporateAccountActivity;
import com.lantara.android.template.corporateAccounts.corporateAccounts.CorporateAccountsActivity;
import com.lantara.android.template.driverPreferences.driverPreferences.DriverPreferencesActivity;
import com.segment.analytics.Analytics;

import io.branch.referral.Branch;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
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
import java.util.function.BiFunction;

/** Issue 12: settings (J28-J31) and the app-wide services TemplateApp sets up. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private static final String FERRY_BUILDING = "1 Ferry Building, San Francisco, CA 94111, USA";
    private static final String MOSCONE_CENTER = "747 Howard St, San Francisco, CA 94103, USA";

    @BeforeClass
    public static void standIn() {
        StandIn.start();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void j28_savesHomeAndWorkFromSettings() {
        signUp("j28", "example.com");
        SettingsActivityNew settings = Robolectric.setupActivity(SettingsActivityNew.class);
        SettingsFragment fragment = settingsFragment(settings);
        awaitRequests();

        pickPlace(settings, fragment, R.string.dr_pref_home_key, "ferry");
        pickPlace(settings, fragment, R.string.dr_pref_work_key, "moscone");
        assertEquals(FERRY_BUILDING, preference(fragment, R.string.dr_pref_home_key).getSummary());
        assertEquals(MOSCONE_CENTER, preference(fragment, R.string.dr_pref_work_key).getSummary());

        // Booking later offers both, as the stand-in stored them.
        PlacesActivity places = Robolectric.setupActivity(PlacesActivity.class);
        StandIn.await(() -> places.findViewById(R.id.dr_places_work_container).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, places.findViewById(R.id.dr_places_home_container).getVisibility());
        assertEquals(FERRY_BUILDING, text(places, R.id.dr_places_home));
        assertEquals(MOSCONE_CENTER, text(places, R.id.dr_places_work));
        places.findViewById(R.id.dr_places_home_container).performClick();
        assertTrue(shadowOf(places).getResultIntent().getStringExtra("EXTRA_PLACE").contains(FERRY_BUILDING));
    }

    @Test
    public void j29_listsDriverPreferencesAndRemovesOneAfterConfirming() {
        String token = signUp("j29", "acme.example").getToken();
        List<String> drivers = driversOfTwoRides(token);
        UserMetadata.UserMetadataUpdateParams params = new UserMetadata.UserMetadataUpdateParams();
        params.preferredDrivers = Collections.singletonList(userWithId(drivers.get(0)));
        params.rejectedDrivers = Collections.singletonList(userWithId(drivers.get(1)));
        SettingsJobsTest.<UserMetadata>call((ok, err) -> api().BuildUpdateUserMetadataRequest(token, params, ok, err));

        DriverPreferencesActivity activity = Robolectric.setupActivity(DriverPreferencesActivity.class);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        StandIn.await(() -> list.getAdapter().getItemCount() == 4);
        List<String> rows = rows(list);
        assertEquals(activity.getString(R.string.preferred_drivers), rows.get(0));
        assertEquals(activity.getString(R.string.blocked_drivers), rows.get(2));
        String rejected = rows.get(3);

        list.getChildAt(1).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.await(() -> activity.getString(R.string.driver_preference_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList(activity.getString(R.string.blocked_drivers), rejected), rows(list));

        UserMetadata stored = call((ok, err) -> api().BuildGetUserMetadataRequest(token, ok, err));
        assertTrue(stored.getPreferredDrivers().isEmpty());
        assertEquals(drivers.get(1), stored.getRejectedDrivers().get(0).getId());
    }

    @Test
    public void j30_listsCorporateAccountsAndJoinsOneByNumber() {
        signUp("j30", "acme.example");
        ActivityController<CorporateAccountsActivity> controller =
                Robolectric.buildActivity(CorporateAccountsActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler_view);
        StandIn.await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(Collections.singletonList("Acme Corporation"), rows(list));

        controller.get().findViewById(R.id.corporate_accounts_fab).performClick();
        Intent addIntent = shadowOf(controller.get()).getNextStartedActivity();
        AddCorporateAccountActivity add = Robolectric.buildActivity(AddCorporateAccountActivity.class, addIntent).setup().get();
        editText(add).setText("GLBX-2002");
        add.findViewById(R.id.add_corporate_account_button).performClick();
        StandIn.await(add::isFinishing);
        assertEquals(add.getString(R.string.success_account_added), ShadowToast.getTextOfLatestToast());

        controller.pause().resume();
        StandIn.await(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("Acme Corporation", "Globex"), rows(list));
    }

    @Test
    public void j31_helpContactShareAndAboutStartTheirIntents() {
        signUp("j31", "example.com");
        StandIn.await(() -> AppConfigHelper.getAppConfig() != null);
        AppConfig config = AppConfigHelper.getAppConfig();
        installHandlers();
        SettingsActivityNew settings = Robolectric.setupActivity(SettingsActivityNew.class);
        SettingsFragment fragment = settingsFragment(settings);

        clickPreference(fragment, R.string.dr_pref_link_one_key);
        Intent howItWorks = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, howItWorks.getAction());
        assertEquals(config.getHowItWorks(), howItWorks.getDataString());

        clickPreference(fragment, R.string.dr_pref_link_two_key);
        chooseInLatestDialog(0);
        Intent email = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:", email.getDataString());
        assertArrayEquals(new String[]{config.getEmail()}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        clickPreference(fragment, R.string.dr_pref_link_two_key);
        chooseInLatestDialog(1);
        Intent phone = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, phone.getAction());
        assertEquals("tel:" + config.getPhone(), phone.getDataString());

        clickPreference(fragment, R.string.dr_pref_share_key);
        Intent share = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                "https://play.google.com/store/apps/details?id=" + settings.getPackageName()));

        assertEquals("1.0", preference(fragment, R.string.dr_pref_build_version_key).getSummary());
        assertEquals("About Lantara Rider", preference(fragment, R.string.dr_pref_about_key).getTitle());
        clickPreference(fragment, R.string.dr_pref_lantara_key);
        assertEquals(settings.getString(R.string.url_lantara), shadowOf(settings).getNextStartedActivity().getDataString());
    }

    // ------------------------------------------------------------------ rules

    /** Without an app configuration the settings fall back to the app's own links, and contact has no phone. */
    @Test
    public void settingsLinksWithoutAnAppConfiguration() {
        signUp("j31-none", "example.com");
        StandIn.await(() -> AppConfigHelper.getAppConfig() != null);
        AppConfig fetched = AppConfigHelper.getAppConfig();
        AppConfigHelper.setAppConfig(null);
        try {
            installHandlers();
            SettingsActivityNew settings = Robolectric.setupActivity(SettingsActivityNew.class);
            SettingsFragment fragment = settingsFragment(settings);

            clickPreference(fragment, R.string.dr_pref_link_one_key);
            assertEquals(settings.getString(R.string.url_link_one), shadowOf(settings).getNextStartedActivity().getDataString());
            clickPreference(fragment, R.string.dr_pref_link_two_key);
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
        String token = signUp("j30-bad", "example.com").getToken();
        AddCorporateAccountActivity add = Robolectric.setupActivity(AddCorporateAccountActivity.class);

        add.findViewById(R.id.add_corporate_account_button).performClick();
        assertEquals(add.getString(R.string.error_invalid_account_number),
                ((android.support.design.widget.TextInputLayout) add.findViewById(
                        R.id.add_corporate_account_textinputlayout_accountnumber)).getError().toString());

        editText(add).setText("NOPE-0000");
        add.findViewById(R.id.add_corporate_account_button).performClick();
        StandIn.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("No corporate account has the number NOPE-0000", message.getText().toString());
        assertFalse(add.isFinishing());
        assertTrue(SettingsJobsTest.<List<CorporateAccount>>call((ok, err) ->
                api().BuildGetCorporateAccountsRequest(token, ok, err)).isEmpty());
    }

    /** With the default settings TemplateApp adds Firebase: the signed-in user and the events reach it. */
    @Test
    public void defaultAnalyticsGetTheUserAndEvents() {
        String email = "services-" + System.nanoTime() + "@example.com";
        User user = SettingsJobsTest.<Session>call((ok, err) -> api().BuildEmailSignupRequest(email,
                "secret-password", "Ana", "Lytics", "+14155550123", null, ok, err)).getUser();
        SessionUtils.invalidateAuthData(app());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_login_password)).setText("secret-password");
        login.findViewById(R.id.b_login_submit).performClick();
        StandIn.await(login::isFinishing);
        assertEquals(user.getId(), firebase("mUserId"));
        assertEquals(email, ((java.util.Map<?, ?>) firebase("mUserProperties")).get("email"));

        SettingsFragment fragment = settingsFragment(Robolectric.setupActivity(SettingsActivityNew.class));
        clickPreference(fragment, R.string.dr_pref_home_key);
        assertTrue(firebaseEvents().contains("home_location_button_clicked"));
    }

    /** Settings that enable Segment and Branch: TemplateApp sets up both, and the user and events reach Segment. */
    @Test
    @Config(application = ServicesOnApp.class)
    public void servicesTheSettingsEnable() throws Exception {
        Context app = app();
        assertNotNull("Branch set up", Branch.getInstance());

        User user = signUp("segment", "example.com").getUser();
        AnalyticsHelper.Companion.getInstance().setUser(app, user);
        AnalyticsHelper.Companion.getInstance().track(app, "Ride Booked");
        assertEquals(user.getId(), Analytics.with(app).getAnalyticsContext().traits().userId());
        assertEquals(user.getId(), firebase("mUserId"));
        assertTrue(firebaseEvents().contains("ride_booked"));
        File queue = app.getDir("segment-disk-queue", Context.MODE_PRIVATE);
        StandIn.await(() -> read(queue).contains("\"event\":\"Ride Booked\""));
    }

    /** A dev build (the release package name plus ".dev") talks to the dev API and adds no analytics service. */
    @Test
    public void devPackageUsesTheDevApiAndSkipsAnalytics() {
        Context base = ((android.app.Application) app()).getBaseContext();
        TemplateApp dev = new TemplateApp() {
            {
                attachBaseContext(base);
            }

            @Override
            public String getPackageName() {
                return base.getPackageName() + ".dev";
            }
        };
        List<?> services = ReflectionHelpers.getField(AnalyticsHelper.Companion.getInstance(), "analyticsServices");
        int before = services.size();
        String standIn = System.clearProperty("lantara.api.url");
        try {
            dev.onCreate();
            assertTrue(api().BuildGetAppConfigRequest(null, null).getUrl().startsWith(UrlHelper.URL_BASE_DEV + "/v1.1/"));
        } finally {
            System.setProperty("lantara.api.url", standIn);
        }
        assertEquals(before, services.size());
    }

    /** TemplateApp with settings that turn Segment (with a key) and Branch on; the app's own defaults stay off. */
    public static class ServicesOnApp extends TemplateApp {
        private Resources mResources;

        @Override
        public Resources getResources() {
            if (mResources == null) {
                Resources base = super.getResources();
                mResources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        return id == R.bool.segment_enabled || id == R.bool.branch_enabled || super.getBoolean(id);
                    }

                    @Override
                    public String getString(int id) {
                        return id == R.string.segment_apikey ? "segment-write-key" : super.getString(id);
                    }
                };
            }
            return mResources;
        }
    }

    // ------------------------------------------------------------------ helpers

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static RequestHelper api() {
        return RequestHelper.getInstance(app());
    }

    /** Sends one sdk request through the app's queue and returns the stand-in's answer. */
    private static <T> T call(BiFunction<Response.Listener<T>, Response.ErrorListener, Request<?>> build) {
        Object[] answer = new Object[1];
        Object[] error = new Object[1];
        VolleyHelper.getInstance(app()).addToRequestQueue(build.apply(r -> answer[0] = r, e -> error[0] = e));
        StandIn.await(() -> answer[0] != null || error[0] != null);
        assertNull(error[0] == null ? null : new String(((com.android.volley.VolleyError) error[0]).networkResponse.data), error[0]);
        @SuppressWarnings("unchecked") T t = (T) answer[0];
        return t;
    }

    /** Signs a new user up and keeps the session as SignupActivity does. */
    private static Session signUp(String job, String domain) {
        String email = job + "-" + System.nanoTime() + "@" + domain;
        Session session = call((ok, err) -> api().BuildEmailSignupRequest(email, "secret-password", "Sam", "Rider",
                "+14155550123", null, ok, err));
        SessionUtils.setAuthData(app(), session);
        UserUtils.setUser(app(), session.getUser());
        return session;
    }

    /** Idles until every request in the app's queue has been answered and delivered. */
    private static void awaitRequests() {
        RequestQueue queue = VolleyHelper.getInstance(app()).getRequestQueue();
        StandIn.await(() -> {
            int[] inFlight = {0};
            queue.cancelAll(request -> inFlight[0]++ < 0);
            return inFlight[0] == 0;
        });
    }

    private static SettingsFragment settingsFragment(SettingsActivityNew settings) {
        return (SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.dr_fragment_settings);
    }

    private static Preference preference(PreferenceFragment fragment, int keyRes) {
        return fragment.findPreference(fragment.getString(keyRes));
    }

    /** Taps a preference's row in the settings list. */
    private static void clickPreference(PreferenceFragment fragment, int keyRes) {
        Preference preference = preference(fragment, keyRes);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        fail("no row for " + preference.getKey());
    }

    /** Taps Home or Work, searches a place in PlacesActivity, picks the first and hands the result back. */
    private static void pickPlace(SettingsActivityNew settings, SettingsFragment fragment, int keyRes, String typed) {
        clickPreference(fragment, keyRes);
        Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertFalse(request.getBooleanExtra(PlacesActivity.EXTRA_SHOW_LOCATIONS, true));
        PlacesActivity places = Robolectric.buildActivity(PlacesActivity.class, request).setup().get();
        AutoCompleteTextView search = places.findViewById(R.id.autocomplete_places);
        search.setText(typed);
        StandIn.await(() -> search.getAdapter().getCount() > 0);
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        StandIn.await(places::isFinishing);
        shadowOf(settings).receiveResult(request, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        awaitRequests();
    }

    /** A browser, a mail app, a dialer and a share target, so the settings' intents resolve. */
    private static void installHandlers() {
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(app().getPackageManager());
        handler(pm, "browser", Intent.ACTION_VIEW, "https", null);
        handler(pm, "mail", Intent.ACTION_SENDTO, "mailto", null);
        handler(pm, "dialer", Intent.ACTION_DIAL, "tel", null);
        handler(pm, "share", Intent.ACTION_SEND, null, "text/plain");
    }

    private static void handler(org.robolectric.shadows.ShadowPackageManager pm, String name, String action,
                                String scheme, String type) {
        ComponentName component = new ComponentName("example." + name, "example." + name + ".Main");
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        if (type != null) {
            try {
                filter.addDataType(type);
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new AssertionError(e);
            }
        }
        pm.addIntentFilterForActivity(component, filter);
    }

    private static void chooseInLatestDialog(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = ((AlertDialog) dialog).getListView();
        items.performItemClick(null, position, position);
    }

    /** The texts of a list's rows, each row's first text, after laying the list out. */
    private static List<String> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(firstText(list.getChildAt(i)));
        }
        return rows;
    }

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
        return ((android.support.design.widget.TextInputLayout) activity.findViewById(
                R.id.add_corporate_account_textinputlayout_accountnumber)).getEditText();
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
        List<ServiceLevel> levels = call((ok, err) -> api().BuildGetServiceLevelsRequest(token, pickup, true, ok, err));
        ServiceLevel corporate = null;
        for (ServiceLevel level : levels) {
            if (level.getLevelType() == 1) {
                corporate = level;
            }
        }
        List<String> drivers = new ArrayList<>();
        List<String> rides = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            TempRide ride = TempRide.CreateNewRide(null, new Date(), Arrays.asList(37.7955f, -122.3937f), null,
                    "Ferry Building", null, 1, corporate, null);
            RiderRide booked = call((ok, err) -> api().BuildCreateRideRequest(token, ride, ok, err));
            drivers.add(booked.getAcceptedDriver().getDriver().getDriver());
            rides.add(booked.getId());
        }
        for (String ride : rides) {
            SettingsJobsTest.<com.lantara.android.sdk.model.Ride>call((ok, err) -> api().BuildRiderCancelRideRequest(token, ride, ok, err));
        }
        return drivers;
    }

    /** A field of the Firebase Analytics stand-in, which keeps what it was given. */
    private static Object firebase(String field) {
        return ReflectionHelpers.getField(com.google.firebase.analytics.FirebaseAnalytics.getInstance(app()), field);
    }

    private static List<String> firebaseEvents() {
        List<String> names = new ArrayList<>();
        for (Object event : (List<?>) firebase("mEvents")) {
            names.add((String) ((android.util.Pair<?, ?>) event).first);
        }
        return names;
    }

    private static String read(File dir) {
        StringBuilder text = new StringBuilder();
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            try {
                text.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }
        return text.toString();
    }
}

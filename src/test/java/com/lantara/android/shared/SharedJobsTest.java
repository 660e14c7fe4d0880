/*
 * Drives the shared UI and utility layer under Robolectric against the API server started once per
 * class. Real sign-ups, cards and rides are made through RequestHelper, and the kept ApiServer
 * handle moves rides along and rates riders. Host is a bare screen that shows the shared dialogs
 * and records each callback into its results list, which tests compare whole. Dialogs are shown
 * through the fragment manager, so the main looper is idled before they are read. Requests go
 * through answer and call, which queue on VolleyHelper and wait; signOut after each test clears
 * the statics that SessionUtils and UserUtils keep.
 */
package com.lantara.android.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Card;
import com.lantara.android.sdk.model.Company;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.ServiceLevel;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.sdk.model.temp.TempRide;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.analytics.AnalyticsContract;
import com.lantara.android.shared.analytics.AnalyticsHelper;
import com.lantara.android.shared.dialog.PriceDialog;
import com.lantara.android.shared.dialog.ProfileDialog;
import com.lantara.android.shared.dialog.ResetPasswordDialog;
import com.lantara.android.shared.model.LocaleCountry;
import com.lantara.android.shared.unpaidRides.UnpaidRidesDialog;
import com.lantara.android.shared.util.CardUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.ImageUtils;
import com.lantara.android.shared.util.RideUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.android.shared.widget.LantaraHeaderFooterRecyclerViewAdapter;
import com.lantara.android.shared.widget.LantaraPhoneNumberView;
import com.lantara.android.template.SignupActivity;
import com.lantara.android.template.StandIn;
import com.lantara.standin.ApiServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** The shared layer's own jobs (issue 5), against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SharedJobsTest {

    /**
     * One hour in milliseconds (3,600,000), used to set expiries an hour before or after now.
     */
    private static final long HOUR = 60L * 60 * 1000;

    /**
     * Kept from the class setup so tests can advance rides and rate riders on the server directly.
     */
    private static ApiServer sServer;

    /** A plain screen that hosts the shared dialogs and takes their callbacks, as the app's screens do. */
    public static class Host extends AppCompatActivity
            implements ResetPasswordDialog.Callback, ProfileDialog.Callback, PriceDialog.Callback {
        /**
         * Each callback appends one string here in call order. Tests compare the whole list, so an
         * extra or a missing callback fails the test.
         */
        final List<String> results = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme must be in place before super.onCreate sets up the AppCompat window, and
            // the dialogs shown here take it on.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onResetPassword(String email) {
            // Recorded as "reset <email>".
            results.add("reset " + email);
        }

        @Override
        public void onEditProfile() {
            results.add("edit");
        }

        @Override
        public void onPriceSet(String itemName, int price, String tag) {
            // Recorded as "<itemName> <price> <tag>". For example, a 12.34 tip arrives as price
            // 1234 and reads "Tip 1234 tip".
            results.add(itemName + " " + price + " " + tag);
        }
    }

    @BeforeClass
    public static void standIn() {
        // The handle is kept in sServer for advance and rateRider.
        sServer = StandIn.start();
    }

    /** SessionUtils and UserUtils cache the signed-in user in statics that outlive the test's app. */
    @After
    public void signOut() {
        // Runs after every test, including a failed one, so the next test starts signed out with
        // empty caches.
        SessionUtils.invalidateAuthData(app());
        UserUtils.invalidateUser(app());
    }

    // ------------------------------------------------------------------ phone entry

    @Test
    public void phoneEntryPicksACountryAndChecksAndFormatsTheNumber() {
        // setupActivity takes the screen through create, start and resume, so its views exist and
        // can be clicked.
        SignupActivity signup = Robolectric.setupActivity(SignupActivity.class);
        LantaraPhoneNumberView phone = signup.findViewById(R.id.dr_signup_phone_number_view);
        // US is the country shown before any choice is made.
        assertEquals("US", phone.mCountryButton.getISO());

        // Touching the country button lists the countries; the user picks the United Kingdom.
        phone.mCountryButton.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The touch opened the country list. It is the latest dialog Robolectric has recorded.
        AlertDialog countries = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(countries.isShowing());
        ListAdapter list = countries.getListView().getAdapter();
        // A linear search by display name. It would run past the adapter's end and throw if the
        // name were missing.
        int uk = 0;
        while (!"United Kingdom".equals(((LocaleCountry) list.getItem(uk)).getName())) {
            uk++;
        }
        // performItemClick with a null view calls the list's item listener for that position, as a
        // tap would.
        countries.getListView().performItemClick(null, uk, uk);
        assertEquals("GB", phone.mCountryButton.getISO());
        assertEquals("+44", ((TextView) phone.mCountryButton.findViewById(R.id.dr_textview_country_button)).getText().toString());
        // The hint changes to the chosen country's example number.
        assertEquals("0121 234 5678", phone.mEditText.getHint().toString());

        ((EditText) signup.findViewById(R.id.et_signup_first_name)).setText("Phoebe");
        ((EditText) signup.findViewById(R.id.et_signup_last_name)).setText("Tester");
        ((EditText) signup.findViewById(R.id.et_signup_email)).setText("i5-phone-" + System.nanoTime() + "@example.com");
        ((EditText) signup.findViewById(R.id.et_signup_password)).setText("password1");
        ((CheckBox) signup.findViewById(R.id.dr_signup_checkbox_privacypolicy)).setChecked(true);

        // A US number is no British number: refused, nothing is sent.
        phone.mEditText.setText("4155550123");
        // Submitting with a US number while GB is chosen must be refused locally.
        signup.findViewById(R.id.b_signup_submit).performClick();
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        // The refusal text is the app's own string, which shows the number was checked before any
        // request.
        assertEquals(signup.getString(R.string.invalid_phone_number_text), message(refused));

        // A British number goes to the server with its country code.
        refused.dismiss();
        // A British number in national form, with its leading 0 and a space.
        phone.mEditText.setText("07400 123456");
        signup.findViewById(R.id.b_signup_submit).performClick();
        // The screen finishes once the signup has succeeded.
        StandIn.await(signup::isFinishing);
        // Stored with the country code and without the national 0: "07400 123456" becomes
        // "+447400123456".
        assertEquals("+447400123456", UserUtils.getUser(signup).getPhone());
    }

    @Test
    public void phoneEntryBuiltInCodeWorksAndFindsEachFlagInATurkishLocale() {
        Locale locale = Locale.getDefault();
        // The Turkish locale lower-cases "I" to the dotless "ı", so a code lower-cased with the
        // default locale would miss its resource.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            SignupActivity signup = Robolectric.setupActivity(SignupActivity.class);
            // A view built directly, outside the signup layout.
            LantaraPhoneNumberView phone = new LantaraPhoneNumberView(signup);
            phone.mEditText.setText("(415) 555-0123");
            // getPhone keeps only the digits: "(415) 555-0123" becomes "4155550123".
            assertEquals("4155550123", phone.getPhone());

            // India's "IN" lower-cases to "in", not the dotless "ın", for its row and its choice.
            phone.mCountryButton.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_DOWN, 0, 0, 0));
            AlertDialog countries = (AlertDialog) ShadowDialog.getLatestDialog();
            ListAdapter list = countries.getListView().getAdapter();
            int india = 0;
            while (!"IN".equals(((LocaleCountry) list.getItem(india)).getCode())) {
                india++;
            }
            // getView builds the row without showing it, so the flag lookup for this code can be
            // checked.
            View row = list.getView(india, null, countries.getListView());
            assertNotNull(((ImageView) row.findViewById(R.id.dr_listitem_country_imageview)).getDrawable());
            countries.getListView().performItemClick(null, india, india);
            assertEquals("IN", phone.mCountryButton.getISO());
            assertEquals("+91", text(phone.mCountryButton, R.id.dr_textview_country_button));
        } finally {
            // The default locale is JVM-wide and must be put back even when the test fails.
            Locale.setDefault(locale);
        }
    }

    // ------------------------------------------------------------------ dialogs

    @Test
    public void resetPasswordDialogHandsTheTypedEmailToItsCallback() {
        Host host = host();
        // newInstance fills in the email. show commits a fragment transaction, which shownDialog
        // lets run by idling the looper.
        ResetPasswordDialog.newInstance("ann@example.com").show(host.getSupportFragmentManager(), "resetPassword");
        AlertDialog dialog = shownDialog(host, "resetPassword");
        EditText email = dialog.findViewById(R.id.et_reset_email_value);
        assertEquals("ann@example.com", email.getText().toString());

        email.setText("anna@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets any work queued by the click finish before the results are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("reset anna@example.com"), host.results);
    }

    @Test
    public void profileDialogShowsTheRatingsDriversGaveTheUser() {
        // A rider whose drivers rated her two rides 9 and 6 of 10: 3.75 stars.
        Session rider = signUp("Rita", "+14155550131");
        // The rider needs a card first, since booking without one fails with CodeNoCard, as a
        // later test shows.
        addCard(rider);
        for (int rating : new int[] {9, 6}) {
            String rideId = bookRide(rider, "Standard");
            // Moves the ride four steps on the server before the driver rates the rider.
            advance(rideId, 4);
            // Ratings of 9 and 6 out of 10 average 7.5, which is 3.75 on the five-star bar.
            sServer.rateRider(rideId, rating, "Friendly");
        }

        Host host = signedIn(rider);
        DialogUtils.ShowProfileDialog(rider.getUser(), true, host.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        View profile = host.getSupportFragmentManager().findFragmentByTag("profileDialog").getView();
        RatingBar stars = profile.findViewById(R.id.rb_profile);
        // The rating comes from a request made after the dialog opens, so the test waits until it
        // is non-zero.
        StandIn.await(() -> stars.getRating() > 0);
        // A delta of 0 demands exactly 3.75.
        assertEquals(3.75f, stars.getRating(), 0f);
        assertEquals(View.VISIBLE, stars.getVisibility());

        // Another user sees her first name only, and the ratings riders gave her: none.
        host = signedIn(signUp("Victor", "+14155550132"));
        DialogUtils.ShowProfileDialog(rider.getUser(), true, host.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        profile = host.getSupportFragmentManager().findFragmentByTag("profileDialog").getView();
        assertEquals("Rita", text(profile, R.id.tv_profile_name_value));
        // The email and edit button are hidden when the profile is not the current user's.
        assertEquals(View.GONE, profile.findViewById(R.id.tv_profile_email).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.b_profile_edit).getVisibility());
        assertEquals(0f, ((RatingBar) profile.findViewById(R.id.rb_profile)).getRating(), 0f);
    }

    @Test
    public void profileDialogOnTheUsersOwnProfileShowsAllDetailsAndOffersEditing() {
        Session me = signUp("Omar", "+14155550133");
        Host host = signedIn(me);
        DialogUtils.ShowProfileDialog(me.getUser(), false, host.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        View profile = host.getSupportFragmentManager().findFragmentByTag("profileDialog").getView();

        assertEquals("Omar Tester", text(profile, R.id.tv_profile_name_value));
        assertEquals(me.getUser().getEmail(), text(profile, R.id.tv_profile_email));
        // The stored "+14155550133" is shown formatted as "+1 415-555-0133".
        assertEquals("+1 415-555-0133", text(profile, R.id.tv_profile_phone));
        assertEquals(View.GONE, profile.findViewById(R.id.rb_profile).getVisibility());
        profile.findViewById(R.id.b_profile_edit).performClick();
        // The edit button reaches Host.onEditProfile.
        assertEquals(Arrays.asList("edit"), host.results);

        // Signed out, nobody is the current user: the profile shows as another user's.
        signOut();
        host = host();
        DialogUtils.ShowProfileDialog(me.getUser(), false, host.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        profile = host.getSupportFragmentManager().findFragmentByTag("profileDialog").getView();
        // With no current user, only the first name shows, as it does for another user's profile.
        assertEquals("Omar", text(profile, R.id.tv_profile_name_value));
    }

    @Test
    public void priceAndNumberPickerDialogsReturnTheirValuesThroughDialogUtils() {
        Host host = host();
        // 500 is in minor units, so the hint shows "$5.00".
        DialogUtils.ShowPriceDialog("Custom tip", "Tip", 500, "USD", false, "tip", host.getSupportFragmentManager());
        AlertDialog price = shownDialog(host, "priceDialog");
        EditText amount = price.findViewById(R.id.price);
        assertEquals("$5.00", amount.getHint().toString());
        // Digits come in from the right, as on a till.
        for (String digit : new String[] {"1", "2", "3", "4"}) {
            // append feeds one digit at a time, as typing would.
            amount.append(digit);
        }
        // Each digit shifts the amount one place left: 1 gives $0.01, 12 gives $0.12, 123 gives
        // $1.23 and 1234 gives $12.34.
        assertEquals("$12.34", amount.getText().toString());
        price.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<Integer> picked = new ArrayList<>();
        // A range of 1 to 4 gives four entries.
        DialogUtils.showNumberPickerDialog(host, "Passengers", 1, 4, picked::add);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(4, picker.getListView().getAdapter().getCount());
        // Position 2 in the range 1..4 is the value 3.
        picker.getListView().performItemClick(null, 2, 2);

        // The price result came from the dialog confirmed above; the picker reported separately
        // through picked.
        assertEquals(Arrays.asList("Tip 1234 tip"), host.results);
        assertEquals(Arrays.asList(3), picked);
    }

    @Test
    public void priceDialogKeepsAnUntouchedPriceCapsLongOnesAndOpensOncePerTag() {
        Host host = host();
        DialogUtils.ShowPriceDialog("Custom tip", "Tip", 500, "USD", false, "tip", host.getSupportFragmentManager());
        // Idling lets the first dialog's fragment be added, so the second call finds its tag.
        shadowOf(Looper.getMainLooper()).idle();
        // A second tap while it is up opens no second one.
        DialogUtils.ShowPriceDialog("Custom tip", "Tip", 700, "USD", false, "tip", host.getSupportFragmentManager());
        AlertDialog price = shownDialog(host, "priceDialog");
        // Only one fragment exists, so the second call with the same tag was dropped and its 700
        // never shown.
        assertEquals(1, host.getSupportFragmentManager().getFragments().size());
        // Confirming without typing returns the starting price, which gives "Tip 500 tip".
        price.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DialogUtils.ShowPriceDialog("Custom tip", "Tip", 500, "USD", true, "tip", host.getSupportFragmentManager());
        price = shownDialog(host, "priceDialog");
        ((EditText) price.findViewById(R.id.name)).setText("Extra");
        EditText amount = price.findViewById(R.id.price);
        amount.setText("1234567");
        // "1234567" would be $12,345.67, but it is capped at $999.99, which is 99999 cents.
        assertEquals("$999.99", amount.getText().toString());
        // A pasted number past an int's range is capped the same way.
        amount.setText("123456789012");
        // 123456789012 exceeds an int's 2,147,483,647, yet it ends at the same cap rather than
        // overflowing.
        assertEquals("$999.99", amount.getText().toString());
        price.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The second result carries the typed name "Extra" and the capped 99999.
        assertEquals(Arrays.asList("Tip 500 tip", "Extra 99999 tip"), host.results);
    }

    @Test
    public void unpaidRidesDialogListsTheAmountsOwedPerCurrency() {
        // Three finished rides, two in dollars and one in euros, that the rider's card could not pay.
        Session rider = signUp("Uma", "+14155550134");
        // The card is kept so it can be deleted after the rides are under way.
        Card card = addCard(rider);
        List<String> rides = Arrays.asList(bookRide(rider, "Intercity"), bookRide(rider, "Standard"), bookRide(rider, "XL"));
        for (String ride : rides) {
            // Four steps per ride while the card still exists.
            advance(ride, 4);
        }
        // Removes the card, so the rides have nothing left to charge.
        call((ok, error) -> api().BuildDeleteCardRequest(rider.getToken(), card.getId(), ok, error));
        for (String ride : rides) {
            // One more step per ride with no card. The server then records each ride as a failed
            // payment, and all three come back below.
            advance(ride, 1);
        }
        List<Ride> failed = call((ok, error) -> api().BuildGetFailedRidesRequest(rider.getToken(), ok, error));
        assertEquals(3, failed.size());
        // Sums the failed transactions' amounts per currency code, giving the totals the dialog
        // must show.
        Map<String, Integer> owed = new HashMap<>();
        for (Ride ride : failed) {
            // merge starts a currency's total with the first amount and adds each later one.
            owed.merge(ride.getPricing().getCurrency(), ride.getTransaction().getAmount(), Integer::sum);
        }

        // As the payment screens do: the failed rides, grouped by currency, in the dialog.
        Host host = host();
        UnpaidRidesDialog.newInstance(CardUtils.getUnpaidRides(failed)).show(host.getSupportFragmentManager(), "unpaidRides");
        AlertDialog dialog = shownDialog(host, "unpaidRides");
        ListAdapter rows = dialog.getListView().getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, dialog.getListView());
            shown.add(text(row, R.id.dr_unpaid_ride_count) + " " + text(row, R.id.dr_unpaid_ride_amount));
        }
        // Row order is not part of the check, so the rows are sorted; "1 ride" sorts before "2
        // rides".
        shown.sort(null);
        // Locale.US formatting with grouping and two decimals on cents divided by 100. For
        // example, 2550 cents gives "€25.50".
        assertEquals(Arrays.asList(
                String.format(Locale.US, "1 ride €%,.2f", owed.get("EUR") / 100.0),
                String.format(Locale.US, "2 rides $%,.2f", owed.get("USD") / 100.0)), shown);
    }

    // ------------------------------------------------------------------ errors and the session

    @Test
    public void errorHelperShowsTheApiMessageAndA401ClearsTheSession() {
        Session session = signUp("Erin", "+14155550135");
        Host host = signedIn(session);

        // A wrong current password makes answer return the VolleyError, not a response.
        VolleyError wrongPassword = (VolleyError) answer((ok, error) ->
                api().BuildChangePasswordRequest(session.getToken(), "not-my-password", "password2", ok, error));
        // handleError reads the API's message out of the error body and shows it in a dialog.
        ErrorHelper.handleError(host, wrongPassword);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The current password is incorrect", message(dialog));
        // An ordinary API error leaves the stored session alone.
        assertTrue(SessionUtils.hasActiveAccount(host));

        // The session is ended on the server (renewed on another device): its 401 signs the user out.
        call((ok, error) -> api().BuildCreateSessionRequest(session.getRefreshToken(), ok, error));
        // The refresh rotated the tokens, so the stored access token is stale and the server
        // answers 401.
        VolleyError ended = (VolleyError) answer((ok, error) ->
                api().BuildGetUserPrivateProfileRequest(SessionUtils.getAccessToken(app()), ok, error));
        // Given a 401, handleError clears the stored session and tokens.
        ErrorHelper.handleError(host, ended);
        assertFalse(SessionUtils.hasActiveAccount(app()));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // The tokens were kept under these keys in the default preferences, as the next test also
        // checks.
        assertFalse(prefs.contains("access_token"));
        assertFalse(prefs.contains("refresh_token"));
    }

    @Test
    public void errorHelperLeavesCardErrorsToTheScreenAndReportsAMissingConnection() {
        Session session = signUp("Noel", "+14155550136");
        Host host = signedIn(session);
        // Booking with no card fails with the status CardUtils.CODE_NO_CARD.
        VolleyError noCard = (VolleyError) answer((ok, error) ->
                api().BuildCreateRideRequest(session.getToken(), ride(session, "Standard"), ok, error));

        // The screen handles the card error itself: no dialog.
        List<String> handled = new ArrayList<>();
        // The handler gets the tag passed to handleError and the parsed error. Returning true
        // tells handleError that the screen dealt with it.
        ErrorHelper.handleError(host, noCard, (context, tag, error) -> {
            handled.add(tag + " " + error.getStatus());
            return true;
        }, "book");
        assertEquals(Arrays.asList("book " + CardUtils.CODE_NO_CARD), handled);
        // No dialog has been shown in this test so far, which proves the handled error opened
        // none.
        assertNull(ShadowDialog.getLatestDialog());

        // Left unhandled, the server's message is shown.
        ErrorHelper.handleError(host, noCard, (context, tag, error) -> false, "book");
        assertEquals("Please add a payment method", message((AlertDialog) ShadowDialog.getLatestDialog()));

        // NoConnectionError carries no response: a toast is shown instead of a dialog, and the
        // session is kept.
        ErrorHelper.handleError(host, new NoConnectionError());
        assertEquals(host.getString(R.string.no_network_connection), ShadowToast.getTextOfLatestToast());
        assertTrue(SessionUtils.hasActiveAccount(host));
    }

    @Test
    public void sessionTokensAreStoredAndAnExpiredAccessTokenIsRefreshedBeforeTheCall() {
        Session session = signUp("Sara", "+14155550137");
        Host host = signedIn(session);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host);
        // setAuthData stored both tokens under these preference keys.
        assertEquals(session.getToken(), prefs.getString("access_token", null));
        assertEquals(session.getRefreshToken(), prefs.getString("refresh_token", null));

        // The stored access token ran out an hour ago; its refresh token is still good.
        SessionUtils.setAuthData(host, withExpiry(session, now() - HOUR, session.getRefreshTokenExpires().getTime()));
        // Holds either the User or the VolleyError, since both listeners set it.
        AtomicReference<Object> profile = new AtomicReference<>();
        // validateSession renews the expired token first and then runs the callback. The token is
        // read inside the lambda, so the request carries the renewed one.
        SessionUtils.validateSession(host, () -> VolleyHelper.getInstance(host).addToRequestQueue(
                api().BuildGetUserPrivateProfileRequest(SessionUtils.getAccessToken(host), profile::set, profile::set)));
        StandIn.await(() -> profile.get() != null);

        // The cast fails if the profile request came back as an error.
        assertEquals(session.getUser().getId(), ((User) profile.get()).getId());
        assertNotEquals(session.getToken(), SessionUtils.getAccessToken(host));
        assertEquals(SessionUtils.getAccessToken(host), prefs.getString("access_token", null));
        // The renewal also rotated the refresh token, and the new one was stored.
        assertNotEquals(session.getRefreshToken(), prefs.getString("refresh_token", null));
    }

    @Test
    public void aSessionThatCanNotBeRenewedIsClearedAndTheCallNeverGoesOut() {
        Session session = signUp("Rob", "+14155550138");
        // Renewed elsewhere, so the refresh token stored here is spent.
        Session renewed = call((ok, error) -> api().BuildCreateSessionRequest(session.getRefreshToken(), ok, error));
        // The access token has expired but the refresh token has not, so validateSession will try
        // the spent refresh token.
        Host host = signedIn(withExpiry(session, now() - HOUR, now() + HOUR));
        AtomicBoolean called = new AtomicBoolean();
        // The renewal fails on the server, so the session is cleared and the callback is not run.
        SessionUtils.validateSession(host, () -> called.set(true));
        // The renewal answer arrives asynchronously, so the test waits for the clearing.
        StandIn.await(() -> !SessionUtils.hasActiveAccount(app()));
        assertNull(SessionUtils.getRefreshToken(app()));

        // Both tokens run out: cleared at once.
        SessionUtils.setAuthData(app(), withExpiry(renewed, now() - HOUR, now() - 1));
        // Both expiries have passed, so no request is made and the session is cleared before
        // validateSession returns. That is why the next line asserts without waiting.
        SessionUtils.validateSession(app(), () -> called.set(true));
        assertFalse(SessionUtils.hasActiveAccount(app()));
        // Covers both cases: the callback ran in neither.
        assertFalse(called.get());
    }

    // ------------------------------------------------------------------ analytics

    /** A second analytics service next to the app's own, keeping what it is given. */
    private static class Recorder implements AnalyticsContract {
        /**
         * Holds every call in the order it arrived.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void initialize(Context context) {
        }

        @Override
        public void setUser(Context context, User user) {
            calls.add("user " + user.getId());
        }

        @Override
        public void setGroup(Context context, Company company) {
            calls.add("group " + company.getId());
        }

        @Override
        public void track(Context context, String event) {
            calls.add(event);
        }

        @Override
        public void track(Context context, String event, Map<String, ?> eventProperties) {
            // The event name followed by the map's toString, matching how the test builds its
            // expected string.
            calls.add(event + " " + eventProperties);
        }
    }

    @Test
    public void analyticsSendsTheUserAndEventsToEveryServiceAdded() throws Exception {
        User user = signUp("Ada", "+14155550139").getUser();
        // A Kotlin companion singleton, so services added here stay for the rest of the run.
        AnalyticsHelper analytics = AnalyticsHelper.Companion.getInstance();
        Recorder recorder = new Recorder();
        // Added next to the services already registered; the app's own service keeps receiving
        // calls.
        analytics.addAnalyticsService(recorder);

        analytics.setUser(app(), user);
        // Copied into a mutable map, since the test adds a property of its own.
        Map<String, Object> properties = new HashMap<>(analytics.getDefaultProperties(app(), "ride-7"));
        properties.put("passengers", 2);
        analytics.track(app(), "Book Ride Button Clicked", properties);

        String rideKey = app().getString(R.string.analytics_key_rideID);
        // The recorder received exactly the user and then the one event, in that order.
        assertEquals(Arrays.asList("user " + user.getId(),
                "Book Ride Button Clicked " + properties), recorder.calls);
        // The app's Firebase service (added by TemplateApp) got the same, in Firebase's terms.
        Object firebase = com.google.firebase.analytics.FirebaseAnalytics.getInstance(app());
        // field reads private fields of the analytics instance by reflection, since its recorded
        // user and events are not exposed.
        assertEquals(user.getId(), field(firebase, "mUserId"));
        assertEquals("Ada", ((Map<?, ?>) field(firebase, "mUserProperties"))
                .get(app().getString(R.string.analytics_key_first_name)));
        List<?> events = (List<?>) field(firebase, "mEvents");
        android.util.Pair<?, ?> last = (android.util.Pair<?, ?>) events.get(events.size() - 1);
        // The event name arrives in the service's form: "Book Ride Button Clicked" becomes
        // "book_ride_button_clicked".
        assertEquals("book_ride_button_clicked", last.first);
        assertEquals("ride-7", ((Bundle) last.second).getString(rideKey));
        // The properties became Bundle entries, and the int stayed an int.
        assertEquals(2, ((Bundle) last.second).getInt("passengers"));
    }

    // ------------------------------------------------------------------ helpers

    /** Builds one sdk request from the listeners it is given. */
    private interface Build {
        /**
         * Raw listener types let one lambda pass answer::set for any response type.
         */
        Request<?> with(Response.Listener ok, Response.ErrorListener error);
    }

    @Test
    public void aStoredRideKeepsItsTimesAcrossATimeZoneChange() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // The ride is stored with a fixed instant while New York is the default zone.
            RiderRide ride = new RiderRide();
            ride.setScheduledTime(new Date(1700000000000L));
            RideUtils.setRide(app(), ride);
            // The app restarts in another zone: the cache is gone, the ride is read back from preferences.
            Field cache = RideUtils.class.getDeclaredField("mInstance");
            // Clearing the static cache makes getRide read the ride back from preferences.
            cache.setAccessible(true);
            cache.set(null, null);
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
            // The same instant comes back in London, so the stored form does not depend on the
            // default zone.
            assertEquals(new Date(1700000000000L), RideUtils.getRide(app()).getScheduledTime());
        } finally {
            TimeZone.setDefault(zone);
            // Clears the stored ride so it does not reach other tests.
            RideUtils.setRide(app(), null);
        }
    }

    @Test
    public void aPickedFileThatIsNoImageIsLeftAsItIs() throws Exception {
        File file = new File(app().getCacheDir(), "not-a-photo.jpg");
        Files.write(file.toPath(), "plain text".getBytes(StandardCharsets.UTF_8));
        // As on a device, a file that is no image decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Given a file that does not decode, compressImageFile returns the same file and leaves
        // its bytes unchanged.
        assertEquals(file, ImageUtils.compressImageFile(file));
        assertEquals("plain text", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aHeaderMovesToTheHolderItIsBoundTo() {
        // A minimal adapter: only the header path is used, so the item holder and binding do
        // nothing.
        LantaraHeaderFooterRecyclerViewAdapter adapter = new LantaraHeaderFooterRecyclerViewAdapter(new ArrayList<>(), 0) {
            @Override
            protected RecyclerView.ViewHolder getItemViewHolder(View view) {
                return null;
            }

            @Override
            public void prepareItem(RecyclerView.ViewHolder holder, int itemPosition) {
            }
        };
        View header = new TextView(app());
        adapter.addHeader(header);
        RecyclerView list = new RecyclerView(app());
        // Two holders are made for the header's view type at position 0.
        RecyclerView.ViewHolder first = adapter.onCreateViewHolder(list, adapter.getItemViewType(0));
        RecyclerView.ViewHolder second = adapter.onCreateViewHolder(list, adapter.getItemViewType(0));
        adapter.onBindViewHolder(first, 0);
        adapter.onBindViewHolder(second, 0);
        // A view has a single parent, so binding the second holder moved the header out of the
        // first.
        assertEquals(second.itemView, header.getParent());
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static RequestHelper api() {
        return RequestHelper.getInstance(app());
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    /** Sends the request and returns the stand-in's answer: the parsed response or the VolleyError. */
    private static Object answer(Build build) {
        AtomicReference<Object> answer = new AtomicReference<>();
        // Both listeners write to the same reference, so the first answer of either kind ends the
        // wait.
        VolleyHelper.getInstance(app()).addToRequestQueue(build.with(answer::set, answer::set));
        StandIn.await(() -> answer.get() != null);
        return answer.get();
    }

    @SuppressWarnings("unchecked")
    private static <T> T call(Build build) {
        Object answer = answer(build);
        if (answer instanceof VolleyError) {
            VolleyError error = (VolleyError) answer;
            // A failure becomes an AssertionError carrying the server's body text, or the error
            // itself when there is no response.
            throw new AssertionError(error.networkResponse == null ? error.toString() : new String(error.networkResponse.data));
        }
        // An unchecked cast: a wrong expected type shows up as a ClassCastException at the caller.
        return (T) answer;
    }

    private static Session signUp(String firstName, String phone) {
        // Locale.US keeps the lower-casing the same under a Turkish default locale.
        String email = "i5-" + firstName.toLowerCase(Locale.US) + "-" + System.nanoTime() + "@example.com";
        return call((ok, error) -> api().BuildEmailSignupRequest(email, "password1", firstName, "Tester", phone, null, ok, error));
    }

    private static Card addCard(Session rider) {
        return call((ok, error) -> api().BuildCreateCardRequest(rider.getToken(), "tok_4242_12_2030_Visa", null, ok, error));
    }

    /** A ride from Market Street to Oakland on the named service level, now. */
    private static TempRide ride(Session rider, String levelName) {
        List<ServiceLevel> levels = call((ok, error) -> api().BuildGetServiceLevelsRequest(rider.getToken(),
                new double[] {37.7793, -122.4193}, false, ok, error));
        // The levels are looked up at the pickup point and matched by name. get() throws if no
        // level has that name.
        ServiceLevel level = levels.stream().filter(l -> levelName.equals(l.getName())).findFirst().get();
        return TempRide.CreateNewRide(null, new Date(), Arrays.asList(37.7793f, -122.4193f),
                Arrays.asList(37.8044f, -122.2712f), "Market St", "Oakland", 1, level, null);
    }

    private static String bookRide(Session rider, String levelName) {
        TempRide ride = ride(rider, levelName);
        Ride booked = call((ok, error) -> api().BuildCreateRideRequest(rider.getToken(), ride, ok, error));
        return booked.getId();
    }

    private static void advance(String rideId, int steps) {
        for (int i = 0; i < steps; i++) {
            sServer.advanceRide(rideId);
        }
    }

    /** The same session with other expiry times, as it would have been stored earlier. */
    private static Session withExpiry(Session session, long accessExpires, long refreshExpires) {
        Gson gson = new Gson();
        // The session goes through a Gson tree so only the two expiry fields change and everything
        // else round-trips.
        JsonObject json = gson.toJsonTree(session).getAsJsonObject();
        json.add("expires", gson.toJsonTree(new Date(accessExpires)));
        json.add("refreshTokenExpires", gson.toJsonTree(new Date(refreshExpires)));
        return gson.fromJson(json, Session.class);
    }

    private static Host host() {
        // setup takes the screen through resume, so fragments can be shown on it.
        return Robolectric.buildActivity(Host.class).setup().get();
    }

    /** A host screen with the session stored as LoginActivity stores it. */
    private static Host signedIn(Session session) {
        // The session goes to preferences and the user to UserUtils, as both are read back by the
        // code under test.
        SessionUtils.setAuthData(app(), session);
        UserUtils.setUser(app(), session.getUser());
        return host();
    }

    private static AlertDialog shownDialog(Host host, String tag) {
        // Idling runs the pending fragment transaction, so the fragment and its dialog exist
        // before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static String message(AlertDialog dialog) {
        // android.R.id.message is the TextView that holds an AlertDialog's message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static Object field(Object object, String name) throws Exception {
        // getDeclaredField searches only the object's own class, not its superclasses.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}

/*
 * Drives the app's account screens under Robolectric, starting each job from the screen where a
 * user would begin it: sign-up, log-in, password reset and change, profile edit and photo, the
 * profile dialog and log-out, plus refused input and leaving mid-request. StandIn is started once
 * for the class, and every test begins signed out. Tests click real views and then block in
 * StandIn.await until a condition holds, such as the activity finishing or a toast appearing. They
 * then check the stored session and user, toasts and dialogs. Most tests first create their
 * account directly through signUp(), which sends the request through call() and uses an address
 * unique to the run.
 */
package com.lantara.android.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.model.LocaleCountry;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.android.shared.widget.LantaraPhoneNumberView;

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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The account jobs J1-J7 (shared/survey/JOBS.md §A), from where the user starts each. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Every account made by signUp() gets this password; only j4 changes it, to "changed-456", and
     * only for its own account.
     */
    private static final String PASSWORD = "secret-123";

    private Application app;

    @BeforeClass
    public static void standIn() {
        StandIn.start();
    }

    @Before
    public void signedOut() {
        // Set before the caches are cleared, because every helper that touches preferences, the
        // request queue or the caches reads this field.
        app = RuntimeEnvironment.getApplication();
        // The session and user also live in static caches that outlast a test's preferences.
        SessionUtils.invalidateAuthData(app);
        UserUtils.invalidateUser(app);
    }

    /**
     * Reaches sign-up the way a user would: the splash button's started intent is captured and
     * replayed into SignupActivity, so whatever the splash puts in that intent reaches the screen.
     */
    @Test
    public void j1SignUpFromSplash() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        splash.findViewById(R.id.b_splash_signup).performClick();
        Intent toSignup = shadowOf(splash).getNextStartedActivity();
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, toSignup).setup().get();

        String email = email("j1");
        fillSignup(signup, email);
        pickCountry(signup.findViewById(R.id.dr_signup_phone_number_view), "United Kingdom");
        type(signup, R.id.dr_phone_number_view_edittext, "07400 123456");
        signup.findViewById(R.id.b_signup_submit).performClick();
        // The submit is asynchronous, so the test waits for the screen to finish before checking
        // its result code and what it stored.
        StandIn.await(signup::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(app).getString("access_token", null));
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(app).getString("refresh_token", null));
        User user = UserUtils.getUser(app);
        assertEquals(email, user.getEmail());
        // The UK number "07400 123456" is stored in international form: the leading 0 is dropped
        // and +44 is prefixed, giving "+447400123456", with "GB" as its country code.
        assertEquals("+447400123456", user.getPhone());
        assertEquals("GB", user.getPhoneCountryCode());

        // Feeding RESULT_OK back to the splash must make it finish, so the user lands past the
        // entry screens.
        shadowOf(splash).receiveResult(toSignup, Activity.RESULT_OK, null);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void j2LogInFromSplash() {
        String email = email("j2");
        signUp(email);
        // Drops only the session, so the account exists but only a successful log-in can restore
        // the token.
        SessionUtils.invalidateAuthData(app);

        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        splash.findViewById(R.id.b_splash_login).performClick();
        Intent toLogin = shadowOf(splash).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        logIn(login, email, PASSWORD);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(SessionUtils.hasActiveAccount(app));
        assertEquals(email, UserUtils.getUser(app).getEmail());
        shadowOf(splash).receiveResult(toLogin, Activity.RESULT_OK, null);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void j3ResetForgottenPasswordFromLogin() {
        // The plus sign in the local part tests whether the address survives as a query parameter
        // in the mailed link.
        String email = email("j3.okoro+rides");
        signUp(email);
        SessionUtils.invalidateAuthData(app);

        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.et_login_email, email);
        login.findViewById(R.id.tv_login_forgot_password).performClick();
        // Lets the main looper run so the reset dialog is actually shown before it is fetched as
        // the latest dialog.
        idle();
        AlertDialog reset = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog is pre-filled from the email typed on the login screen.
        assertEquals(email, ((EditText) reset.findViewById(R.id.et_reset_email_value)).getText().toString());
        reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.await(() -> login.getString(R.string.password_reset_email_message).equals(ShadowToast.getTextOfLatestToast()));

        // The address is unique to this run, so exactly one mail proves a single reset was sent.
        List<String> mails = StandIn.start().mailsTo(email);
        assertEquals(1, mails.size());
        // The expected link is url_redirect formatted with the package name twice, followed by
        // "/login", and the mail must begin with it followed by "?email=".
        String redirect = login.getString(R.string.url_redirect, app.getPackageName(), app.getPackageName()) + "/login";
        assertTrue(mails.get(0), mails.get(0).startsWith(redirect + "?email="));

        // The mailed link opens the login screen with the address, plus sign and all.
        LoginActivity opened = Robolectric.buildActivity(LoginActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(mails.get(0)))).setup().get();
        assertEquals(email, text(opened.getWindow().getDecorView(), R.id.et_login_email));
    }

    @Test
    public void j4ChangePasswordFromSettings() {
        String email = email("j4");
        signUp(email);

        SettingsActivityNew settings = Robolectric.setupActivity(SettingsActivityNew.class);
        // The change-password entry is found by its preference key inside the settings fragment,
        // then tapped through its list row.
        clickPreference((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.dr_fragment_settings),
                settings.getString(R.string.dr_pref_change_password_key));
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        type(change, R.id.et_change_password_current, PASSWORD);
        type(change, R.id.et_change_password_new, "changed-456");
        type(change, R.id.et_change_password_confirm, "changed-456");
        change.findViewById(R.id.b_change_password_save).performClick();
        StandIn.await(change::isFinishing);
        assertEquals(change.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());

        // Signed out, the new password logs in.
        SessionUtils.invalidateAuthData(app);
        logIn(Robolectric.setupActivity(LoginActivity.class), email, "changed-456");
        assertTrue(SessionUtils.hasActiveAccount(app));
    }

    @Test
    public void j5EditProfileAndPhoto() throws Exception {
        signUp(email("j5"));
        EditProfileActivity edit = Robolectric.setupActivity(EditProfileActivity.class);

        // Refused for the emptied phone, the save leaves the stored user as it was.
        type(edit, R.id.et_edit_profile_first_name_value, "Augusta");
        // The signed-up phone is kept so it can be typed back once the refused save has been
        // checked.
        String phone = text(edit.getWindow().getDecorView(), R.id.dr_phone_number_view_edittext);
        type(edit, R.id.dr_phone_number_view_edittext, "");
        edit.findViewById(R.id.b_edit_profile_save).performClick();
        assertEquals(edit.getString(R.string.invalid_phone_number), ShadowToast.getTextOfLatestToast());
        // "Ada" is the first name signUp() stored; the typed first name did not reach the stored
        // user.
        assertEquals("Ada", UserUtils.getUser(app).getFirstName());
        type(edit, R.id.dr_phone_number_view_edittext, phone);

        // A photo picked in the gallery comes back as a content URI and is uploaded at once.
        edit.findViewById(R.id.fl_edit_profile_photo_container).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent pick = shadowOf(edit).getNextStartedActivity();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Makes the content resolver serve the generated JPEG bytes for the picked URI, as a
        // gallery provider would.
        shadowOf(edit.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg()));
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        StandIn.await(() -> UserUtils.getUser(app).getPhoto() != null);
        assertEquals(edit.getString(R.string.photo_added), ShadowToast.getTextOfLatestToast());
        // Fetches the uploaded photo from the URL the user now holds; 0xFF 0xD8 is the JPEG
        // start-of-image marker, so the server returns real JPEG data.
        try (InputStream served = new URL(UserUtils.getUser(app).getPhoto()).openStream()) {
            byte[] photo = served.readAllBytes();
            assertEquals(0xFF, photo[0] & 0xFF);
            assertEquals(0xD8, photo[1] & 0xFF);
        }

        // Types the new first name again before the second save.
        type(edit, R.id.et_edit_profile_first_name_value, "Augusta");
        edit.findViewById(R.id.b_edit_profile_save).performClick();
        StandIn.await(edit::isFinishing);
        assertEquals(edit.getString(R.string.profile_saved), ShadowToast.getTextOfLatestToast());
        assertEquals("Augusta", UserUtils.getUser(app).getFirstName());
        assertNotNull(UserUtils.getUser(app).getPhoto());
    }

    @Test
    public void profileWithoutALastNameTakesTheOneTyped() {
        signUp(email("nolast"));
        User stored = UserUtils.getUser(app);
        // Stores the user without a last name, so the edit screen starts with an empty last-name
        // field.
        stored.setLastName(null);
        UserUtils.setUser(app, stored);

        EditProfileActivity edit = Robolectric.setupActivity(EditProfileActivity.class);
        type(edit, R.id.et_edit_profile_last_name_value, "Byron");
        edit.findViewById(R.id.b_edit_profile_save).performClick();
        StandIn.await(edit::isFinishing);
        assertEquals("Byron", UserUtils.getUser(app).getLastName());
    }

    @Test
    public void j6ProfileDialogFromMain() {
        Session session = signUp(email("j6"));
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Opens the profile through the toolbar menu; idle() then lets the dialog fragment attach
        // so its view exists.
        menu(main).performIdentifierAction(R.id.action_main_profile, 0);
        idle();
        View profile = main.getSupportFragmentManager().findFragmentByTag("profileDialog").getView();
        // The name shown is the first and last names from signUp() joined by a space.
        assertEquals("Ada Lovelace", text(profile, R.id.tv_profile_name_value));
        assertEquals(session.getUser().getEmail(), text(profile, R.id.tv_profile_email));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.rb_profile).getVisibility());

        profile.findViewById(R.id.b_profile_edit).performClick();
        assertEquals(EditProfileActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void j7LogOutFromMain() {
        Session session = signUp(email("j7"));
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Menu menu = menu(main);
        // Signed in, the menu offers log-out.
        assertTrue(menu.findItem(R.id.action_main_logout).isVisible());

        menu.performIdentifierAction(R.id.action_main_logout, 0);
        // Log-out is asynchronous, so the test waits until no active account remains before
        // checking preferences and the user cache.
        StandIn.await(() -> !SessionUtils.hasActiveAccount(app));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("access_token"));
        assertNull(UserUtils.getUser(app));
        // Lets the queued menu refresh run so item visibility reflects the signed-out state.
        idle();
        assertFalse(menu.findItem(R.id.action_main_profile).isVisible());
        assertFalse(menu.findItem(R.id.action_main_logout).isVisible());
        assertTrue(menu.findItem(R.id.action_main_sign_in).isVisible());

        // The stand-in dropped the session: its token is refused.
        AtomicReference<VolleyError> refused = new AtomicReference<>();
        // Sends the old session's token directly rather than through a screen, to check that the
        // server side no longer accepts it.
        VolleyHelper.getInstance(app).addToRequestQueue(RequestHelper.getInstance(app)
                .BuildGetUserPrivateProfileRequest(session.getToken(), user -> { }, refused::set));
        StandIn.await(() -> refused.get() != null);
        // A refused token comes back as HTTP 401 on the error's network response.
        assertEquals(401, refused.get().networkResponse.statusCode);
    }

    @Test
    public void badEmailsAreRefusedWithTheirDialog() {
        SignupActivity signup = Robolectric.setupActivity(SignupActivity.class);
        // "ada@" has no domain, so submitting it must raise the invalid-email dialog instead of a
        // request.
        fillSignup(signup, "ada@");
        type(signup, R.id.dr_phone_number_view_edittext, "212 456 7890");
        signup.findViewById(R.id.b_signup_submit).performClick();
        assertEquals(signup.getString(R.string.invalid_email), dialogTitle());

        // The forgot-password dialog checks the email it hands back too.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // "ada.example.com" has no "@", so the reset dialog's positive button must refuse it.
        type(login, R.id.et_login_email, "ada.example.com");
        login.findViewById(R.id.tv_login_forgot_password).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(login.getString(R.string.invalid_email), dialogTitle());
        // Neither refusal signed anyone in.
        assertFalse(SessionUtils.hasActiveAccount(app));
    }

    @Test
    public void wrongPasswordShowsTheApiError() {
        String email = email("wrong");
        signUp(email);
        SessionUtils.invalidateAuthData(app);

        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.et_login_email, email);
        type(login, R.id.et_login_password, "not-" + PASSWORD);
        login.findViewById(R.id.b_login_submit).performClick();
        // The error text can be in any view of the dialog, so the test waits until the text of all
        // its TextViews contains the API message.
        StandIn.await(() -> shownText(ShadowDialog.getLatestDialog()).contains("The email or password is incorrect"));
        // A failed log-in leaves the login screen open.
        assertFalse(login.isFinishing());
        assertFalse(SessionUtils.hasActiveAccount(app));
    }

    @Test
    public void loginLinksAndSignedInUsersReachTheirScreens() {
        // The reset mail's link opens the login screen with the email filled in; other links of
        // the same site are not the app's.
        String pkg = app.getPackageName();
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse(app.getString(R.string.url_redirect, pkg, pkg) + "/login?email=ada%40example.com"));
        // Resolution goes through the manifest's intent filters, so this checks that the reset
        // link's path is routed to LoginActivity.
        assertEquals(LoginActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        ResolveInfo terms = app.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.url_terms))), 0);
        // The terms URL may resolve to nothing, or to another activity, but never to the login
        // screen.
        assertTrue(terms == null || !LoginActivity.class.getName().equals(terms.activityInfo.name));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, link).setup().get();
        // The encoded %40 in the link's query is decoded into "@" in the email field.
        assertEquals("ada@example.com", text(login.getWindow().getDecorView(), R.id.et_login_email));

        // Signed in, splash, login and signup go straight to the main screen.
        signUp(email("entry"));
        // Only create() is run, because a signed-in user must be redirected while the screen is
        // being created: it finishes and starts MainActivity.
        for (Class<? extends Activity> screen : Arrays.asList(SplashActivity.class, LoginActivity.class, SignupActivity.class)) {
            Activity opened = Robolectric.buildActivity(screen).create().get();
            assertTrue(screen.getSimpleName(), opened.isFinishing());
            assertEquals(MainActivity.class.getName(),
                    shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void leavingWhileARequestIsPendingTakesItsProgressDialogDown() {
        String email = email("leave");
        // The session is kept to sign back in for the change-password step.
        Session session = signUp(email);
        SessionUtils.invalidateAuthData(app);

        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        type(login.get(), R.id.et_login_email, email);
        type(login.get(), R.id.et_login_password, PASSWORD);
        login.get().findViewById(R.id.b_login_submit).performClick();
        leaveAndReturn(login);

        ActivityController<SignupActivity> signup = Robolectric.buildActivity(SignupActivity.class).setup();
        // A fresh address makes the sign-up request a new one, so its progress dialog appears just
        // as it would for a real user.
        fillSignup(signup.get(), email("leave"));
        type(signup.get(), R.id.dr_phone_number_view_edittext, "212 456 7890");
        signup.get().findViewById(R.id.b_signup_submit).performClick();
        leaveAndReturn(signup);

        // Restores the saved session, since changing the password needs a signed-in user.
        SessionUtils.setAuthData(app, session);
        ActivityController<ChangePasswordActivity> change = Robolectric.buildActivity(ChangePasswordActivity.class).setup();
        type(change.get(), R.id.et_change_password_current, PASSWORD);
        type(change.get(), R.id.et_change_password_new, "changed-456");
        type(change.get(), R.id.et_change_password_confirm, "changed-456");
        change.get().findViewById(R.id.b_change_password_save).performClick();
        leaveAndReturn(change);
    }

    // ------------------------------------------------------------------ helpers

    /** The user leaves the screen while its request is pending and comes back: no dialog blocks it. */
    private static void leaveAndReturn(ActivityController<?> screen) {
        // Precondition: the latest dialog is the request's progress dialog and it is showing.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Runs the full leave-and-return lifecycle, then idle() lets any queued dismissal run
        // before the check.
        screen.pause().stop().restart().start().resume();
        idle();
        assertFalse(progress.isShowing());
    }

    private static String email(String job) {
        // email("j2") gives "j2-<nanoTime>@example.com", so each test's account gets its own
        // address on the same server.
        return job + "-" + System.nanoTime() + "@example.com";
    }

    /** Signs up through the stand-in and keeps the session, as SignupActivity does. */
    private Session signUp(String email) {
        // Fixed names and a US phone are used for every account; the built request is sent and
        // awaited through call().
        Session session = call((ok, err) -> RequestHelper.getInstance(app).BuildEmailSignupRequest(
                email, PASSWORD, "Ada", "Lovelace", "+12124567890", null, ok, err));
        // Stores both the session and the user, since they are kept in separate caches that the
        // screens read separately.
        SessionUtils.setAuthData(app, session);
        UserUtils.setUser(app, session.getUser());
        return session;
    }

    /**
     * Builds a request from the two listeners call() supplies, so call() can capture whichever one
     * fires.
     */
    private interface Call<T> {
        Request<?> build(Response.Listener<T> ok, Response.ErrorListener err);
    }

    /** Sends one request through the app's queue and waits for its answer (or its error). */
    @SuppressWarnings("unchecked")
    private <T> T call(Call<T> call) {
        // Both listeners write to this reference, so either the answer or the VolleyError ends the
        // wait; an error is returned as the result object too.
        AtomicReference<Object> answer = new AtomicReference<>();
        VolleyHelper.getInstance(app).addToRequestQueue(call.build(answer::set, answer::set));
        StandIn.await(() -> answer.get() != null);
        return (T) answer.get();
    }

    private static void logIn(LoginActivity login, String email, String password) {
        type(login, R.id.et_login_email, email);
        type(login, R.id.et_login_password, password);
        login.findViewById(R.id.b_login_submit).performClick();
        // A successful log-in finishes the screen, so waiting on isFinishing blocks until the
        // response has been handled.
        StandIn.await(login::isFinishing);
    }

    private static void fillSignup(SignupActivity signup, String email) {
        type(signup, R.id.et_signup_first_name, "Ada");
        type(signup, R.id.et_signup_last_name, "Lovelace");
        type(signup, R.id.et_signup_email, email);
        type(signup, R.id.et_signup_password, PASSWORD);
        ((CheckBox) signup.findViewById(R.id.dr_signup_checkbox_privacypolicy)).setChecked(true);
    }

    /** Opens the country list with a touch and picks the country by name. */
    private static void pickCountry(LantaraPhoneNumberView phone, String name) {
        // A touch-down event at time 0 and position (0,0) is dispatched to the country button,
        // which opens the country list dialog.
        phone.mCountryButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row's item is a LocaleCountry; every row whose name matches exactly is clicked.
            if (((LocaleCountry) list.getAdapter().getItem(i)).getName().equals(name)) {
                list.performItemClick(null, i, i);
            }
        }
    }

    /** Taps a preference in the settings list. */
    private static void clickPreference(PreferenceFragment fragment, String key) {
        // Lets the fragment populate its list before the rows are searched.
        idle();
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Compares by identity with the Preference object for the key, so only the row backed
            // by that exact preference is tapped.
            if (adapter.getItem(i) == fragment.findPreference(key)) {
                list.performItemClick(null, i, adapter.getItemId(i));
            }
        }
    }

    private static Menu menu(Activity activity) {
        // Lets pending work run so the options menu is inflated onto the toolbar before it is
        // read.
        idle();
        return ((Toolbar) activity.findViewById(R.id.tb_lantara)).getMenu();
    }

    /**
     * Sets the text directly, with no key events, which is enough for screens that read the field
     * on submit.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The framework AlertDialog exposes its title through its shadow; for the support
        // AlertDialog the title is read from the appcompat alertTitle view in its window.
        return dialog instanceof android.app.AlertDialog
                ? shadowOf((android.app.AlertDialog) dialog).getTitle().toString()
                : text(dialog.getWindow().getDecorView(), android.support.v7.appcompat.R.id.alertTitle);
    }

    /** Every text the dialog shows. */
    private static String shownText(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Every TextView subclass, including buttons, adds its text followed by a newline.
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        // Walks child views depth-first, so text from nested layouts is collected in view order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static byte[] jpeg() {
        // A 64×48 bitmap filled with one colour and compressed as JPEG at quality 90 gives a small
        // real image for the upload.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, 200));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static void idle() {
        // Runs every task queued on the main looper, such as dialog shows, menu refreshes and
        // posted callbacks, before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

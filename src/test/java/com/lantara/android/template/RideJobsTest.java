package com.lantara.android.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.GoogleMap;
import com.google.gson.Gson;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Card;
import com.lantara.android.sdk.model.Chat;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.ServiceLevel;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.model.UserMetadata;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.sdk.model.temp.TempRide;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.model.LineItem;
import com.lantara.android.shared.util.ActivityUtils;
import com.lantara.android.shared.util.LocationUtils;
import com.lantara.android.shared.util.RideUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.standin.ApiServer;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BiFunction;

/** Issue 10: during and after the ride (J16-J24), from MainActivity, the chat, pushes and history. */
@RunWith(RobolectricTestRunner.class)
public class RideJobsTest {

    /**
     * Fixed places for every ride booked here; j16 checks the map camera's latitude against PICKUP
     * to within 1e-4 degrees.
     */
    private static final LatLng PICKUP = new LatLng(37.7749, -122.4194);
    private static final LatLng DROPOFF = new LatLng(37.7899, -122.4014);

    /**
     * The server StandIn.start returns, kept once for the class; tests call it to step a ride's
     * status or post a driver message.
     */
    private static ApiServer sServer;

    /**
     * Robolectric's application, used as the context for every sdk helper and for the stored ride.
     */
    private Application mApp;
    /**
     * Access token of the rider signed up for the current test; every sdk request passes it.
     */
    private String mToken;
    /**
     * Ids of rides this test booked, so tearDown can finish those still open on the shared server.
     */
    private final List<String> mOpenRides = new ArrayList<>();
    /**
     * Controllers of the screens opened through open(), so tearDown can close each one.
     */
    private final List<ActivityController<?>> mControllers = new ArrayList<>();

    @BeforeClass
    public static void standIn() {
        // One server for the whole class; each test signs up its own rider on it instead of
        // restarting it.
        sServer = StandIn.start();
    }

    /** A new rider with a card, signed in as SignupActivity signs in. */
    @Before
    public void signUp() {
        // The driver's ETA (MapsDownloadTask) is fetched in step with the main thread, so an ETA
        // asked for before a refresh can't land after the newer status.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mApp = RuntimeEnvironment.getApplication();
        // Clears whatever ride an earlier test left stored, so a screen opened here starts without
        // it.
        RideUtils.setRide(mApp, null);
        // System.nanoTime makes the address differ per test, as every test signs up on the same
        // server.
        String email = "i10-" + System.nanoTime() + "@example.com";
        // send blocks until the signup answers and fails the test with the server's body if it
        // errors.
        Session session = send((ok, err) -> RequestHelper.getInstance(mApp).BuildEmailSignupRequest(
                email, "secret123", "Rita", "Rider", "+14155550177", null, ok, err));
        // Session and user are stored as the app stores them, so the screens opened next find a
        // signed-in rider.
        SessionUtils.setAuthData(mApp, session);
        UserUtils.setUser(mApp, session.getUser());
        mToken = session.getToken();
        // The explicit type witness is needed because the answer is thrown away, leaving nothing
        // for T to be inferred from; the token is passed as an opaque string.
        this.<Card>send((ok, err) -> RequestHelper.getInstance(mApp).BuildCreateCardRequest(
                mToken, "tok_4242_12_2039_Visa", "Personal", ok, err));
    }

    /** Frees the stand-in's drivers and stops the screens left open (the chat flag is global). */
    @After
    public void tearDown() {
        // Each opened screen goes through pause, stop and destroy in that order, the lifecycle
        // order after setup() left it resumed.
        for (ActivityController<?> controller : mControllers) {
            controller.pause().stop().destroy();
        }
        // advanceTo steps until the server reports completed, so rides already completed or
        // canceled are skipped rather than stepped.
        for (String rideId : mOpenRides) {
            RiderRide ride = getRide(rideId);
            if (!"completed".equals(ride.getStatus()) && !"canceled".equals(ride.getStatus())) {
                advanceTo(rideId, "completed");
            }
        }
        // Leaves no stored ride behind for the next test.
        RideUtils.setRide(mApp, null);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void j16_tracksDriverStatusEtaAndMapByTimersAndSwipe() {
        // bookRide stores the ride, so MainActivity opens on the active-ride fragment; the cast
        // below relies on that.
        RiderRide booked = bookRide();
        MainActivity main = open(MainActivity.class, null);
        RideActiveFragment active = (RideActiveFragment) current(main);

        String driverLabel = booked.getAcceptedDriver().getDriver().getLabel();
        assertEquals(driverLabel, text(main, R.id.tv_ride_confirmed_driver_label));
        assertEquals(booked.getAcceptedDriver().getDriver().getVehicle().getLabel(),
                text(main, R.id.tv_ride_confirmed_vehicle_label));
        // The accepted ride first shows the driver's ETA text; waiting for it makes sure the first
        // status is in before the server moves on.
        StandIn.await(() -> text(main, R.id.tv_ride_confirmed_active_status).startsWith("Your driver arrives in"));

        // The driver arrives; the 5 s timer of a near pickup brings it in.
        sServer.advanceRide(booked.getId());
        sServer.advanceRide(booked.getId());
        // idleFor moves the paused main looper's clock by five seconds, so a refresh posted with
        // that delay runs without a swipe.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        StandIn.await(() -> text(main, R.id.tv_ride_confirmed_active_status).equals("Your driver has arrived"));

        // The ride starts; a swipe brings it in, and the map follows the driver.
        sServer.advanceRide(booked.getId());
        // The refresh comes from the listener alone; no timer is advanced for this step.
        swipe(main);
        StandIn.await(() -> text(main, R.id.tv_ride_confirmed_active_status).equals("Ride in progress"));
        GoogleMap map = map(active);
        // Polls until the camera has reached zoom 16, since the map moves after the status lands.
        StandIn.await(() -> map.getCameraPosition().zoom == 16f);
        assertEquals(PICKUP.latitude, map.getCameraPosition().target.latitude, 1e-4);
        // The refresh also rewrites the stored ride, not only the screen.
        assertEquals("in_progress", RideUtils.getRide(mApp).getStatus());

        // At the destination the host shows the completed ride.
        sServer.advanceRide(booked.getId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Again five seconds of looper time, after which the host swaps in the completed-ride
        // fragment.
        StandIn.await(() -> current(main) instanceof RideCompleteFragment);
    }

    @Test
    public void j17_cancelsAfterConfirmingAndReturnsToSetup() {
        RiderRide booked = bookRide();
        MainActivity main = open(MainActivity.class, null);

        // The cancel menu item only asks first; the ride is canceled when the dialog's positive
        // button is pressed.
        shadowOf(main).clickMenuItem(R.id.action_ride_confirmed_cancel);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // After the cancel, the screen returns to ride setup, the stored ride is cleared and the
        // server has the ride as canceled.
        StandIn.await(() -> current(main) instanceof RideSetupFragment);
        assertNull(RideUtils.getRide(mApp));
        assertEquals("canceled", getRide(booked.getId()).getStatus());
    }

    @Test
    public void j18_chatsWithAndCallsTheDriver() {
        RiderRide booked = bookRide();
        MainActivity main = open(MainActivity.class, null);

        // The driver writes: the next refresh lights the chat icon, and the chat shows the message.
        sServer.driverMessage(booked.getId(), "I'm outside");
        swipe(main);
        // getCreatedFromResId tells which drawable the icon was built from, here the unread-chat
        // icon.
        StandIn.await(() -> shadowOf(main.<Toolbar>findViewById(R.id.tb_lantara).getMenu()
                .findItem(R.id.action_ride_confirmed_chat).getIcon()).getCreatedFromResId() == R.drawable.ic_action_chat_unread);
        shadowOf(main).clickMenuItem(R.id.action_ride_confirmed_chat);
        // The same intent opens the chat twice, so the second screen has to load the message from
        // the server rather than from the first screen.
        Intent chatIntent = shadowOf(main).getNextStartedActivity();
        ChatActivity chat = open(ChatActivity.class, chatIntent);
        StandIn.await(() -> messages(chat).contains("Driver: I'm outside"));
        ((TextView) chat.findViewById(R.id.et_chat_message)).setText("I'm by the door");
        chat.findViewById(R.id.b_chat_send).performClick();
        StandIn.await(() -> messages(chat).contains("Me: I'm by the door"));

        // Opened again, the chat loads what the stand-in kept.
        ChatActivity again = open(ChatActivity.class, chatIntent);
        StandIn.await(() -> messages(again).contains("Me: I'm by the door"));

        // Registers a fake activity that accepts ACTION_DIAL for tel: URIs in the default
        // category; without one nothing handles the call, as the contact test shows.
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.dialer", "Dialer"));
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addDataScheme("tel");
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.example.dialer", "Dialer"), dial);
        shadowOf(main).clickMenuItem(R.id.action_ride_confirmed_call);
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The dial intent carries the driver's raw phone, while the no-dialer case shows the
        // formatted one.
        assertEquals("tel:" + booked.getAcceptedDriver().getDriver().getPhone(), call.getDataString());
    }

    @Test
    public void j19_pushesPostNotificationsAndBroadcasts() {
        // The receiver is registered before any push so all three broadcasts land in the list, in
        // order.
        List<Intent> broadcasts = listenForPushBroadcasts();
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);

        // Mode "5" posts notification 5, titled "New message", on a channel that exists, whose
        // first action has a remote input keyed extra_voice_reply and opens ChatActivity with the
        // ride id.
        push("5", "Almost there", "ride-19");
        Notification chat = shadowOf(nm).getNotification(5);
        assertEquals("New message", chat.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(nm.getNotificationChannel(chat.getChannelId()));
        Notification.Action reply = chat.actions[0];
        assertEquals("extra_voice_reply", reply.getRemoteInputs()[0].getResultKey());
        Intent opens = shadowOf(reply.actionIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("ride-19", opens.getStringExtra("com.lantara.android.extra.RIDE_ID"));

        // Mode "3" posts notification 3 with the app name as title, and its content intent opens
        // MainActivity.
        push("3", "Your driver is on the way", "ride-19");
        Notification event = shadowOf(nm).getNotification(3);
        assertEquals(mApp.getString(R.string.app_name), event.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(event.contentIntent).getSavedIntent().getComponent().getClassName());

        // Mode "13" posts no notification, but each of the three pushes broadcasts: index 0 is
        // NEWCHAT, index 2 is EVENT carrying notification id 13 and the object id.
        push("13", "Ride updated", "ride-19");
        assertNull(shadowOf(nm).getNotification(13));
        assertEquals(3, broadcasts.size());
        assertEquals("com.lantara.android.action.NEWCHAT", broadcasts.get(0).getAction());
        assertEquals("com.lantara.android.action.EVENT", broadcasts.get(2).getAction());
        assertEquals(13, broadcasts.get(2).getIntExtra("com.lantara.android.extra.NOTIFICATION_ID", 0));
        assertEquals("ride-19", broadcasts.get(2).getStringExtra("com.lantara.android.extra.PUSHOBJECT_ID"));

        // A push for the ride on screen refreshes it at once, not at its next timer.
        RiderRide booked = bookRide();
        MainActivity main = open(MainActivity.class, null);
        StandIn.await(() -> text(main, R.id.tv_ride_confirmed_active_status).startsWith("Your driver arrives in"));
        sServer.advanceRide(booked.getId());
        sServer.advanceRide(booked.getId());
        // No swipe and no looper time here, so the new status can only come from the push for the
        // ride on screen.
        push("13", "Driver arrived", booked.getId());
        StandIn.await(() -> text(main, R.id.tv_ride_confirmed_active_status).equals("Your driver has arrived"));
    }

    @Test
    public void j20_showsTheChargesBreakdown() {
        RiderRide done = completedRide();
        MainActivity main = open(MainActivity.class, null);

        // Tapping the charges row opens a list dialog whose adapter items are LineItem objects.
        main.findViewById(R.id.ride_confirmed_complete_tablerow_charges).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        LineItem fee = (LineItem) list.getAdapter().getItem(0);
        LineItem tax = (LineItem) list.getAdapter().getItem(1);
        // Exactly two items: a fixed $2.00 fee, then the ride's tax in the money format.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Fees", fee.getKey());
        assertEquals("$2.00", fee.getValue());
        assertEquals("Tax", tax.getKey());
        assertEquals(money(done.getTransaction().getTax()), tax.getValue());
    }

    @Test
    public void j21_tipsThroughTheTipDialog() {
        RiderRide done = completedRide();
        MainActivity main = open(MainActivity.class, null);

        main.findViewById(R.id.cv_ride_confirmed_complete_tip).performClick();
        // Running the looper lets the tip DialogFragment's transaction commit so findFragmentByTag
        // finds it.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment tipDialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("tipDialog");
        AlertDialog dialog = (AlertDialog) tipDialog.getDialog();
        dialog.findViewById(R.id.b_tip_twenty).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Twenty percent of the subtotal in whole cents, truncated: a subtotal of 1234 gives 24680
        // / 100 = 246, shown as "$2.46".
        int tip = 20 * done.getTransaction().getSubtotal() / 100;
        StandIn.await(() -> text(main, R.id.tv_ride_confirmed_complete_tip).equals("Tip: " + money(tip)));
        assertEquals(tip, getRide(done.getId()).getTransaction().getTip());
        // The total on screen is the ride's amount plus the tip just given.
        assertEquals(money(done.getTransaction().getAmount() + tip), text(main, R.id.total));
    }

    @Test
    public void j22_ratesTheDriverAndMakesThemPreferred() {
        RiderRide done = completedRide();
        MainActivity main = open(MainActivity.class, null);

        // Five stars leads to the preference prompt; pressing yes saves the driver as preferred.
        rate(main, 5f);
        press(awaitDialog("Set driver preference?"), DialogInterface.BUTTON_POSITIVE);

        StandIn.await(() -> "Driver preference saved".equals(ShadowToast.getTextOfLatestToast()));
        UserMetadata metadata = send((ok, err) -> RequestHelper.getInstance(mApp).BuildGetUserMetadataRequest(mToken, ok, err));
        // The preferred driver's id is compared with getDriver().getDriver() of the accepted
        // driver.
        assertEquals(done.getAcceptedDriver().getDriver().getDriver(), metadata.getPreferredDrivers().get(0).getId());
        StandIn.await(() -> text(main, R.id.tv_ride_confirmed_complete_rate).equals(mApp.getString(R.string.driver_rated)));
        assertEquals(5f, ((RatingBar) main.findViewById(R.id.rb_ride_confirmed_complete)).getRating(), 0f);
    }

    @Test
    public void j23_finishesAfterTheNotTippedAndNotRatedPrompts() {
        completedRide();
        MainActivity main = open(MainActivity.class, null);

        // An untipped, unrated ride asks both prompts in this order; yes to each finishes it.
        main.findViewById(R.id.b_ride_confirmed_complete).performClick();
        press(awaitDialog(mApp.getString(R.string.ride_not_tipped_title)), DialogInterface.BUTTON_POSITIVE);
        press(awaitDialog(mApp.getString(R.string.ride_not_rated_title)), DialogInterface.BUTTON_POSITIVE);

        StandIn.await(() -> current(main) instanceof RideSetupFragment);
        assertNull(RideUtils.getRide(mApp));
    }

    @Test
    public void j24_pagesTheHistoryAndShowsAndResendsAReceipt() {
        // Eleven completed rides, one more than the first page holds.
        for (int i = 0; i < 11; i++) {
            completedRide();
        }
        // completedRide leaves the last ride stored; it is cleared so the history opens with no
        // ride stored.
        RideUtils.setRide(mApp, null);
        RideHistoryActivity history = open(RideHistoryActivity.class, null);
        RecyclerView list = history.findViewById(R.id.recycler_view);
        // The first page holds ten rides.
        StandIn.await(() -> list.getAdapter().getItemCount() == 10);

        // Scrolling to the tenth row loads the next page, bringing the count to eleven.
        list.scrollToPosition(9);
        StandIn.await(() -> list.getAdapter().getItemCount() == 11);

        list.scrollToPosition(0);
        // Scrolling back and idling lays out row 0 so its view holder exists to be clicked.
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent receiptIntent = shadowOf(history).getNextStartedActivity();
        // The receipt screen gets the ride as JSON under the RIDE extra; it is parsed back to know
        // which ride was tapped.
        RiderRide tapped = new Gson().fromJson(receiptIntent.getStringExtra("com.lantara.android.extra.RIDE"), RiderRide.class);
        RideReceiptActivity receipt = open(RideReceiptActivity.class, receiptIntent);
        StandIn.await(() -> text(receipt, R.id.tv_ride_receipt).contains("Ride " + tapped.getReservationNumber()));
        assertTrue(text(receipt, R.id.tv_ride_receipt).contains("Total"));

        // Resend is checked only by its toast.
        receipt.findViewById(R.id.b_ride_receipt_resend).performClick();
        StandIn.await(() -> "Receipt sent".equals(ShadowToast.getTextOfLatestToast()));
    }

    // ------------------------------------------------------------------ the rules the jobs rest on

    @Test
    public void activeRide_endsWhenCancelledElsewhere_andCantBeCancelledOnceStarted() {
        // Cancelled from the rider's other device: the next refresh says so and ends it.
        RiderRide elsewhere = bookRide(new Date());
        MainActivity main = open(MainActivity.class, null);
        // Canceled through the API directly, the way another device would; the app on screen has
        // not been told.
        this.<Ride>send((ok, err) -> RequestHelper.getInstance(mApp).BuildRiderCancelRideRequest(mToken, elsewhere.getId(), ok, err));
        swipe(main);
        Dialog ended = awaitDialog("Canceled by the rider");
        // The cast shows this dialog is the framework's AlertDialog, not the support one.
        assertEquals(mApp.getString(R.string.ride_cancelled_title), shadowOf((android.app.AlertDialog) ended).getTitle().toString());
        StandIn.await(() -> current(main) instanceof RideSetupFragment);
        assertNull(RideUtils.getRide(mApp));

        // Started before the app heard of it: the stand-in refuses, and the ride stays on.
        RiderRide started = bookRide(new Date());
        MainActivity again = open(MainActivity.class, null);
        // Moved on at the server with no refresh, so the app still offers cancel for a ride that
        // has started.
        advanceTo(started.getId(), "in_progress");
        shadowOf(again).clickMenuItem(R.id.action_ride_confirmed_cancel);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server's refusal shows as a dialog, and the active ride stays on screen and in
        // storage.
        awaitDialog("A ride that is in_progress can't be canceled");
        assertTrue(current(again) instanceof RideActiveFragment);
        assertEquals(started.getId(), RideUtils.getRide(mApp).getId());
        // Its next refresh takes the cancel item away.
        swipe(again);
        StandIn.await(() -> text(again, R.id.tv_ride_confirmed_active_status).equals("Ride in progress"));
        // After the refresh sees in_progress, the cancel item is hidden.
        assertFalse(again.getActionBarToolbar().getMenu().findItem(R.id.action_ride_confirmed_cancel).isVisible());
    }

    @Test
    public void activeRide_farAheadShowsTheBookedTime_andRefreshesOnItsTimer() {
        // Starts two hours ahead: 2 * 60 * 60 * 1000 = 7,200,000 ms.
        RiderRide booked = bookRide(new Date(System.currentTimeMillis() + 2 * 60 * 60 * 1000L));
        MainActivity main = open(MainActivity.class, null);
        String status = text(main, R.id.tv_ride_confirmed_active_status);
        assertTrue(status, status.startsWith("Driver confirmed for: "));
        // The booked time ends with the ride's start time zone in brackets.
        assertTrue(status, status.endsWith("(" + booked.getStartTimeZone() + ")"));

        advanceTo(booked.getId(), "arrived");
        // No swipe or push is sent, so only the screen's own timer can bring in the arrived status
        // during these ten seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        StandIn.await(() -> text(main, R.id.tv_ride_confirmed_active_status).equals("Your driver has arrived"));
    }

    @Test
    public void chatPush_replyTypedInTheNotificationIsSent_andTheChatReturnsToMain() {
        RiderRide booked = bookRide(new Date());
        push("5", "Which door?", booked.getId());
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The intent the notification's reply action would start, read from its pending intent.
        Intent opens = shadowOf(shadowOf(nm).getNotification(5).actions[0].actionIntent).getSavedIntent();
        Bundle typed = new Bundle();
        typed.putCharSequence("extra_voice_reply", "The north one");
        // Puts the typed text into the intent as remote-input results, as the system does for an
        // inline reply.
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("extra_voice_reply").build()},
                opens, typed);

        // Opening the chat with that intent sends the reply, which then shows as the rider's
        // message.
        ChatActivity chat = open(ChatActivity.class, opens);
        StandIn.await(() -> messages(chat).contains("Me: The north one"));
        chat.finish();
        // Finishing the chat starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void chatPush_isSilentWhileThatRidesChatIsOpen_whichReloads() {
        RiderRide booked = bookRide(new Date());
        ChatActivity chat = open(ChatActivity.class, ChatActivity.newIntent(mApp, booked));
        // Waits until no dialog shows, so the chat has finished loading before the push arrives.
        StandIn.await(() -> !dialogShowing());
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);

        // Sent from the rider's other device; its push reaches the open chat.
        this.<Chat>send((ok, err) -> RequestHelper.getInstance(mApp).BuildMessageRiderRequest(mToken, booked.getId(),
                "From my tablet", ok, err));
        push("5", "From my tablet", booked.getId());
        // A chat push for the ride whose chat is open posts no notification; the chat reloads
        // instead.
        assertNull(shadowOf(nm).getNotification(5));
        StandIn.await(() -> messages(chat).contains("Me: From my tablet"));

        // A push for any other ride id still posts notification 5.
        push("5", "About another ride", "5f0000000000000000000abc");
        assertNotNull(shadowOf(nm).getNotification(5));
    }

    @Test
    public void chatCoveredAndUncoveredWithoutStopping_leavesTheOpenScreenCountAsItWas() {
        RiderRide booked = bookRide(new Date());
        // Open-screen count before the chat exists; it must come back to this after the chat
        // closes.
        int before = ActivityUtils.getOpenActivities();
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                ChatActivity.newIntent(mApp, booked)).setup();
        // A system dialog covers the chat and goes: paused and resumed, never stopped.
        chat.pause().resume();
        chat.pause().stop().destroy();
        assertEquals(before, ActivityUtils.getOpenActivities());
    }

    @Test
    public void contact_withoutADialerTheNumberIsShown_andAFinishedRidesChatIsClosed() {
        RiderRide booked = bookRide(new Date());
        MainActivity main = open(MainActivity.class, null);
        // No dialer is registered in this test, so the call starts no activity and a dialog shows
        // the formatted number.
        shadowOf(main).clickMenuItem(R.id.action_ride_confirmed_call);
        assertNull(shadowOf(main).getNextStartedActivity());
        awaitDialog(booked.getAcceptedDriver().getDriver().getPhoneFormatted());

        advanceTo(booked.getId(), "completed");
        ChatActivity chat = open(ChatActivity.class, ChatActivity.newIntent(mApp, booked));
        ((TextView) chat.findViewById(R.id.et_chat_message)).setText("Thanks!");
        // Sending in a completed ride's chat is refused with a dialog, and the typed text stays in
        // the input.
        chat.findViewById(R.id.b_chat_send).performClick();
        awaitDialog("The chat of a completed ride is closed");
        assertEquals("Thanks!", text(chat, R.id.et_chat_message));
    }

    @Test
    public void tip_customAmountGoesInCents_andAChargedRideTakesNone() {
        RiderRide done = completedRide();
        MainActivity main = open(MainActivity.class, null);
        main.findViewById(R.id.cv_ride_confirmed_complete_tip).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("tipDialog")).getDialog();
        // The custom field takes a dollar string; "$7.50" is stored as 750 cents.
        dialog.findViewById(R.id.b_tip_custom).performClick();
        ((TextView) dialog.findViewById(R.id.et_tip_value)).setText("$7.50");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.await(() -> text(main, R.id.tv_ride_confirmed_complete_tip).equals("Tip: $7.50"));
        assertEquals(750, getRide(done.getId()).getTransaction().getTip());

        // One more step past completed; afterwards the edit-tip icon is hidden, a tap toasts
        // error_tip_ride_charged and no tip dialog opens.
        sServer.advanceRide(done.getId());
        swipe(main);
        StandIn.await(() -> main.findViewById(R.id.imageview_ride_confirmed_complete_edit_tip).getVisibility() == android.view.View.GONE);
        main.findViewById(R.id.cv_ride_confirmed_complete_tip).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mApp.getString(R.string.error_tip_ride_charged), ShadowToast.getTextOfLatestToast());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("tipDialog"));
    }

    @Test
    public void rating_needsStars_middleOffersNoPreference_lowOffersRejected() {
        RiderRide first = completedRide();
        MainActivity main = open(MainActivity.class, null);
        // Zero stars is refused with the invalid-rating dialog.
        rate(main, 0f);
        awaitDialog(mApp.getString(R.string.invalid_rating_title));

        // Three stars is rated with no prompt, and neither the preferred nor the rejected list
        // changes.
        rate(main, 3f);
        StandIn.await(() -> text(main, R.id.tv_ride_confirmed_complete_rate).equals(mApp.getString(R.string.driver_rated)));
        assertFalse(dialogShowing());
        UserMetadata untouched = send((ok, err) -> RequestHelper.getInstance(mApp).BuildGetUserMetadataRequest(mToken, ok, err));
        assertTrue(untouched.getPreferredDrivers().isEmpty() && untouched.getRejectedDrivers().isEmpty());

        RiderRide second = completedRide();
        MainActivity again = open(MainActivity.class, null);
        // One star on a second ride leads to the same prompt, but yes adds that driver to the
        // rejected list only.
        rate(again, 1f);
        press(awaitDialog("Set driver preference?"), DialogInterface.BUTTON_POSITIVE);
        StandIn.await(() -> "Driver preference saved".equals(ShadowToast.getTextOfLatestToast()));
        UserMetadata metadata = send((ok, err) -> RequestHelper.getInstance(mApp).BuildGetUserMetadataRequest(mToken, ok, err));
        assertEquals(second.getAcceptedDriver().getDriver().getDriver(), metadata.getRejectedDrivers().get(0).getId());
        assertTrue(metadata.getPreferredDrivers().isEmpty());
    }

    @Test
    public void finish_chargedRideSkipsTheTipPrompt_noKeepsIt_ratedFinishesAtOnce() {
        RiderRide done = completedRide();
        // The extra step is taken before the screen opens and the refreshed ride is stored, so the
        // screen starts on the later state.
        sServer.advanceRide(done.getId());
        RideUtils.setRide(mApp, getRide(done.getId()));
        MainActivity main = open(MainActivity.class, null);

        // This ride gets no tip prompt; "No" on the not-rated prompt keeps the completed ride on
        // screen and in storage.
        main.findViewById(R.id.b_ride_confirmed_complete).performClick();
        press(awaitDialog(mApp.getString(R.string.ride_not_rated_title)), DialogInterface.BUTTON_NEGATIVE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(main) instanceof RideCompleteFragment);
        assertEquals(done.getId(), RideUtils.getRide(mApp).getId());

        // Once rated, finishing goes straight back to setup and clears the stored ride.
        rate(main, 4f);
        StandIn.await(() -> text(main, R.id.tv_ride_confirmed_complete_rate).equals(mApp.getString(R.string.driver_rated)));
        main.findViewById(R.id.b_ride_confirmed_complete).performClick();
        StandIn.await(() -> current(main) instanceof RideSetupFragment);
        assertNull(RideUtils.getRide(mApp));
    }

    @Test
    public void history_withoutRidesSaysSo() {
        RideHistoryActivity history = open(RideHistoryActivity.class, null);
        // With no rides the message view shows and the adapter is empty.
        StandIn.await(() -> history.findViewById(R.id.message).getVisibility() == android.view.View.VISIBLE);
        assertEquals("No rides yet", text(history, R.id.message));
        assertEquals(0, ((RecyclerView) history.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void history_aRecycledRowKeepsNothingOfTheRideBoundBefore() {
        completedRide();
        RideUtils.setRide(mApp, null);
        RideHistoryActivity history = open(RideHistoryActivity.class, null);
        RecyclerView list = history.findViewById(R.id.recycler_view);
        StandIn.await(() -> list.getAdapter().getItemCount() == 1);
        RideHistoryAdapter adapter = (RideHistoryAdapter) list.getAdapter();
        // A view holder made directly, so the same row can be bound twice.
        RideHistoryAdapter.ViewHolder row = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(row, 0);
        assertFalse(shown(row.itemView, R.id.dr_ride_history_price).isEmpty());

        // Scrolled on, the row shows a ride without a driver, start time, charge or pickup.
        adapter.updateData(java.util.Collections.singletonList(new Gson().fromJson("{}", RiderRide.class)));
        // Rebinding that empty ride must clear all four texts; a row that only sets present values
        // would keep the earlier ride's.
        adapter.bindViewHolder(row, 0);
        for (int id : new int[]{R.id.dr_ride_history_driver_label, R.id.dr_ride_history_date,
                R.id.dr_ride_history_price, R.id.dr_ride_history_start}) {
            assertEquals("", shown(row.itemView, id));
        }
    }

    // ------------------------------------------------------------------ helpers

    private RiderRide bookRide() {
        return bookRide(new Date());
    }

    private RiderRide bookRide(Date startTime) {
        // Service levels are asked for at PICKUP, with true passed as the third argument.
        List<ServiceLevel> levels = send((ok, err) -> RequestHelper.getInstance(mApp).BuildGetServiceLevelsRequest(
                mToken, new double[]{PICKUP.latitude, PICKUP.longitude}, true, ok, err));
        ServiceLevel standard = null;
        // The last level named Standard wins; if none is named so, standard stays null and is
        // passed on as is.
        for (ServiceLevel level : levels) {
            if ("Standard".equals(level.getName())) {
                standard = level;
            }
        }
        // The pickup and drop-off addresses are plain labels; the ride's places come from the two
        // coordinates.
        TempRide temp = TempRide.CreateNewRide(null, startTime, LocationUtils.convertLatLngToList(PICKUP),
                LocationUtils.convertLatLngToList(DROPOFF), "1 Market St", "500 Howard St", 1, standard, null);
        RiderRide ride = send((ok, err) -> RequestHelper.getInstance(mApp).BuildCreateRideRequest(mToken, temp, ok, err));
        // Recorded before anything can fail, so tearDown finishes the ride.
        mOpenRides.add(ride.getId());
        // Stored as the app stores the current ride, so MainActivity opens on it.
        RideUtils.setRide(mApp, ride);
        return ride;
    }

    /** A ride the driver has taken to its end, not yet charged, stored as the app stores it. */
    private RiderRide completedRide() {
        RiderRide booked = bookRide();
        // Steps until completed and fetches it again, so the stored copy has the completed status
        // and its transaction.
        advanceTo(booked.getId(), "completed");
        RiderRide done = getRide(booked.getId());
        RideUtils.setRide(mApp, done);
        return done;
    }

    private void advanceTo(String rideId, String status) {
        // The loop has no bound, so the status asked for must be one the ride reaches from where
        // it is; advanceRide's answer after each step is compared.
        while (!status.equals(sServer.advanceRide(rideId))) {
            // the driver goes on
        }
    }

    private RiderRide getRide(String rideId) {
        return send((ok, err) -> RequestHelper.getInstance(mApp).BuildGetRiderRideRequest(mToken, rideId, ok, err));
    }

    /** Sends one sdk request to the stand-in and returns its answer. */
    @SuppressWarnings("unchecked")
    private <T> T send(BiFunction<Response.Listener<T>, Response.ErrorListener, Request<?>> build) {
        // A one-slot array lets both listeners write the answer from a lambda; the error listener
        // writes the VolleyError itself.
        Object[] answer = new Object[1];
        VolleyHelper.getInstance(mApp).addToRequestQueue(build.apply(
                response -> answer[0] = response, error -> answer[0] = error));
        // A listener called with null leaves the slot empty, so the wait goes on.
        StandIn.await(() -> answer[0] != null);
        if (answer[0] instanceof VolleyError) {
            VolleyError error = (VolleyError) answer[0];
            // The server's body is the message when there is a network response, otherwise the
            // error's toString.
            throw new AssertionError(error.networkResponse == null ? error.toString()
                    : new String(error.networkResponse.data));
        }
        // Unchecked: whatever the request delivered is returned as T.
        return (T) answer[0];
    }

    private <A extends android.app.Activity> A open(Class<A> type, Intent intent) {
        // setup() runs create, start, resume and the rest until the screen is visible; its
        // controller is kept for tearDown.
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        mControllers.add(controller);
        // Runs work the screen posted while opening.
        shadowOf(Looper.getMainLooper()).idle();
        // What it started while opening (MainActivity's location permission request) is not looked at.
        while (shadowOf(controller.get()).getNextStartedActivity() != null) {
            // dropped
        }
        return controller.get();
    }

    private static Fragment current(MainActivity main) {
        // The fragment in the main container tells which ride step MainActivity shows.
        return main.getSupportFragmentManager().findFragmentById(R.id.fl_main_container);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String money(int cents) {
        // Locale.US fixes the format for non-negative cents: 750 gives "$7.50", 205 gives "$2.05".
        return String.format(java.util.Locale.US, "$%d.%02d", cents / 100, cents % 100);
    }

    private static boolean dialogShowing() {
        // Only the latest dialog is looked at; an older one still showing is not counted.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    /** The swipe-down gesture's end: SwipeRefreshLayout calls its refresh listener. */
    private static void swipe(MainActivity main) {
        // There is no public way to fire the refresh, so the private listener is read by
        // reflection.
        SwipeRefreshLayout layout = main.findViewById(R.id.swipe_refresh_layout);
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            // onRefresh is called directly, without the gesture and without setting the layout's
            // refreshing state.
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static GoogleMap map(RideActiveFragment active) {
        // getMapAsync answers through a callback, so the map is caught in a one-slot array and
        // awaited.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) active.getChildFragmentManager().findFragmentById(R.id.f_ride_confirmed_active_map))
                .getMapAsync(m -> map[0] = m);
        StandIn.await(() -> map[0] != null);
        return map[0];
    }

    private static List<String> messages(ChatActivity chat) {
        ListView list = chat.findViewById(R.id.lv_chat_messages);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return out;
    }

    /** Taps the rating bar, picks the stars in the rating dialog and submits. */
    private static void rate(MainActivity main, float stars) {
        RatingBar bar = main.findViewById(R.id.rb_ride_confirmed_complete);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point make a tap, which opens the rating dialog.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // Idle so the dialog fragment commits; it is found by the tag RatingDialog's simple class
        // name.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment ratingDialog = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(RatingDialog.class.getSimpleName());
        AlertDialog dialog = (AlertDialog) ratingDialog.getDialog();
        ((RatingBar) dialog.findViewById(R.id.rb_rate_driver_rating_value)).setRating(stars);
        // The stars are set on the dialog's own bar, then submitted with the positive button.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Waits for a dialog showing this title or message, and returns it. */
    private static Dialog awaitDialog(String text) {
        Dialog[] found = new Dialog[1];
        // Checks every dialog shown so far, not only the latest; the last showing match in that
        // order is returned.
        StandIn.await(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // Matches the message view, the support dialog's title view, or a framework
                // AlertDialog's title read through its shadow.
                if (dialog.isShowing() && (text.equals(shown(dialog, android.R.id.message))
                        || text.equals(shown(dialog, R.id.alertTitle))
                        || (dialog instanceof android.app.AlertDialog
                        && text.equals(String.valueOf(shadowOf((android.app.AlertDialog) dialog).getTitle()))))) {
                    found[0] = dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static String shown(Dialog dialog, int id) {
        android.view.View view = dialog.findViewById(id);
        // Null when the id is absent or not a TextView, so text.equals answers false instead of
        // throwing.
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    private static String shown(android.view.View row, int id) {
        // Unlike the dialog version, this one throws if the row lacks the view.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Presses a dialog's button, the framework's or the support library's. */
    private static void press(Dialog dialog, int which) {
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which)).performClick();
    }

    /** A push as Firebase hands it to the service: an intent whose string extras are its data. */
    private void push(String mode, String message, String objectId) {
        // The action the messaging service listens for; the string extras stand for the push's
        // data.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        intent.putExtra("lantara_mode", mode);
        intent.putExtra("message", message);
        intent.putExtra("lantara_objectId", objectId);
        // create() and then startCommand with flags 0 and start id 1 hand the intent to the
        // service as the system would.
        Robolectric.buildService(DRFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        // Runs what the service posted to the main thread, so notifications and broadcasts are in
        // before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> listenForPushBroadcasts() {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.lantara.android.action.NEWCHAT");
        filter.addAction("com.lantara.android.action.EVENT");
        // A local broadcast receiver for both actions, appending each intent it receives.
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The live list is returned; it fills as the pushes broadcast.
        return received;
    }
}

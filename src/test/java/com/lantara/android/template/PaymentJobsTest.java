package com.lantara.android.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lantara.android.template.StandIn.signUp;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Card;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.ServiceLevel;
import com.lantara.android.sdk.model.temp.TempRide;
import com.lantara.android.shared.unpaidRides.UnpaidRidesDialog;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.TextUtils;
import com.lantara.android.template.cards.editcard.EditCardActivity;
import com.lantara.creditcardinput.validation.ShakeAnimation;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

/**
 * J25-J27: managing, adding and paying with cards, against the API stand-in. card.io's classes
 * carry no stack map frames (Android never needed them), which the JVM's verifier refuses; loaded
 * through Robolectric's instrumentation they get them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "io.card.payment")
public class PaymentJobsTest {

    private static final String EXTRA_STATUS = "com.lantara.android.extra.PAYMENT_STATUS";
    /**
     * YEAR is read once, so every expiry stays relative to the current year whenever the tests
     * run.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);
    /**
     * These are lists of floats because CreateNewRide takes its places in that form.
     */
    private static final List<Float> PICKUP = Arrays.asList(37.7749f, -122.4194f);
    private static final List<Float> DROPOFF = Arrays.asList(37.7849f, -122.4094f);

    @BeforeClass
    public static void standIn() {
        StandIn.start();
    }

    @Test
    public void j25ListMakePrimaryEditAndDeleteCards() {
        signUp("j25");
        addCard("tok_4242_12_" + (YEAR + 2) + "_Visa");
        addCard("tok_4444_6_" + (YEAR + 3) + "_MasterCard");
        // The brand is hyphenated because '_' separates the token's fields. The list shows it as
        // "American Express".
        addCard("tok_0005_9_" + (YEAR + 1) + "_American-Express");

        PaymentMethodsActivity screen = Robolectric.setupActivity(PaymentMethodsActivity.class);
        StandIn.await(() -> rows(screen).size() == 3);
        // The first card a rider adds becomes primary, and rows keep the order the cards were
        // added in.
        assertEquals(Arrays.asList("Visa ending in 4242 (Primary)", "MasterCard ending in 4444",
                "American Express ending in 0005"), rows(screen));
        // The month is shown without a leading zero.
        assertEquals("Expires: 6 / " + (YEAR + 3), rowView(screen, 1, R.id.tv_payment_methods_card_expiration));

        // Tap the MasterCard: make primary.
        row(screen, 1).performClick();
        // In the card options dialog, item 0 makes the card primary and item 1 edits it.
        chooseItem(0);
        StandIn.await(() -> rows(screen).get(1).endsWith("(Primary)"));
        assertEquals("Primary card set", ShadowToast.getTextOfLatestToast());
        assertEquals("Visa ending in 4242", rows(screen).get(0));

        // Tap it again: edit, in EditCardActivity for result 600.
        row(screen, 1).performClick();
        chooseItem(1);
        ShadowActivity.IntentForResult edit = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(600, edit.requestCode);
        EditCardActivity editor = Robolectric.buildActivity(EditCardActivity.class, edit.intent).setup().get();
        assertEquals("MasterCard ending in 4444", ((TextView) editor.findViewById(R.id.tv_edit_card_number)).getText().toString());
        ((EditText) editor.findViewById(R.id.et_edit_card_label)).setText("Travel");
        ((EditText) editor.findViewById(R.id.et_edit_card_month)).setText("8");
        editor.findViewById(R.id.b_edit_card_save).performClick();
        StandIn.await(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The list reloads only once the edit result is handed back, as Android would deliver it.
        shadowOf(screen).receiveResult(edit.intent, Activity.RESULT_OK, null);
        StandIn.await(() -> rowView(screen, 1, R.id.tv_payment_methods_card_expiration).endsWith("Travel"));
        // A label is appended after " - ".
        assertEquals("Expires: 8 / " + (YEAR + 3) + " - Travel", rowView(screen, 1, R.id.tv_payment_methods_card_expiration));

        // Long-press the Visa: delete.
        row(screen, 0).performLongClick();
        pressOk();
        StandIn.await(() -> rows(screen).size() == 2);
        assertEquals("Card deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("MasterCard ending in 4444 (Primary)", "American Express ending in 0005"), rows(screen));
        assertEquals(2, cards().size());
    }

    @Test
    public void j26AddTypedOrScannedCard() {
        signUp("j26");
        PaymentMethodsActivity list = Robolectric.setupActivity(PaymentMethodsActivity.class);
        AddPaymentMethodActivity add = openAddCard(list);

        // A number failing the check: the field shakes and save sends nothing.
        EditText number = (EditText) add.findViewById(R.id.cci_card_number);
        // This number fails the Luhn check, while 4242424242424242 passes. The shake is set as
        // soon as the text changes.
        number.setText("4242424242424241");
        assertTrue(number.getAnimation() instanceof ShakeAnimation);
        add.findViewById(R.id.b_add_payment_method_save).performClick();
        assertFalse(add.isFinishing());
        assertTrue(cards().isEmpty());

        // Typed: number, expiry, CVV, and "Business" from the label choices.
        typeCard(add, "4242424242424242");
        View label = add.findViewById(R.id.dr_add_card_label);
        assertEquals(View.VISIBLE, add.findViewById(R.id.dr_add_card_label_inputlayout).getVisibility());
        long now = SystemClock.uptimeMillis();
        // The label field opens its choices on a touch-up event, so one is dispatched; item 0 is
        // "Business".
        label.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        chooseItem(0);
        add.findViewById(R.id.b_add_payment_method_save).performClick();
        StandIn.await(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        Card saved = cards().get(0);
        // Being the rider's first card, it is saved as primary.
        assertEquals("Visa 4242 12/" + (YEAR + 2) + " Business primary", describe(saved));

        // Scanned: card.io hands back the card it read; the widget shows it.
        returnFromAddCard(list, add);
        StandIn.await(() -> rows(list).size() == 1);
        AddPaymentMethodActivity scan = openAddCard(list);
        // Granting the camera first makes the tap start card.io straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        scan.findViewById(R.id.fl_cardio_container).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(CardIOActivity.class.getName(), camera.intent.getComponent().getClassName());
        Intent result = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                new CreditCard("5555555555554444", 3, YEAR + 1, null, null, null));
        shadowOf(scan).receiveResult(camera.intent, Activity.RESULT_OK, result);
        assertEquals("5555 5555 5555 4444", ((TextView) scan.findViewById(R.id.cci_card_number)).getText().toString());
        assertEquals("4444", ((TextView) scan.findViewById(R.id.cci_card_last_four)).getText().toString());
        assertEquals(String.format("03/%02d", (YEAR + 1) % 100),
                ((EditText) scan.findViewById(R.id.cci_card_expiration)).getText().toString());
        ((EditText) scan.findViewById(R.id.cci_card_cvv)).setText("321");
        scan.findViewById(R.id.b_add_payment_method_save).performClick();
        StandIn.await(scan::isFinishing);
        // The second card is not primary, and no label was chosen.
        assertEquals("MasterCard 4444 3/" + (YEAR + 1), describe(cards().get(1)));
    }

    @Test
    public void j27SettleUnpaidRides() {
        // Rides in two currencies whose charge failed: the card was deleted after booking.
        signUp("j27a");
        Card card = addCard("tok_4242_12_" + (YEAR + 2) + "_Visa");
        List<String> rides = Arrays.asList(bookRide("Intercity"), bookRide("Standard"));
        // Deleting the card after booking makes both charges fail.
        deleteCard(card);
        finishAndCharge(rides);
        List<Ride> unpaid = failedRides();
        assertEquals(2, unpaid.size());

        PaymentMethodsActivity list = Robolectric.buildActivity(PaymentMethodsActivity.class,
                new Intent().putExtra(EXTRA_STATUS, 2102)).setup().get();
        TextView notice = (TextView) list.findViewById(R.id.tv_payment_methods_notice);
        StandIn.await(notice::isShown);
        assertEquals("You have 2 unpaid rides. Please add a card to pay them.", notice.getText().toString());
        assertTrue(list.findViewById(R.id.tv_payment_methods_click_notice).isShown());
        list.findViewById(R.id.payment_methods_notice_container).performClick();
        StandIn.await(() -> list.getSupportFragmentManager().findFragmentByTag("unpaidRides") != null);
        Dialog dialog = ((UnpaidRidesDialog) list.getSupportFragmentManager().findFragmentByTag("unpaidRides")).getDialog();
        assertTrue(dialog.isShowing());
        List<String> expected = new ArrayList<>();
        for (Ride ride : unpaid) {
            // Each currency holds one ride, so each row reads "1 ride" followed by that ride's
            // amount in its own currency.
            expected.add("1 ride " + TextUtils.formatPriceAsString(ride.getTransaction().getAmount(), ride.getPricing().getCurrency()));
        }
        List<String> shown = listRows(((AlertDialog) dialog).getListView(),
                com.lantara.android.shared.R.id.dr_unpaid_ride_count, com.lantara.android.shared.R.id.dr_unpaid_ride_amount);
        // Both lists are sorted because the dialog's row order is not part of the rule.
        Collections.sort(expected);
        Collections.sort(shown);
        assertEquals(expected, shown);
        dialog.dismiss();

        // Adding a card settles them, and both screens end with RESULT_OK.
        AddPaymentMethodActivity add = openAddCard(list);
        StandIn.await(((TextView) add.findViewById(R.id.tv_add_payment_method_notice))::isShown);
        typeCard(add, "4000056655665556");
        add.findViewById(R.id.b_add_payment_method_save).performClick();
        StandIn.await(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        returnFromAddCard(list, add);
        // Once the card settles every unpaid ride, the list closes itself with RESULT_OK.
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertTrue(failedRides().isEmpty());

        // One currency, while the primary card has expired: making another card primary settles it.
        riderWithExpiredCard("j27b");
        addCard("tok_4444_6_" + (YEAR + 3) + "_MasterCard");
        // The amount owed is read before the screen opens, to build the expected notice.
        int owed = failedRides().get(0).getTransaction().getAmount();

        PaymentMethodsActivity cards = Robolectric.buildActivity(PaymentMethodsActivity.class,
                new Intent().putExtra(EXTRA_STATUS, 2102)).setup().get();
        TextView balance = (TextView) cards.findViewById(R.id.tv_payment_methods_notice);
        StandIn.await(() -> balance.isShown() && rows(cards).size() == 2);
        assertEquals("You have an overdue balance of " + TextUtils.formatPriceAsString(owed, "USD")
                + ". Please add a card to pay it.", balance.getText().toString());
        // With a single amount there is no breakdown to open, so the "tap for details" line stays
        // hidden.
        assertFalse(cards.findViewById(R.id.tv_payment_methods_click_notice).isShown());
        // Row 1 is the MasterCard; making it primary settles the debt.
        row(cards, 1).performClick();
        chooseItem(0);
        StandIn.await(cards::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(cards).getResultCode());
        assertTrue(failedRides().isEmpty());
    }

    @Test
    public void cardOptionsRefuseWhatTheRulesForbid() {
        // The Visa could not pay; then the MasterCard became primary and the Visa got a new expiry.
        Card declined = riderWithExpiredCard("j25-rules");
        Card primary = addCard("tok_4444_6_" + (YEAR + 3) + "_MasterCard");
        StandIn.<List<Card>>call((ok, err) -> requests().BuildSetPrimaryCardRequest(token(), primary.getId(), ok, err));
        // A new expiry makes the card current but still declined, so its row reads DECLINED.
        declined.setExpirationYear(YEAR + 2);
        updateCard(declined);
        PaymentMethodsActivity screen = Robolectric.setupActivity(PaymentMethodsActivity.class);
        StandIn.await(() -> rows(screen).size() == 2);

        // A declined card reads DECLINED, in red, in place of its date.
        TextView expiry = (TextView) row(screen, 0).findViewById(R.id.tv_payment_methods_card_expiration);
        assertEquals("DECLINED", expiry.getText().toString());
        assertEquals(screen.getResources().getColor(R.color.red_dark), expiry.getCurrentTextColor());

        // Neither a declined card nor the primary one is made primary.
        row(screen, 0).performClick();
        chooseItem(0);
        assertEquals("A declined or expired card cannot be made primary.", ShadowToast.getTextOfLatestToast());
        row(screen, 1).performClick();
        chooseItem(0);
        assertEquals("This card is already your primary card.", ShadowToast.getTextOfLatestToast());

        // The primary card is not deleted.
        row(screen, 1).performLongClick();
        pressOk();
        // Deleting the primary card is refused in a dialog, not a toast.
        assertEquals("Your primary card cannot be deleted. Make another card primary first.", dialogMessage());

        // A month past 12 is refused before anything is sent.
        row(screen, 0).performClick();
        chooseItem(1);
        EditCardActivity editor = Robolectric.buildActivity(EditCardActivity.class,
                shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) editor.findViewById(R.id.et_edit_card_month)).setText("13");
        editor.findViewById(R.id.b_edit_card_save).performClick();
        // Month 13 is caught locally, and the screen stays open.
        assertEquals(editor.getString(R.string.edit_card_invalid_expiration_text), dialogMessage());
        assertFalse(editor.isFinishing());

        List<String> stored = new ArrayList<>();
        for (Card card : cards()) {
            stored.add(describe(card));
        }
        // The refused actions changed nothing: the Visa keeps its date and no label, and the
        // MasterCard stays primary.
        assertEquals(Arrays.asList("Visa 4242 12/" + (YEAR + 2), "MasterCard 4444 6/" + (YEAR + 3) + " primary"), stored);
    }

    @Test
    public void noticeFollowsTheStatusAndReconcilingNeedsAUsablePrimaryCard() {
        signUp("j27-rules");
        // Another payment status: its own fixed notice.
        PaymentMethodsActivity expired = Robolectric.buildActivity(PaymentMethodsActivity.class,
                new Intent().putExtra(EXTRA_STATUS, 2104)).setup().get();
        // With status 2104 the notice is a fixed string, whatever the rides.
        assertEquals(expired.getString(R.string.card_expired_message),
                ((TextView) expired.findViewById(R.id.tv_payment_methods_notice)).getText().toString());

        // 2102 with nothing unpaid: no notice.
        PaymentMethodsActivity settled = Robolectric.buildActivity(PaymentMethodsActivity.class,
                new Intent().putExtra(EXTRA_STATUS, 2102)).setup().get();
        // With nothing unpaid, the notice container is hidden entirely.
        StandIn.await(() -> settled.findViewById(R.id.payment_methods_notice_container).getVisibility() == View.GONE);

        // A card added while the expired card stays primary: the card is saved, but the ride stays
        // unpaid, the error shows and the screen stays.
        riderWithExpiredCard("j27-rules-b");
        PaymentMethodsActivity list = Robolectric.buildActivity(PaymentMethodsActivity.class,
                new Intent().putExtra(EXTRA_STATUS, 2102)).setup().get();
        AddPaymentMethodActivity add = openAddCard(list);
        typeCard(add, "5555555555554444");
        add.findViewById(R.id.b_add_payment_method_save).performClick();
        StandIn.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Your card has expired", dialogMessage());
        assertFalse(add.isFinishing());
        // The card is stored, yet the ride stays unpaid, because the expired card is still
        // primary.
        assertEquals(2, cards().size());
        assertEquals(1, failedRides().size());
    }

    @Test
    public void overdueBalanceIsInTheRidesCurrency_andAnyStatusEndsWhenACardIsMadePrimary() {
        riderWithExpiredCard("status");
        addCard("tok_4444_6_" + (YEAR + 3) + "_MasterCard");
        int owed = failedRides().get(0).getTransaction().getAmount();

        // A rider from the US whose phone is set to the UK: the dollars owed show as dollars.
        Locale phone = Locale.getDefault();
        // The default locale is JVM-wide. It is put back in finally so the UK setting cannot leak
        // into later tests.
        Locale.setDefault(Locale.UK);
        try {
            PaymentMethodsActivity overdue = Robolectric.buildActivity(PaymentMethodsActivity.class,
                    new Intent().putExtra(EXTRA_STATUS, 2102)).setup().get();
            TextView balance = (TextView) overdue.findViewById(R.id.tv_payment_methods_notice);
            StandIn.await(balance::isShown);
            // The amount is formatted in the ride's currency, not the phone's.
            assertEquals("You have an overdue balance of " + TextUtils.formatPriceAsString(owed, "USD")
                    + ". Please add a card to pay it.", balance.getText().toString());
        } finally {
            Locale.setDefault(phone);
        }

        // Opened for the expired card: making another card primary returns RESULT_OK as well.
        PaymentMethodsActivity expired = Robolectric.buildActivity(PaymentMethodsActivity.class,
                new Intent().putExtra(EXTRA_STATUS, 2104)).setup().get();
        StandIn.await(() -> rows(expired).size() == 2);
        row(expired, 1).performClick();
        chooseItem(0);
        StandIn.await(expired::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(expired).getResultCode());
    }

    @Test
    public void scanNeedsTheCameraAndTakesOnlyWhatCardIoRead() {
        AddPaymentMethodActivity add = Robolectric.setupActivity(AddPaymentMethodActivity.class);
        EditText number = (EditText) add.findViewById(R.id.cci_card_number);
        EditText expiry = (EditText) add.findViewById(R.id.cci_card_expiration);

        // Camera refused: no scan, a toast says why.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        add.findViewById(R.id.fl_cardio_container).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(add).getLastRequestedPermission().requestedPermissions[0]);
        // Clearing the started activities ensures the assertNull below sees only what the denial
        // starts.
        shadowOf(add).clearNextStartedActivities();
        // The permission result is delivered by hand, with request code 0, as the system would
        // after the dialog.
        add.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(add).getNextStartedActivity());
        assertEquals(add.getString(R.string.dr_permission_camera_denied), ShadowToast.getTextOfLatestToast());

        // Granted: card.io opens. A cancelled scan fills nothing; a card read without a valid
        // expiry fills the number only.
        add.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent camera = shadowOf(add).getNextStartedActivityForResult().intent;
        shadowOf(add).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertEquals("", number.getText().toString());
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                new CreditCard("4242424242424242", 0, 0, null, null, null)));
        assertEquals("4242 4242 4242 4242", number.getText().toString());
        assertEquals("", expiry.getText().toString());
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

    /** Saves a card from the token Stripe's client makes, tok_LAST4_MONTH_YEAR_BRAND. */
    private static Card addCard(String stripeToken) {
        return StandIn.<Card>call((ok, err) -> requests().BuildCreateCardRequest(token(), stripeToken, null, ok, err));
    }

    private static void deleteCard(Card card) {
        StandIn.<Card>call((ok, err) -> requests().BuildDeleteCardRequest(token(), card.getId(), ok, err));
    }

    private static void updateCard(Card card) {
        StandIn.<Card>call((ok, err) -> requests().BuildUpdateCardRequest(token(), card, ok, err));
    }

    private static List<Card> cards() {
        return StandIn.<List<Card>>call((ok, err) -> requests().BuildGetCardsRequest(token(), ok, err));
    }

    private static List<Ride> failedRides() {
        return StandIn.<List<Ride>>call((ok, err) -> requests().BuildGetFailedRidesRequest(token(), ok, err));
    }

    /** Books a ride now on the named service level and answers its id. */
    private static String bookRide(String levelName) {
        List<ServiceLevel> levels = StandIn.<List<ServiceLevel>>call((ok, err) -> requests()
                .BuildGetServiceLevelsRequest(token(), new double[]{PICKUP.get(0), PICKUP.get(1)}, false, ok, err));
        ServiceLevel level = null;
        for (ServiceLevel l : levels) {
            if (l.getName().equals(levelName)) {
                level = l;
            }
        }
        TempRide ride = TempRide.CreateNewRide(null, new Date(), PICKUP, DROPOFF, "Market St", "Mission St", 1, level, null);
        return StandIn.<Ride>call((ok, err) -> requests().BuildCreateRideRequest(token(), ride, ok::onResponse, err)).getId();
    }

    /**
     * A new rider whose primary card expired before the ride was charged: the ride is unpaid and
     * the card failed. Answers the card.
     */
    private static Card riderWithExpiredCard(String job) {
        signUp(job);
        Card card = addCard("tok_4242_12_" + (YEAR + 2) + "_Visa");
        String ride = bookRide("Standard");
        // The card was valid when the ride was booked. Expiring it before the charge makes that
        // charge fail.
        card.setExpirationYear(YEAR - 1);
        updateCard(card);
        finishAndCharge(Arrays.asList(ride));
        return card;
    }

    /** The drivers take the rides to the end, and then the rides are charged. */
    private static void finishAndCharge(List<String> rideIds) {
        for (String id : rideIds) {
            for (int step = 0; step < 5; step++) {
                StandIn.start().advanceRide(id);
            }
        }
    }

    /** Taps the add button of the card list and starts the screen it asks for. */
    private static AddPaymentMethodActivity openAddCard(PaymentMethodsActivity list) {
        list.findViewById(R.id.fab_payment_methods).performClick();
        ShadowActivity.IntentForResult next = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(600, next.requestCode);
        return Robolectric.buildActivity(AddPaymentMethodActivity.class, next.intent).setup().get();
    }

    /** Hands the add screen's result back to the card list, as Android would. */
    private static void returnFromAddCard(PaymentMethodsActivity list, Activity add) {
        // receiveResult looks up the request code by matching this intent against the one that was
        // started, so a new intent naming the same screen is enough.
        shadowOf(list).receiveResult(new Intent(list, AddPaymentMethodActivity.class),
                shadowOf(add).getResultCode(), null);
    }

    private static void typeCard(Activity add, String number) {
        ((EditText) add.findViewById(R.id.cci_card_number)).setText(number);
        ((EditText) add.findViewById(R.id.cci_card_expiration)).setText("12" + (YEAR + 2) % 100);
        ((EditText) add.findViewById(R.id.cci_card_cvv)).setText("123");
    }

    /**
     * The label and the word "primary" appear only when present, so a card without them reads
     * "Brand last4 M/YYYY".
     */
    private static String describe(Card card) {
        return card.getBrand() + " " + card.getLastFour() + " " + card.getExpirationMonth() + "/" + card.getExpirationYear()
                + (card.getLabel() == null ? "" : " " + card.getLabel()) + (card.isPrimary() ? " primary" : "");
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps the positive button of the latest dialog; the dialog answers it on the main looper. */
    private static void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the dialog posted on the tap.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the latest list dialog, as a tap on it would. */
    private static void chooseItem(int index) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(null, index, index);
    }

    /** The card list as laid out on screen. */
    private static RecyclerView laidOut(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.rv_payment_methods);
        // The list lays out nothing until it is measured; 1920 px is tall enough for every card
        // row used here.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static View row(Activity screen, int index) {
        return laidOut(screen).getChildAt(index);
    }

    private static String rowView(Activity screen, int index, int id) {
        return ((TextView) row(screen, index).findViewById(id)).getText().toString();
    }

    private static List<String> rows(Activity screen) {
        RecyclerView list = laidOut(screen);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_payment_methods_card_number)).getText().toString());
        }
        return rows;
    }

    /** The rows a list dialog shows: the texts of the given views, space-joined. */
    private static List<String> listRows(ListView list, int... ids) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView is called for every adapter item, not just the rows on screen, with no
            // recycled view.
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder text = new StringBuilder();
            for (int id : ids) {
                text.append(text.length() == 0 ? "" : " ").append(((TextView) row.findViewById(id)).getText());
            }
            rows.add(text.toString());
        }
        return rows;
    }
}

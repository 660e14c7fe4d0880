/*
 * Drives CreditCardInputView in a Robolectric activity the way a user or card scanner fills it,
 * and checks the number formatting, the brand icon, the step changes reported through
 * OnAnimateListener and the CreditCard the view returns. setUp builds a new activity and view
 * before each test and records each listener callback in mSteps. The tests then compare that
 * ordered list as a string after each action.
 */
package com.lantara.creditcardinput;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;
import android.widget.ImageView;

import com.lantara.creditcardinput.data.CreditCard;
import com.lantara.creditcardinput.validation.ShakeAnimation;
import com.lantara.creditcardinput.widget.CreditCardInputView;
import com.lantara.creditcardinput.widget.OnAnimateListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Types a card into CreditCardInputView the way a user does, field by field. The widget layer
 * needs none of the app, so a plain Application hosts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CreditCardInputViewTest {

    private CreditCardInputView mInputView;
    private EditText mNumber;
    /**
     * Holds "details" and "number" in the order the view fires its callbacks; JUnit makes a new
     * test instance per method, so each test starts with it empty.
     */
    private final List<String> mSteps = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mInputView = new CreditCardInputView(activity, null);
        activity.setContentView(mInputView);
        mInputView.setOnAnimateListener(new OnAnimateListener() {
            @Override
            public void OnShowCardDetails() {
                mSteps.add("details");
            }

            @Override
            public void OnShowCardNumber() {
                mSteps.add("number");
            }
        });
        mNumber = (EditText) mInputView.findViewById(R.id.cci_card_number);
    }

    @Test
    public void typedCardIsFormattedRecognisedAndReturned() {
        mNumber.setText("4242424242424242");

        assertEquals("4242 4242 4242 4242", mNumber.getText().toString());
        ImageView icon = (ImageView) mInputView.findViewById(R.id.cci_brand_icon);
        // Robolectric's shadow reports which resource the icon's drawable was loaded from, so it
        // can be matched against the Visa brand's image.
        assertEquals(CreditCard.Brand.VISA.getImageResource(), shadowOf(icon.getDrawable()).getCreatedFromResId());
        // A complete valid number moves on to the details step.
        assertEquals("[details]", mSteps.toString());
        EditText expiration = (EditText) mInputView.findViewById(R.id.cci_card_expiration);
        assertTrue(expiration.isShown());
        assertFalse(mInputView.hasCard());

        // Two years ahead keeps the expiry in the future whenever the test runs. Four digits typed
        // as month then two-digit year should come back with a slash inserted.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 2;
        expiration.setText("12" + (year % 100));
        assertEquals(String.format("12/%02d", year % 100), expiration.getText().toString());
        ((EditText) mInputView.findViewById(R.id.cci_card_cvv)).setText("123");
        ((EditText) mInputView.findViewById(R.id.cci_card_zip)).setText("94107");

        // Asserted false at 156, this turns true only after expiry, CVV and zip are all filled.
        assertTrue(mInputView.hasCard());
        CreditCard card = mInputView.getCard();
        assertEquals("4242424242424242", card.getCardNumber());
        assertEquals(12, card.getMonth());
        assertEquals(year, card.getNormalizedYear());
        assertEquals("123", card.getCvv());
        assertEquals("94107", card.getZip());
    }

    @Test
    public void scannedAmexIsTakenAndInvalidNumberShakes() {
        // As card.io fills it: the number, then month digits followed by a four-digit year.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        mInputView.setNumber("378282246310005");
        // One month digit followed by a four-digit year, so the view must read month 3, as checked
        // at 184.
        mInputView.setExpiration("3" + year);
        ((EditText) mInputView.findViewById(R.id.cci_card_cvv)).setText("1234");

        // A 15-digit Amex number is grouped 4-6-5, unlike the 4-4-4-4 Visa grouping.
        assertEquals("3782 822463 10005", mNumber.getText().toString());
        assertTrue(mInputView.hasCard());
        CreditCard card = mInputView.getCard();
        assertEquals(3, card.getMonth());
        assertEquals(year, card.getNormalizedYear());
        assertEquals("1234", card.getCvv());
        // The zip was never filled, yet hasCard held, so the card is taken without one.
        assertNull(card.getZip());

        // Back to the number through the last four, then a number failing the Luhn check.
        mInputView.findViewById(R.id.cci_card_last_four).performClick();
        // The click on the last four adds the trailing "number" step.
        assertEquals("[number, details, number]", mSteps.toString());
        mNumber.setText("4242424242424241");

        // A full-length number that fails the Luhn check shakes the field instead of moving on, so
        // mSteps stays as it was.
        assertTrue(mNumber.getAnimation() instanceof ShakeAnimation);
        assertTrue(mNumber.isShown());
        assertFalse(mInputView.hasCard());
        assertEquals("[number, details, number]", mSteps.toString());
    }
}

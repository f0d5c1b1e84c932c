/*
 * setUp registers a fresh card at the first site, launches the app and opens the charge fragment
 * by its drawer title, so every test starts with a zero balance. Tests pick an amount with a radio
 * button, press pay, hand a PayPal result back to the main activity with receiveResult and then
 * check the alert message, the ".savedforlater" preference and the balance read directly from the
 * service. A RESULT_OK without a confirmation books nothing and keeps the payment as
 * "amount;fee;method"; a kept payment blocks further payments until a new MainActivity start sends
 * it.
 */
package de.alvitix.codebase;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.app.AppCompatActivity;
import android.widget.RadioButton;

import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import de.alvitix.codebase.activities.MainActivity;
import de.alvitix.codebase.fragments.ChargeCardFragment;
import de.alvitix.codebase.model.api.CardBalanceInfo;
import de.alvitix.codebase.prefs.SharedPreference;
import de.alvitix.codebase.utils.DeviceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Charging the card through PayPal. */
@RunWith(RobolectricTestRunner.class)
public class ChargeCardTest {

    /**
     * Replaced in setUp before each test.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        main = (MainActivity) AppHost.launchWithCard();
        AppHost.clickDrawer(main, main.getString(R.string.fragment_chargecard_title));
        assertTrue(AppHost.shownFragment(main) instanceof ChargeCardFragment);
    }

    @Test
    public void unpaidAnswerBooksNothingAndAPaidOneChargesTheCard() throws Exception {
        String cardNo = AppHost.pref(SharedPreference.PREFERENCE_CARD_NO);
        Intent payPal = pay(R.id.chargelevel02);
        // Under Robolectric the PayPal activity finishes at once, and its result code and intent
        // are what main receives on the next line.
        Activity payment = AppHost.start(payPal);
        assertTrue(payment.isFinishing());
        shadowOf(main).receiveResult(payPal, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        // The unpaid answer shows the cancelled message.
        assertEquals(main.getString(R.string.error_payment_cancelled), AppHost.latestMessage());
        AppHost.settle(500);
        // The settle lets any request run, and the balance must still be the new card's "0.00".
        assertEquals("0.00", balance(cardNo));

        payPal = pay(R.id.chargelevel02);
        // A default-constructed confirmation is enough for the result to count as paid.
        Intent paid = new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION, new PaymentConfirmation());
        shadowOf(main).receiveResult(payPal, Activity.RESULT_OK, paid);
        // Booking answers in the background, so the test waits for the success message.
        AppHost.waitFor(() -> main.getString(R.string.payment_successful).equals(AppHost.latestMessage()));
        // Level 02 books 20.00.
        assertEquals("20.00", balance(cardNo));
        // An empty value means no payment is kept.
        assertEquals("", SharedPreference.getInstance().getPreference(".savedforlater"));
    }

    @Test
    public void feeMethodsFixedBalancedNone() throws Exception {
        // With no level picked the press only shows an error and starts no PayPal activity.
        main.findViewById(R.id.button_paypal).performClick();
        assertEquals(main.getString(R.string.error_no_level_picked), AppHost.latestMessage());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Each pair is a fee method and the value kept for level 01 (10.00): FIXED keeps a fee of
        // 0.50, BALANCED 0.71 and NONE 0.00.
        String[][] cases = {{"FIXED", "10.00;0.50;PayPal"}, {"BALANCED", "10.00;0.71;PayPal"}, {"NONE", "10.00;0.00;PayPal"}};
        for (String[] c : cases) {
            feeMethod(c[0]);
            Intent payPal = pay(R.id.chargelevel01);
            // paid without a confirmation: the payment is only kept for later
            shadowOf(main).receiveResult(payPal, Activity.RESULT_OK, new Intent());
            // c[0] is the assertion message, so a failure names the fee method.
            assertEquals(c[0], c[1], SharedPreference.getInstance().getPreference(".savedforlater"));
            // Clearing the kept payment is needed, because a kept one blocks the next case's
            // payment.
            SharedPreference.getInstance().savePreference(".savedforlater", "");
        }
    }

    @Test
    public void aPaymentKeptForLaterBlocksTheNextAndIsSentOnTheNextStart() throws Exception {
        String cardNo = AppHost.pref(SharedPreference.PREFERENCE_CARD_NO);
        // Level 01 paid without confirmation is kept, not booked.
        shadowOf(main).receiveResult(pay(R.id.chargelevel01), Activity.RESULT_OK, new Intent());
        ((RadioButton) main.findViewById(R.id.chargelevel02)).setChecked(true);
        main.findViewById(R.id.button_paypal).performClick();
        // The second payment is refused with queue_not_empty, starts no PayPal activity and leaves
        // the balance at "0.00".
        assertEquals(main.getString(R.string.queue_not_empty), AppHost.latestMessage());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("0.00", balance(cardNo));

        // A new MainActivity start sends the kept payment; the test waits until the preference
        // empties and the balance shows 10.00.
        AppHost.start(new Intent(main, MainActivity.class));
        AppHost.waitFor(() -> SharedPreference.getInstance().getPreference(".savedforlater").isEmpty());
        assertEquals("10.00", balance(cardNo));
    }

    /** Picks the amount, presses pay and returns the PayPal intent that the fragment started. */
    private Intent pay(int level) {
        ((RadioButton) main.findViewById(level)).setChecked(true);
        // Pressing pay must start PaymentActivity with a payment extra, which the next lines
        // assert.
        main.findViewById(R.id.button_paypal).performClick();
        Intent payPal = shadowOf(main).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), payPal.getComponent().getClassName());
        assertNotNull(payPal.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT));
        return payPal;
    }

    /** Lets the activity's resources answer fee_method with the given value (string resources are fixed at build time). */
    private void feeMethod(String method) throws Exception {
        // The subclass answers getString for fee_method with the given value and delegates every
        // other id to the base resources.
        Resources base = main.getResources();
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.fee_method ? method : super.getString(id);
            }
        };
        // Setting AppCompatActivity's private mResources field makes main.getResources return this
        // object, so fee_method lookups through main's resources see the value.
        Field field = AppCompatActivity.class.getDeclaredField("mResources");
        field.setAccessible(true);
        field.set(main, resources);
    }

    /** The card's balance at the service (GetContactBalance through the app's envelope and requester). */
    private static String balance(String cardNo) throws Exception {
        // The balance comes back as text with two decimals, such as "10.00".
        return AppHost.call(CardBalanceInfo.class, "GetContactBalance", "CardNo", cardNo, "DeviceID", DeviceUtils.getDeviceId()).getBalance();
    }
}

/*
 * Each test stores a site and card number before launching, waits for the card state fragment that
 * the service's answer selects, checks the preference flag the app set for that state and then
 * presses the fragment's reset button. The shared helper checks what every reset must lead to: an
 * empty card number, the sites list and a started registration screen.
 */
package de.alvitix.codebase;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.alvitix.codebase.activities.MainActivity;
import de.alvitix.codebase.activities.RegisterActivity;
import de.alvitix.codebase.fragments.CardAlreadyInUseFragment;
import de.alvitix.codebase.fragments.CardDisabledFragment;
import de.alvitix.codebase.fragments.FacilitiesFragment;
import de.alvitix.codebase.model.api.CardBalanceInfo;
import de.alvitix.codebase.model.api.RegisterCardInfo;
import de.alvitix.codebase.model.api.ReregisterInfo;
import de.alvitix.codebase.prefs.SharedPreference;
import de.alvitix.codebase.utils.DeviceUtils;

import static de.alvitix.codebase.AppHost.call;
import static de.alvitix.codebase.AppHost.pref;
import static de.alvitix.codebase.AppHost.setCard;
import static de.alvitix.codebase.AppHost.site;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The service's card state codes switch the main screen to the matching card state screen. */
@RunWith(RobolectricTestRunner.class)
public class CardStateTest {

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
    }

    @Test
    public void disabledCardShowsItsScreenAndResetLeadsToRegistration() throws Exception {
        // The demo card of data.xml that the service refuses as disabled.
        setCard(site(1), "20200000815");
        // launch follows the launcher activity to its next activity, which this cast requires to
        // be MainActivity.
        MainActivity main = (MainActivity) AppHost.launch();
        // waitFor runs the main looper for up to 15 seconds while the service answers.
        AppHost.waitFor(() -> AppHost.shownFragment(main) instanceof CardDisabledFragment);
        assertEquals("1", pref(SharedPreference.PREFERENCE_CARD_IS_DISABLED));
        // The refused card number must be among the fragment's visible texts.
        assertTrue(AppHost.texts(AppHost.shownFragment(main).getView()).contains("20200000815"));

        AppHost.shownFragment(main).getView().findViewById(R.id.button_reset).performClick();
        showsRegistration(main);
    }

    @Test
    public void cardTakenByAnotherDeviceShowsInUseScreenWithSupportMailAndReset() throws Exception {
        // The site entry splits into prefix, endpoint, GUID and display name, so nord[2] is the
        // GUID sent as SiteID.
        String[] nord = site(0);
        // call reads the endpoint from the preferences, so the site must be stored before
        // registering.
        setCard(nord, "");
        String device = DeviceUtils.getDeviceId();
        RegisterCardInfo card = call(RegisterCardInfo.class, "SetRegisterCard", "SiteID", nord[2], "DeviceID", device);
        // Re-registered with its password and then used on another device.
        assertEquals("OK", call(ReregisterInfo.class, "GetReregisterApp", "cardNumber", card.getCardNo(), "password", card.getPassword()).getStatus());
        // The balance query from the device ID "neues-geraet" is what the test name calls using
        // the card on another device.
        assertEquals("OK", call(CardBalanceInfo.class, "GetContactBalance", "CardNo", card.getCardNo(), "DeviceID", "neues-geraet").getErrorCode());

        setCard(nord, card.getCardNo());
        MainActivity main = (MainActivity) AppHost.launch();
        AppHost.waitFor(() -> AppHost.shownFragment(main) instanceof CardAlreadyInUseFragment);
        assertEquals("1", pref(SharedPreference.PREFERENCE_CARD_ALREADY_IN_USE));

        AppHost.shownFragment(main).getView().findViewById(R.id.button_email_support).performClick();
        // The mail intent is taken off the started list here, so the next started intent checked
        // by showsRegistration is the one that reset causes.
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The recipient is exactly the ws_support_email resource as a one-element array.
        assertArrayEquals(new String[]{main.getString(R.string.ws_support_email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(card.getCardNo()));
        // The subject names the card and the body this device's ID.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(device));

        AppHost.shownFragment(main).getView().findViewById(R.id.button_reset).performClick();
        showsRegistration(main);
    }

    /** After a reset the card is gone, the sites are shown and the registration screen opens. */
    private static void showsRegistration(MainActivity main) {
        AppHost.waitFor(() -> AppHost.shownFragment(main) instanceof FacilitiesFragment);
        // The card preference reads as an empty string after reset, not null.
        assertEquals("", pref(SharedPreference.PREFERENCE_CARD_NO));
        assertEquals(RegisterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}

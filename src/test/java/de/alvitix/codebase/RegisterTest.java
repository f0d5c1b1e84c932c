/*
 * Drives the registration screen under Robolectric against the card service that AppHost calls. It
 * covers three flows: a new card after the terms and the site question, a card taken from a
 * scanned QR code, and reregistration with an existing number and password. Each flow starts in
 * openRegistration, which launches the main screen and opens the intent it starts. Each flow ends
 * in backToMain and showsVirtualCard, which hand RESULT_OK back and wait for the card view. The
 * qrCode helper builds the code that DicoUtils.getValidCardNo checks, so the last test can shift
 * its time stamp one field at a time.
 */
package de.alvitix.codebase;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import de.alvitix.codebase.activities.MainActivity;
import de.alvitix.codebase.activities.RegisterActivity;
import de.alvitix.codebase.fragments.VirtualCardFragment;
import de.alvitix.codebase.model.api.RegisterCardInfo;
import de.alvitix.codebase.model.api.ReregisterInfo;
import de.alvitix.codebase.prefs.SharedPreference;
import de.alvitix.codebase.utils.DeviceUtils;
import de.alvitix.codebase.utils.DicoUtils;
import de.greenrobot.event.EventBus;

import static de.alvitix.codebase.AppHost.call;
import static de.alvitix.codebase.AppHost.pref;
import static de.alvitix.codebase.AppHost.site;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A fresh install gets its card on the registration screen; the QR code rule. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * openRegistration sets the main screen, the intent it started and the registration screen it
     * opened; backToMain and showsVirtualCard read them, so each flow must call openRegistration
     * first.
     */
    private MainActivity main;
    private Intent toRegister;
    private RegisterActivity register;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts from the state AppHost.prepare sets up.
        AppHost.prepare();
    }

    @Test
    public void newCardAfterTermsAndSiteQuestionShowsItsPasswordOnceAndTheVirtualCard() throws Exception {
        openRegistration();
        // The first click on register shows a dialog with an accept button; accepting it leads on
        // to the question which site to use.
        register.findViewById(R.id.button_register).performClick();
        latestDialog().findViewById(R.id.button_accept).performClick();
        AlertDialog siteQuestion = latestDialog();
        assertEquals(text(R.string.msg_set_site), shadowOf(siteQuestion).getMessage().toString());
        // Each dialog's positive button is pressed and the main looper idled, because the dialog
        // listeners run from it.
        press(siteQuestion);
        press(latestDialog());

        // Keeps the success text up to its first %1$s placeholder, so the shown message can be
        // matched and the generated password cut out after it.
        String prefix = text(R.string.register_msg_success).split("%1\\$s")[0];
        AppHost.waitFor(() -> AppHost.latestMessage().startsWith(prefix));
        String cardNo = pref(SharedPreference.PREFERENCE_CARD_NO);
        // The number must be 11 digits starting with 101; it is passed as the assert message so a
        // failure shows the actual value.
        assertTrue(cardNo, cardNo.matches("101\\d{8}"));
        // The password is the first whitespace-separated word after the prefix; a successful
        // reregistration with it shows it is the card's real password.
        String password = AppHost.latestMessage().substring(prefix.length()).split("\\s")[0];
        assertEquals("OK", call(ReregisterInfo.class, "GetReregisterApp", "cardNumber", cardNo, "password", password).getStatus());

        press(latestDialog());
        backToMain();
        showsVirtualCard(cardNo);

        Fragment registerFragment = AppHost.shownFragment(register);
        register.getSupportFragmentManager().beginTransaction().remove(registerFragment).commitNow();
        // Once removed, the fragment must no longer be registered on the EventBus, or it would
        // keep receiving events after leaving the screen.
        assertFalse(EventBus.getDefault().isRegistered(registerFragment));
    }

    @Test
    public void scannedQrCodeGivesTheCardAndItsSite() throws Exception {
        // Granted up front, so a missing permission is not what keeps the scanner from starting.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        openRegistration();
        String[] sued = site(1);
        // Registers a card at the second site for this device directly with the service, so a QR
        // code for it can be scanned.
        String cardNo = call(RegisterCardInfo.class, "SetRegisterCard", "SiteID", sued[2], "DeviceID", DeviceUtils.getDeviceId()).getCardNo();
        register.findViewById(R.id.button_scan).performClick();
        latestDialog().findViewById(R.id.button_accept).performClick();
        // Only the click after the acceptance dialog starts the scanner intent.
        register.findViewById(R.id.button_scan).performClick();
        Intent scanner = shadowOf(register).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());

        Calendar now = Calendar.getInstance();
        Calendar stale = Calendar.getInstance();
        // 25 hours back lies outside the 24-hour window, so this code must be refused.
        stale.add(Calendar.HOUR_OF_DAY, -25);
        shadowOf(register).receiveResult(scanner, Activity.RESULT_OK, scanned(qrCode(stale, cardNo)));
        // Idled so the refusal message is posted to the window before its texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Refused: the invalid-code text is shown, the screen stays open and no card number is
        // stored.
        assertTrue(AppHost.texts(register.getWindow().getDecorView()).contains(text(R.string.msg_invalid_qrcode)));
        assertFalse(register.isFinishing());
        assertEquals("", pref(SharedPreference.PREFERENCE_CARD_NO));

        register.findViewById(R.id.button_scan).performClick();
        // A code stamped now is accepted, and the card number plus the second site's endpoint and
        // GUID land in the preferences.
        shadowOf(register).receiveResult(shadowOf(register).getNextStartedActivity(), Activity.RESULT_OK, scanned(qrCode(now, cardNo)));
        assertEquals(cardNo, pref(SharedPreference.PREFERENCE_CARD_NO));
        assertEquals(sued[1], pref(SharedPreference.WS_ENDPOINT));
        assertEquals(sued[2], pref(SharedPreference.WS_GUID));
        backToMain();
        showsVirtualCard(cardNo);
    }

    @Test
    public void reregistrationTellsEachRefusalAndTakesTheCardWithTheRightPassword() throws Exception {
        openRegistration();
        // The card is registered for a different device id, so only its number and password link
        // it to this device.
        RegisterCardInfo card = call(RegisterCardInfo.class, "SetRegisterCard", "SiteID", site(0)[2], "DeviceID", "altes-geraet");
        // Each row holds card number, password and expected message: wrong password, unknown
        // number, empty fields, then the right pair.
        String[][] attempts = {
                {card.getCardNo(), "falsch", text(R.string.msg_wrongpw)},
                {"10100000000", card.getPassword(), text(R.string.msg_nocard)},
                {"", "", text(R.string.msg_wrongdata)},
                {card.getCardNo(), card.getPassword(), text(R.string.msg_success_reconnect)}};
        for (int i = 0; i < attempts.length; i++) {
            String[] attempt = attempts[i];
            register.findViewById(R.id.button_reregister).performClick();
            // The acceptance dialog appears only on the first reregister click.
            if (i == 0) {
                latestDialog().findViewById(R.id.button_accept).performClick();
            }
            // The dialog fragment is found by its tag; its two fields are filled and then applied.
            DialogFragment dialog = AppHost.dialogFragment(register, "ReregisterCardDialogFragment");
            ((EditText) dialog.getView().findViewById(R.id.edit_connectcardno)).setText(attempt[0]);
            ((EditText) dialog.getView().findViewById(R.id.edit_connectpassword)).setText(attempt[1]);
            dialog.getView().findViewById(R.id.button_apply_connect).performClick();
            AppHost.waitFor(() -> attempt[2].equals(AppHost.latestMessage()));
            // The stored card number stays empty after each refusal and is set only after the
            // last, correct attempt.
            assertEquals(i < attempts.length - 1 ? "" : card.getCardNo(),
                    pref(SharedPreference.PREFERENCE_CARD_NO));
            // Dismisses the message dialog before the next round.
            press(latestDialog());
        }
        backToMain();
        showsVirtualCard(card.getCardNo());
    }

    @Test
    public void qrCodeGivesTheCardNumberOnlyWhenWellFormedAndFromTheLast24Hours() {
        Calendar now = Calendar.getInstance();
        String valid = qrCode(now, "10100004711");
        // Surrounding spaces are trimmed before the check.
        assertEquals("10100004711", DicoUtils.getValidCardNo(" " + valid + " "));
        // The code is 20 characters for an 11-digit card; at 3 Feb 2024 04:05 it is 034,
        // 10100004711, 2, 0405, 4, giving 03410100004711204054, so 19 and 21 characters are
        // refused.
        assertEquals("wrong length", "", DicoUtils.getValidCardNo(valid.substring(0, 19)));
        assertEquals("wrong length", "", DicoUtils.getValidCardNo(valid + "0"));
        // Positions 15 and 16 hold the hour; letters there must fail.
        assertEquals("non-digits", "", DicoUtils.getValidCardNo(valid.substring(0, 15) + "ab" + valid.substring(17)));
        // A year one back changes the year digits, which must not match the current year.
        assertEquals("other year", "", cardOf(now, Calendar.YEAR, -1));
        assertEquals("older than 24 h", "", cardOf(now, Calendar.HOUR_OF_DAY, -25));
        // Two hours ahead counts as not yet valid.
        assertEquals("in the future", "", cardOf(now, Calendar.HOUR_OF_DAY, 2));
        // the virtual card's own code
        AppHost.setCard(site(0), "10100004711");
        // The QR information the app builds for the set card passes the same check.
        assertEquals("10100004711", DicoUtils.getValidCardNo(DicoUtils.getQrCodeInformation()));
    }

    private static String cardOf(Calendar now, int field, int amount) {
        // Cloned so that the caller's shared time stays unchanged across the calls.
        Calendar at = (Calendar) now.clone();
        at.add(field, amount);
        return DicoUtils.getValidCardNo(qrCode(at, "10100004711"));
    }

    /** Fresh install: the app opens the registration screen over the main screen. */
    private void openRegistration() throws Exception {
        // On a fresh install the main screen starts the registration screen; that intent is taken
        // from the started queue and opened.
        main = (MainActivity) AppHost.launch();
        toRegister = shadowOf(main).getNextStartedActivity();
        register = (RegisterActivity) AppHost.start(toRegister);
    }

    /** The registration screen finished with RESULT_OK; Android hands that to the main screen. */
    private void backToMain() {
        assertTrue(register.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        // Robolectric does not pass results between activities by itself, so the main screen gets
        // RESULT_OK for the same intent it started.
        shadowOf(main).receiveResult(toRegister, Activity.RESULT_OK, null);
    }

    private void showsVirtualCard(String cardNo) {
        // Waits until the main screen shows a VirtualCardFragment whose texts include this number.
        AppHost.waitFor(() -> AppHost.shownFragment(main) instanceof VirtualCardFragment
                && AppHost.texts(AppHost.shownFragment(main).getView()).contains(cardNo));
        // After another second, the card view must still be the shown fragment and not replaced.
        AppHost.settle(1000);
        assertTrue(AppHost.shownFragment(main) instanceof VirtualCardFragment);
    }

    /** What the scanner app returns for a QR code. */
    private static Intent scanned(String contents) {
        // Extras are named as the ZXing scanner returns them, matching the SCAN action checked
        // above.
        return new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
    }

    /** Day of year, card number, tens digit of the year, HHmm, units digit of the year, 2 more. */
    private static String qrCode(Calendar at, String cardNo) {
        // charAt(2) and charAt(3) are the tens and units digits, so a four-digit year is assumed.
        String year = String.valueOf(at.get(Calendar.YEAR));
        // Day of year is zero-padded to 3 digits, hour and minute to 2 each.
        return String.format("%03d%s%s%02d%02d%s", at.get(Calendar.DAY_OF_YEAR), cardNo, year.charAt(2),
                at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), year.charAt(3));
    }

    /** The dialog's OK button; its listener runs from the looper. */
    private static void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        // Robolectric's most recently shown AlertDialog, whichever screen showed it.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}

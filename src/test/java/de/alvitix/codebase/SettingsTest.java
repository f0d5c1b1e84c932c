/*
 * Drives the settings screen of the main activity against the card service. Choosing a site stores
 * its endpoint and GUID, the help button opens the manual link, and reset drops the card and
 * starts registration again. Passwords can be changed and a new one requested by mail. The
 * password test registers its card and contact email through the service before launch, so the
 * mail can be found in the service store's outbox. changePassword fills and applies the change
 * dialog, and the caller waits for the message that results.
 */
package de.alvitix.codebase;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import cardservice.CardService;
import de.alvitix.codebase.activities.MainActivity;
import de.alvitix.codebase.activities.RegisterActivity;
import de.alvitix.codebase.fragments.FacilitiesFragment;
import de.alvitix.codebase.fragments.SettingsFragment;
import de.alvitix.codebase.model.api.CardInfoResult;
import de.alvitix.codebase.model.api.RegisterCardInfo;
import de.alvitix.codebase.model.api.ReregisterInfo;
import de.alvitix.codebase.prefs.SharedPreference;
import de.alvitix.codebase.utils.DeviceUtils;

import static de.alvitix.codebase.AppHost.call;
import static de.alvitix.codebase.AppHost.pref;
import static de.alvitix.codebase.AppHost.setCard;
import static de.alvitix.codebase.AppHost.site;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
    }

    @Test
    public void siteChoiceHelpLinkAndReset() throws Exception {
        MainActivity main = (MainActivity) AppHost.launchWithCard();
        // Opens the settings fragment on the launched main screen; its views are used directly
        // below.
        Fragment settings = AppHost.open(main, SettingsFragment.class);

        ((Spinner) settings.getView().findViewById(R.id.spinner_site)).setSelection(1);
        // Saving the spinner's second entry must store the endpoint and GUID that site(1) lists
        // and show the site-saved message.
        settings.getView().findViewById(R.id.button_savesite).performClick();
        String[] sued = site(1);
        assertEquals(sued[1], pref(SharedPreference.WS_ENDPOINT));
        assertEquals(sued[2], pref(SharedPreference.WS_GUID));
        assertEquals(main.getString(R.string.msg_site_saved), AppHost.latestMessage());

        settings.getView().findViewById(R.id.button_help).performClick();
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // Help opens the manual link from the string resources with ACTION_VIEW.
        assertEquals(Uri.parse(main.getString(R.string.manual_link)), help.getData());

        settings.getView().findViewById(R.id.newbutton_reset).performClick();
        // Reset asks for confirmation; the positive button's listener runs from the looper, which
        // is why the looper is idled next.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After reset the main screen falls back to the sites page, the card number is empty and
        // the registration screen is started again.
        AppHost.waitFor(() -> AppHost.shownFragment(main) instanceof FacilitiesFragment);
        assertEquals("", pref(SharedPreference.PREFERENCE_CARD_NO));
        assertEquals(RegisterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changePasswordAndRequestANewOneByMail() throws Exception {
        String[] nord = site(0);
        // The first site is set with no card, so a card can be registered before the app starts.
        setCard(nord, "");
        RegisterCardInfo card = call(RegisterCardInfo.class, "SetRegisterCard", "SiteID", nord[2], "DeviceID", DeviceUtils.getDeviceId());
        // The address carries the card number, so it is unique to this card and can be found in
        // the outbox.
        String email = "kunde." + card.getCardNo() + "@example.de";
        assertEquals("OK", call(CardInfoResult.class, "SetContactInfoNEW", "CardNo", card.getCardNo(),
                "DeviceID", DeviceUtils.getDeviceId(), "Email", email).getErrorCode());
        // The new card is stored before launch, so the settings act on it.
        setCard(nord, card.getCardNo());
        MainActivity main = (MainActivity) AppHost.launch();
        Fragment settings = AppHost.open(main, SettingsFragment.class);
        String failed = main.getString(R.string.msg_change_password_failed);
        String changed = main.getString(R.string.msg_changed_password_successfully);

        // A wrong old password must bring up the failure text.
        changePassword(main, settings, "falsch", "neu-12345");
        AppHost.waitFor(() -> AppHost.texts(main.getWindow().getDecorView()).contains(failed));
        // AppMsg shows one message at a time: let the first one run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The right old password is the one the service handed out at registration.
        changePassword(main, settings, card.getPassword(), "neu-12345");
        AppHost.waitFor(() -> AppHost.texts(main.getWindow().getDecorView()).contains(changed));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The service now accepts the new password for this card.
        assertEquals("OK", call(ReregisterInfo.class, "GetReregisterApp", "cardNumber", card.getCardNo(), "password", "neu-12345").getStatus());

        settings.getView().findViewById(R.id.button_newpassword).performClick();
        // The request dialog is found by its tag; the contact address set above is typed into it.
        DialogFragment request = AppHost.dialogFragment(main, "RequestNewPasswordDialogFragment");
        ((EditText) request.getView().findViewById(R.id.edit_connection)).setText(email);
        request.getView().findViewById(R.id.button_apply).performClick();
        AppHost.waitFor(() -> AppHost.texts(main.getWindow().getDecorView()).contains(main.getString(R.string.msg_request_new_password_successful)));
        // The service writes sent mail to its store's outbox file. It must hold a mail to the
        // contact address with the German new-password text for this card.
        String mails = new String(Files.readAllBytes(CardService.running().store().outbox()), StandardCharsets.UTF_8);
        assertTrue(mails.contains(email) && mails.contains("Kundenkarte " + card.getCardNo() + " wurde ein neues Passwort"));
    }

    private static void changePassword(MainActivity main, Fragment settings, String old, String changed) {
        // Each call opens a fresh change dialog, found by its tag.
        settings.getView().findViewById(R.id.newbutton_password).performClick();
        DialogFragment dialog = AppHost.dialogFragment(main, "ChangePasswordDialogFragment");
        ((EditText) dialog.getView().findViewById(R.id.edit_oldpassword)).setText(old);
        ((EditText) dialog.getView().findViewById(R.id.edit_newpassword)).setText(changed);
        ((EditText) dialog.getView().findViewById(R.id.edit_newpassword_repeat)).setText(changed);
        // The new password is typed into both fields, so they always agree and only the old
        // password decides the result.
        dialog.getView().findViewById(R.id.button_apply).performClick();
    }
}

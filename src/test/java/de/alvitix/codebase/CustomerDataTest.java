/*
 * Robolectric test that drives the customer data form of an app launched with a card. It checks
 * that the form starts with the stored card number in upper case and an empty first name. It then
 * fills the fields and the birthday through the date picker and saves from the menu, which first
 * shows the privacy policy dialog. After leaving and reopening the form, it checks that the
 * entered values come back and that the contact-info call returns the chosen salutation code. Each
 * step that finishes later is awaited through AppHost rather than asserted at once.
 */
package de.alvitix.codebase;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.alvitix.codebase.activities.MainActivity;
import de.alvitix.codebase.fragments.CustomerDataFragment;
import de.alvitix.codebase.fragments.VirtualCardFragment;
import de.alvitix.codebase.model.api.CardContactInfo;
import de.alvitix.codebase.prefs.SharedPreference;
import de.alvitix.codebase.utils.DeviceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Customer data loaded, edited (birthday picker), saved behind the privacy policy, loaded again. */
@RunWith(RobolectricTestRunner.class)
public class CustomerDataTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Each test starts from AppHost.prepare and a main activity holding a card; the short
        // settle gives the launch time to run before the form is opened.
        AppHost.prepare();
        main = (MainActivity) AppHost.launchWithCard();
        AppHost.settle(500);
    }

    /**
     * Casts whatever view has the id, so a wrong id gives null and a NullPointerException at the
     * caller, and a non-EditText gives a ClassCastException.
     */
    private static EditText edit(View form, int id) {
        return (EditText) form.findViewById(id);
    }

    @Test
    public void editedDataIsSavedBehindThePolicyAndLoadedAgain() throws Exception {
        View form = AppHost.open(main, CustomerDataFragment.class).getView();
        // Typing before the first name field is enabled would race the form's loading, so the test
        // waits for it before reading or changing anything.
        AppHost.waitFor(() -> edit(form, R.id.edit_name1).isEnabled());
        // The card number field shows the stored card number upper-cased, so the expected value
        // applies toUpperCase to the preference.
        assertEquals(SharedPreference.getInstance().getPreference(SharedPreference.PREFERENCE_CARD_NO).toUpperCase(),
                edit(form, R.id.edit_cardno).getText().toString());
        assertEquals("", edit(form, R.id.edit_name1).getText().toString());

        ((Spinner) form.findViewById(R.id.spinner_salution)).setSelection(2);
        edit(form, R.id.edit_name1).setText("Erika");
        edit(form, R.id.edit_name2).setText("Musterfrau");
        edit(form, R.id.edit_street).setText("Lindenallee 7");
        edit(form, R.id.edit_email).setText("erika@example.de");
        edit(form, R.id.edit_numberplate).setText("KS-EM 42");

        // Clicking the birthday button is what opens the DatePickerDialog, which is then fetched
        // as the latest dialog.
        form.findViewById(R.id.button_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 3 is April and the field below reads
        // 12.04.1984 in day.month.year form.
        picker.updateDate(1984, 3, 12);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> edit(form, R.id.edit_birthday).getText().toString().equals("12.04.1984"));

        // The newest privacy policy is not yet accepted for this card: saving asks first.
        shadowOf(main).clickMenuItem(R.id.action_save);
        // Saving without an accepted policy leaves the policy dialog as the latest one; the test
        // checks that it shows and carries the PP_hint text.
        Dialog policy = ShadowDialog.getLatestDialog();
        assertTrue(policy.isShowing());
        assertTrue(AppHost.texts(policy.getWindow().getDecorView()).contains(main.getString(R.string.PP_hint)));
        policy.findViewById(R.id.button_accept).performClick();
        String saved = main.getString(R.string.msg_save_customer_data_successful);
        // Success is seen only as the save message appearing somewhere in the activity's window,
        // so the wait scans all texts of the decor view.
        AppHost.waitFor(() -> AppHost.texts(main.getWindow().getDecorView()).contains(saved));

        // Switching to another screen first makes the second open build a fresh form, so the
        // values must come from loading and not from the typed widgets.
        AppHost.open(main, VirtualCardFragment.class);
        View again = AppHost.open(main, CustomerDataFragment.class).getView();
        AppHost.waitFor(() -> edit(again, R.id.edit_name1).getText().toString().equals("Erika"));
        // Spinner index 2, chosen above, reads back as the mister string.
        assertEquals(main.getString(R.string.mister), ((Spinner) again.findViewById(R.id.spinner_salution)).getSelectedItem());
        // The service is asked directly with card number and device id, to show the stored
        // salutation code is M and not the displayed text.
        assertEquals("M", AppHost.call(CardContactInfo.class, "GetContactInfoNEW", "CardNo",
                SharedPreference.getInstance().getPreference(SharedPreference.PREFERENCE_CARD_NO), "DeviceID", DeviceUtils.getDeviceId()).getSalution());
        assertEquals("Musterfrau", edit(again, R.id.edit_name2).getText().toString());
        assertEquals("12.04.1984", edit(again, R.id.edit_birthday).getText().toString());
        assertEquals("Lindenallee 7", edit(again, R.id.edit_street).getText().toString());
        assertEquals("erika@example.de", edit(again, R.id.edit_email).getText().toString());
        assertEquals("KS-EM 42", edit(again, R.id.edit_numberplate).getText().toString());
    }
}

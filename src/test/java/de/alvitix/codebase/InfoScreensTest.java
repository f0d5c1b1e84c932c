/*
 * Robolectric tests of the imprint, privacy policy and terms screens and of how MainActivity
 * handles the terms, observed through the default shared preferences. The keys read here include
 * CURRENT_TOS, CURRENT_TOS_VERSION, TOS_OK_VERSION, LAST_CHECK_TOS and NEED_TOS_CHECK. One test
 * walks the drawer screens and checks that the imprint fragment leaves the EventBus when removed.
 * One launches twice to decline and then accept the terms dialog. One overwrites the stored terms
 * and runs the weekly check against a table of last-check values. Helpers find the terms dialog by
 * its owning activity and run a single check.
 */
package de.alvitix.codebase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import de.alvitix.codebase.activities.MainActivity;
import de.alvitix.codebase.fragments.ImprintFragment;
import de.alvitix.codebase.fragments.PPFragment;
import de.alvitix.codebase.fragments.TOSFragment;
import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The imprint, privacy policy and terms screens, and the terms check on start. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    /**
     * Milliseconds per day as a long, so days * DAY in daysAgo is computed in long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
    }

    @Test
    public void drawerShowsImprintPolicyAndTheNewestTerms() throws Exception {
        MainActivity main = (MainActivity) AppHost.launch();
        // The launch stores the current terms text in the background, so the screens are opened
        // only once CURRENT_TOS holds it.
        AppHost.waitFor(() -> prefs().getString("CURRENT_TOS", "").startsWith("Allgemeine Geschäftsbedingungen der Waschpark-Kundenkarte"));

        ImprintFragment imprintFragment = AppHost.open(main, ImprintFragment.class);
        View imprint = imprintFragment.getView();
        // The logo is set after the view exists, so the wait is on its drawable.
        AppHost.waitFor(() -> ((ImageView) imprint.findViewById(R.id.image_dico_logo)).getDrawable() != null);
        assertTrue(AppHost.texts(imprint).contains("Version: 1.0"));
        // The policy screen shows exactly two texts, the version line and the built-in first_pp
        // string.
        assertEquals(Arrays.asList("Version: 1.0", main.getString(R.string.first_pp)), AppHost.texts(AppHost.open(main, PPFragment.class).getView()));
        assertEquals(Arrays.asList("Version: 1.0", prefs().getString("CURRENT_TOS", "")), AppHost.texts(AppHost.open(main, TOSFragment.class).getView()));

        // After commitNow the fragment has gone through its teardown, which must unregister it
        // from the default EventBus.
        main.getSupportFragmentManager().beginTransaction().remove(imprintFragment).commitNow();
        assertFalse(EventBus.getDefault().isRegistered(imprintFragment));
    }

    @Test
    public void termsDialogOnStartFinishesWhenDeclinedAndStoresTheAcceptedVersion() throws Exception {
        // A launch with a card and nothing accepted shows the terms dialog; its title is the menu
        // name plus the version.
        MainActivity first = (MainActivity) AppHost.launchWithCard();
        AlertDialog declined = termsDialog(first);
        assertEquals(first.getString(R.string.menu_tos) + ", Version: 1.0", String.valueOf(shadowOf(declined).getTitle()));
        declined.findViewById(R.id.button_deny).performClick();
        // Denying finishes the activity and stores no accepted version.
        assertTrue(first.isFinishing());
        assertEquals("", prefs().getString("TOS_OK_VERSION", ""));

        // A fresh prepare and launch give a second activity; termsDialog filters by activity
        // because the first one's dialog is still among the shown dialogs.
        AppHost.prepare();
        MainActivity second = (MainActivity) AppHost.launch();
        AlertDialog accepted = termsDialog(second);
        accepted.findViewById(R.id.button_accept).performClick();
        assertFalse(accepted.isShowing());
        assertFalse(second.isFinishing());
        assertEquals("1.0", prefs().getString("TOS_OK_VERSION", ""));
        // Once 1.0 is accepted, getNeedToShowTOS adds no dialog, which the unchanged count of
        // shown dialogs proves.
        int shown = ShadowDialog.getShownDialogs().size();
        second.getNeedToShowTOS();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void storedTermsAreReplacedWhenUnsetAndTheCheckIsDueAfterAWeek() throws Exception {
        MainActivity main = (MainActivity) AppHost.launch();
        // The stored terms are set to other values, and getTOSUpToDate replaces them with the
        // built-in first_tos text and version. The policy keys PP_GEN and PP_VERSION keep what was
        // written.
        prefs().edit().putString("CURRENT_TOS", "XxX").putString("CURRENT_TOS_VERSION", "2.0")
                .putString("PP_GEN", "Eigene Erklärung").putString("PP_VERSION", "3.0").commit();
        main.getTOSUpToDate();
        assertEquals(main.getString(R.string.first_tos), prefs().getString("CURRENT_TOS", ""));
        assertEquals(main.getString(R.string.first_tos_version), prefs().getString("CURRENT_TOS_VERSION", ""));
        assertEquals("Eigene Erklärung", prefs().getString("PP_GEN", ""));
        assertEquals("3.0", prefs().getString("PP_VERSION", ""));

        // The order of these calls matters: an unreadable date keeps the previous flag, so the
        // fourth check yields 1 only because the 9-day check before it set 1. Empty and .empty
        // give 1, 2 days and today give 0.
        assertEquals("1", tosCheckAfter(main, ""));
        assertEquals("0", tosCheckAfter(main, daysAgo(2)));
        assertEquals("1", tosCheckAfter(main, daysAgo(9)));
        assertEquals("1", tosCheckAfter(main, "kein Datum")); // unreadable: the earlier flag stays
        assertEquals("0", tosCheckAfter(main, daysAgo(0)));
        assertEquals("1", tosCheckAfter(main, ".empty"));
    }

    private static String tosCheckAfter(MainActivity main, String lastCheck) {
        // commit writes synchronously, so getTOSNew reads the new LAST_CHECK_TOS.
        prefs().edit().putString("LAST_CHECK_TOS", lastCheck).commit();
        main.getTOSNew();
        return prefs().getString("NEED_TOS_CHECK", "");
    }

    private static String daysAgo(int days) {
        // Formats the local date days back in day.month.year form; 9 gives the date nine days
        // before now.
        return new SimpleDateFormat("dd.MM.yyyy").format(new Date(System.currentTimeMillis() - days * DAY));
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static AlertDialog termsDialog(MainActivity main) {
        // Picks the shown dialog belonging to this activity that contains an accept button.
        return (AlertDialog) AppHost.shownDialog(d -> activityOf(d.getContext()) == main && d.findViewById(R.id.button_accept) != null);
    }

    private static Context activityOf(Context context) {
        // Dialog contexts are wrappers around the activity, so base contexts are unwrapped until
        // an Activity appears. If there is none, the innermost non-wrapper context is returned and
        // the comparison in termsDialog fails.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }
}

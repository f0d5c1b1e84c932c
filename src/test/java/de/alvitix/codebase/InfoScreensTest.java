package de.alvitix.codebase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11 (imprint, privacy policy, terms) and job 2's terms check on start. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
    }

    @Test
    public void drawerShowsImprintPolicyAndTheNewestTerms() throws Exception {
        MainActivity main = (MainActivity) AppHost.launch();
        AppHost.waitFor(() -> prefs().getString("CURRENT_TOS", "").startsWith("Allgemeine Geschäftsbedingungen der Waschpark-Kundenkarte"));

        View imprint = open(main, 5, ImprintFragment.class);
        AppHost.waitFor(() -> ((ImageView) imprint.findViewById(R.id.image_dico_logo)).getDrawable() != null);
        assertTrue(AppHost.texts(imprint).contains("Version: 1.0"));
        assertEquals(Arrays.asList("Version: 1.0", main.getString(R.string.first_pp)), AppHost.texts(open(main, 6, PPFragment.class)));
        assertEquals(Arrays.asList("Version: 1.0", prefs().getString("CURRENT_TOS", "")), AppHost.texts(open(main, 7, TOSFragment.class)));
    }

    /** Clicks the drawer entry and returns the view of the fragment it shows. */
    private static View open(MainActivity main, int position, Class<?> fragment) {
        clickDrawer(main, position);
        AppHost.waitFor(() -> fragment.isInstance(AppHost.shownFragment(main)));
        return AppHost.shownFragment(main).getView();
    }

    @Test
    public void termsDialogOnStartFinishesWhenDeclinedAndStoresTheAcceptedVersion() throws Exception {
        MainActivity first = (MainActivity) AppHost.launchWithCard();
        AlertDialog declined = termsDialog(first);
        assertEquals(first.getString(R.string.menu_tos) + ", Version: 1.0", String.valueOf(shadowOf(declined).getTitle()));
        declined.findViewById(R.id.button_deny).performClick();
        assertTrue(first.isFinishing());
        assertEquals("", prefs().getString("TOS_OK_VERSION", ""));

        AppHost.prepare();
        MainActivity second = (MainActivity) AppHost.launch();
        AlertDialog accepted = termsDialog(second);
        accepted.findViewById(R.id.button_accept).performClick();
        assertFalse(accepted.isShowing());
        assertFalse(second.isFinishing());
        assertEquals("1.0", prefs().getString("TOS_OK_VERSION", ""));
        int shown = ShadowDialog.getShownDialogs().size();
        second.getNeedToShowTOS();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void storedTermsAreReplacedWhenUnsetAndTheCheckIsDueAfterAWeek() throws Exception {
        MainActivity main = (MainActivity) AppHost.launch();
        prefs().edit().putString("CURRENT_TOS", "XxX").putString("CURRENT_TOS_VERSION", "2.0")
                .putString("PP_GEN", "Eigene Erklärung").putString("PP_VERSION", "3.0").commit();
        main.getTOSUpToDate();
        assertEquals(main.getString(R.string.first_tos), prefs().getString("CURRENT_TOS", ""));
        assertEquals(main.getString(R.string.first_tos_version), prefs().getString("CURRENT_TOS_VERSION", ""));
        assertEquals("Eigene Erklärung", prefs().getString("PP_GEN", ""));
        assertEquals("3.0", prefs().getString("PP_VERSION", ""));

        assertEquals("1", tosCheckAfter(main, ""));
        assertEquals("0", tosCheckAfter(main, daysAgo(2)));
        assertEquals("1", tosCheckAfter(main, daysAgo(9)));
        assertEquals("1", tosCheckAfter(main, "kein Datum")); // unreadable: the earlier flag stays
        assertEquals("0", tosCheckAfter(main, daysAgo(0)));
        assertEquals("1", tosCheckAfter(main, ".empty"));
    }

    private static String tosCheckAfter(MainActivity main, String lastCheck) {
        prefs().edit().putString("LAST_CHECK_TOS", lastCheck).commit();
        main.getTOSNew();
        return prefs().getString("NEED_TOS_CHECK", "");
    }

    private static String daysAgo(int days) {
        return new SimpleDateFormat("dd.MM.yyyy").format(new Date(System.currentTimeMillis() - days * DAY));
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static AlertDialog termsDialog(MainActivity main) {
        AlertDialog[] found = new AlertDialog[1];
        AppHost.waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && activityOf(d.getContext()) == main && d.findViewById(R.id.button_accept) != null) {
                    found[0] = (AlertDialog) d;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static Context activityOf(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    /** The drawer's list, laid out so that its rows are bound. */
    private static ListView drawer(View view, MainActivity main) {
        if (view instanceof ListView && ((ListView) view).getAdapter() == main.adapter) {
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 480, 2000);
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = drawer(((ViewGroup) view).getChildAt(i), main);
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    private static void clickDrawer(MainActivity main, int position) {
        ListView list = drawer(main.getWindow().getDecorView(), main);
        list.performItemClick(list.getChildAt(position), position, position);
    }
}

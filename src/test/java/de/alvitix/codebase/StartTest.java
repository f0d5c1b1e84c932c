/*
 * Checks the first launch: it marks the app initialized, takes the first site's endpoint, stores
 * three sites, puts the virtual card first in the drawer and shows the sites page. A second test
 * pins the drawable id of dico.
 */
package de.alvitix.codebase;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.alvitix.codebase.activities.MainActivity;
import de.alvitix.codebase.fragments.FacilitiesFragment;
import de.alvitix.codebase.model.MenuDrawerItem;
import de.alvitix.codebase.persistence.SqlManager;
import de.alvitix.codebase.prefs.SharedPreference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The first start seeds the sites and opens the main screen with its drawer. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
    }

    @Test
    public void firstStartSeedsSitesAndOpensMainScreen() throws Exception {
        Activity main = AppHost.launch();
        assertTrue(main instanceof MainActivity);
        SharedPreference prefs = SharedPreference.getInstance();
        assertEquals("1", prefs.getPreference(SharedPreference.PREFERENCE_APP_IS_INITIALIZED));
        // The endpoint stored on first start is the first site's service address.
        assertEquals("http://127.0.0.1:8880/nord/service", prefs.getPreference(SharedPreference.WS_ENDPOINT));
        assertEquals(3, SqlManager.getInstance().getSiteInfos().size());
        MainActivity activity = (MainActivity) main;
        // The drawer's adapter field is read directly; its first item must be the virtual-card
        // entry.
        assertEquals(main.getString(R.string.menu_virtualcard), ((MenuDrawerItem) activity.adapter.getItem(0)).getTitle());
        assertTrue(AppHost.shownFragment(activity) instanceof FacilitiesFragment);
    }

    @Test
    public void dicoKeepsTheIdThatImprintLoads() {
        // Compares the generated resource id with a fixed number, so this fails as soon as the
        // generated ids change.
        assertEquals(2131165287, R.drawable.dico);
    }
}

/*
 * Robolectric tests of the manager card's sales and employee overviews and their drawer entries.
 * launchAsManager frees the manager card with its password through GetReregisterApp, stores it and
 * waits until the drawer's last entry is the employee overview. The screen tests then read list
 * rows by building each adapter view. A reload counts as done once the list gets a new adapter
 * instance. Other tests check that the sales refresh stays silent when the overview is not the
 * screen asking or the network is gone, and that a card without permission gets no overview entry.
 * The two adapter tests check grouping and header rows without the activity.
 */
package de.alvitix.codebase;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.alvitix.codebase.activities.MainActivity;
import de.alvitix.codebase.adapters.EmployeeOverviewAdapter;
import de.alvitix.codebase.adapters.SalesOverviewAdapter;
import de.alvitix.codebase.fragments.EmployeeOverviewFragment;
import de.alvitix.codebase.fragments.SalesOverviewFragment;
import de.alvitix.codebase.model.Event;
import de.alvitix.codebase.model.MenuDrawerItem;
import de.alvitix.codebase.model.api.EmployeeInfo;
import de.alvitix.codebase.model.api.ReregisterInfo;
import de.alvitix.codebase.model.api.SalesOverviewInfo;
import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The manager card's sales and employee overviews. */
@RunWith(RobolectricTestRunner.class)
public class ManagerTest {

    /** The manager card of stubs/cardservice/data.xml (site 101). */
    private static final String MANAGER_CARD = "10199990001";

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
    }

    @Test
    public void managerCardShowsTheSalesOverviewAndReloadsIt() throws Exception {
        MainActivity main = launchAsManager();
        AppHost.clickDrawer(main, main.getString(R.string.menu_salesoverview));
        assertTrue(AppHost.shownFragment(main) instanceof SalesOverviewFragment);
        // The figures arrive after the screen opens, so the rows are read only once the adapter
        // has at least one row.
        ListView list = (ListView) main.findViewById(R.id.sales_list);
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        List<String> headers = new ArrayList<>();
        // A site's header is the row whose first text matches "name (count / amount€)", and its
        // name is the text before " (". "Nord (1 / 3.50€)" gives Nord. No row's first text may
        // start with TOTAL, since total lines become headers.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> row = AppHost.texts(list.getAdapter().getView(i, null, list));
            assertFalse(row.get(0).startsWith("TOTAL"));
            if (row.get(0).matches(".* \\(\\d+ / \\d+\\.\\d\\d€\\)")) {
                headers.add(row.get(0).substring(0, row.get(0).indexOf(" (")));
            }
        }
        // The all-sites header comes first, followed by the sites in the service's order.
        assertEquals(Arrays.asList(main.getString(R.string.name_all_sites), "Waschpark Nord", "Waschpark Süd",
                "Waschpark Baunatal"), headers);

        AppHost.settle(1500); // the first timed refresh runs a second after the screen asks
        // The old adapter is kept so the wait can see it replaced; the same row count shows the
        // reload fetched the same figures.
        ListAdapter shown = list.getAdapter();
        main.findViewById(R.id.button_reload_sales_figures).performClick();
        AppHost.waitFor(() -> list.getAdapter() != shown);
        assertEquals(shown.getCount(), list.getAdapter().getCount());
    }

    @Test
    public void managerCardShowsTheStaffAndReloadsIt() throws Exception {
        MainActivity main = launchAsManager();
        AppHost.clickDrawer(main, main.getString(R.string.fragment_employeeoverview_title));
        assertTrue(AppHost.shownFragment(main) instanceof EmployeeOverviewFragment);
        ListView list = (ListView) main.findViewById(R.id.employee_list);
        // The wait is only for an adapter, since the first row is read at once; a list with no
        // rows would fail at rows.get(0).
        AppHost.waitFor(() -> list.getAdapter() != null);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(String.join("|", AppHost.texts(list.getAdapter().getView(i, null, list))));
        }
        assertEquals("Waschpark Nord", rows.get(0));
        // An employee row is "name(hours)" and the shift as "dd.MM. HH:mm - HH:mm", joined here
        // with a bar.
        assertTrue(rows.toString(), rows.get(1).matches("Tim Wagner\\(8:00 h\\)\\|\\d\\d\\.\\d\\d\\. \\d\\d:\\d\\d - \\d\\d:\\d\\d"));
        assertTrue(rows.toString(), rows.contains("Waschpark Baunatal"));

        AppHost.settle(1500); // every answer to the screen's own request has arrived
        ListAdapter shown = list.getAdapter();
        main.findViewById(R.id.button_reload_employee_attendance).performClick();
        AppHost.waitFor(() -> list.getAdapter() != shown);
    }

    @Test
    public void salesRefreshStopsWhenAnotherScreenAsksAndNeedsTheNetwork() throws Exception {
        MainActivity main = (MainActivity) AppHost.launchWithCard();
        AppHost.settle(1000);
        SalesAnswers answers = new SalesAnswers();
        EventBus.getDefault().register(answers);
        // With the sales overview marked active, a contact balance request from another screen
        // must not lead to a sales answer within 1.5 seconds.
        main.isSalesOverviewActive(true);
        EventBus.getDefault().post(new Event.RequestGetContactBalanceEvent());
        AppHost.settle(1500);
        assertEquals(0, answers.count);

        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes even a direct sales overview request go unanswered.
        shadowOf(network).setActiveNetworkInfo(null);
        EventBus.getDefault().post(new Event.RequestGetSalesOverviewEvent());
        AppHost.settle(1500);
        assertEquals(0, answers.count);
    }

    /**
     * Registered on the default EventBus, which calls onEvent for each posted event; only sales
     * overview answers are counted. The field is volatile so the test thread sees increments made
     * on the delivering thread.
     */
    public static class SalesAnswers {
        volatile int count;

        public void onEvent(Object e) {
            if (e instanceof Event.GetSalesOverviewResponseReceivedEvent) {
                count++;
            }
        }
    }

    @Test
    public void cardWithoutPermitGetsNoOverviewEntries() throws Exception {
        MainActivity main = (MainActivity) AppHost.launchWithCard();
        // A card without permission keeps the drawer count from launch through the next two
        // seconds, and no entry carries the sales overview title.
        int count = main.adapter.getCount();
        AppHost.settle(2000);
        assertEquals(count, main.adapter.getCount());
        for (int i = 0; i < count; i++) {
            assertFalse(((MenuDrawerItem) main.adapter.getItem(i)).getTitle().equals(main.getString(R.string.menu_salesoverview)));
        }
    }

    @Test
    public void salesAdapterStartsEachSiteWithItsTotalAndCutsLongNames() {
        // Each site's header shows count and the sixth value in parentheses, then count and the
        // fifth value as columns. "ALL","TOTAL","4","30.00","7.50" gives "Alle Anlagen (4 /
        // 7.50€)|4|30.00€". Süd has no TOTAL line and still gets a header from its single article.
        // Article rows read "name (count)|count|amount€".
        List<SalesOverviewInfo> lines = Arrays.asList(
                new SalesOverviewInfo("OK", "ALL", "TOTAL", "4", "30.00", "7.50"),
                new SalesOverviewInfo("OK", "ALL", "Innenreinigung Extra", "2", "20.00", "10.00"),
                new SalesOverviewInfo("OK", "ALL", "Innenreinigung Plus", "2", "10.00", "5.00"),
                new SalesOverviewInfo("OK", "Nord", "TOTAL", "1", "3.50", "3.50"),
                new SalesOverviewInfo("OK", "Nord", "Unterbodenwäsche", "1", "3.50", "3.50"),
                new SalesOverviewInfo("OK", "Süd", "Basiswäsche", "1", "7.50", "7.50"));
        List<String> rows = rows(new SalesOverviewAdapter(RuntimeEnvironment.getApplication(), lines));
        assertEquals(Arrays.asList(
                "Alle Anlagen (4 / 7.50€)|4|30.00€",
                "Innenreinigung E... (2)|2|20.00€",
                "Innenreinigung Plus (2)|2|10.00€",
                "Nord (1 / 3.50€)|1|3.50€",
                "Unterbodenwäsche (1)|1|3.50€",
                "Süd (1 / 7.50€)|1|7.50€",
                "Basiswäsche (1)|1|7.50€"), rows);
        // Names are cut after 16 characters plus "...": the 20-character "Innenreinigung Extra"
        // becomes "Innenreinigung E...", while the 19-character "Innenreinigung Plus" stays whole.
        // The model's own getSoloArticleName returns the same cut.
        assertEquals("Innenreinigung E...", lines.get(1).getSoloArticleName());
        assertEquals("Innenreinigung Plus", lines.get(2).getSoloArticleName());
    }

    @Test
    public void employeeAdapterStartsAHeaderForEachRunOfASite() {
        // A header row starts whenever the site differs from the row before, without sorting or
        // merging. Nord therefore heads twice because Süd lies between its employees. The last two
        // constructor values show in no row.
        List<EmployeeInfo> staff = Arrays.asList(
                new EmployeeInfo("Nord", "Jana", "01.03. 08:00 - jetzt", "2:00 h", "OK", "YES"),
                new EmployeeInfo("Nord", "Tim", "01.03. 06:00 - 09:00", "3:00 h", "OK", "NO"),
                new EmployeeInfo("Süd", "Anna", "01.03. 07:00 - jetzt", "3:00 h", "OK", "YES"),
                new EmployeeInfo("Nord", "Lena", "01.03. 09:00 - jetzt", "1:00 h", "OK", "YES"));
        assertEquals(Arrays.asList("Nord", "Jana(2:00 h)|01.03. 08:00 - jetzt", "Tim(3:00 h)|01.03. 06:00 - 09:00",
                "Süd", "Anna(3:00 h)|01.03. 07:00 - jetzt", "Nord", "Lena(1:00 h)|01.03. 09:00 - jetzt"),
                rows(new EmployeeOverviewAdapter(RuntimeEnvironment.getApplication(), staff)));
    }

    private static List<String> rows(ListAdapter adapter) {
        // Each view is built with a null convert view under a throwaway parent, so no row reuses
        // another's view.
        ViewGroup parent = new FrameLayout(RuntimeEnvironment.getApplication());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(String.join("|", AppHost.texts(adapter.getView(i, null, parent))));
        }
        return rows;
    }

    /** Frees the manager card with its password (GetReregisterApp), takes it and launches the app. */
    private static MainActivity launchAsManager() throws Exception {
        // The card is first cleared for the first site, so the reregister call runs without a card
        // taken.
        AppHost.setCard(AppHost.site(0), "");
        ReregisterInfo answer = AppHost.call(ReregisterInfo.class, "GetReregisterApp", "cardNumber", MANAGER_CARD, "password", "chef2024");
        assertEquals("OK", answer.getErrorCode());
        AppHost.setCard(AppHost.site(0), MANAGER_CARD);
        MainActivity main = (MainActivity) AppHost.launch();
        String employees = main.getString(R.string.fragment_employeeoverview_title);
        // The permission-based entries reach the drawer after launch, so the wait is for the
        // employee overview title as the last item.
        AppHost.waitFor(() -> main.adapter.getCount() > 0
                && ((MenuDrawerItem) main.adapter.getItem(main.adapter.getCount() - 1)).getTitle().equals(employees));
        return main;
    }
}

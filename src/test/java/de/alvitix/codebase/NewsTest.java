/*
 * Robolectric tests of site news through SqlManager and the news screen. The first test launches
 * the app and checks the unread count in the drawer's second row. It then opens the news, accepts
 * the offer to show the new ones and pages through them, checking that each shown page is marked
 * read and the drawer count drops. The other two tests write news rows with start and end times
 * around now. They check which rows are listed and counted as unread, and that
 * deletePastSiteInfoNews removes a row ending within the current second. Times are stored as text
 * with second resolution, which the deletion test has to work around.
 */
package de.alvitix.codebase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import de.alvitix.codebase.activities.MainActivity;
import de.alvitix.codebase.adapters.NewsPageAdapter;
import de.alvitix.codebase.fragments.NewsFragment;
import de.alvitix.codebase.model.api.SiteInfoNews;
import de.alvitix.codebase.persistence.SqlManager;
import de.alvitix.codebase.utils.DateUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** News checked, downloaded and stored on start, shown as pages, read on selection, counted in the drawer. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
    }

    @Test
    public void newsAreDownloadedShownAsPagesAndMarkedReadOnSelection() throws Exception {
        MainActivity main = (MainActivity) AppHost.launch();
        // the start's up-to-date check finds newer news: of the site's 4 news, 2 are current
        AppHost.waitFor(() -> SqlManager.getInstance().getNumberOfUnreadSiteInfoNews() == 2);
        // The drawer's second row is the news entry; with unread news it also shows their count.
        assertEquals(Arrays.asList(main.getString(R.string.menu_news), "2"), newsEntry(main));
        // A row view built now, outside the list, is kept to check later that it too drops its
        // count.
        View earlier = main.adapter.getView(1, null, AppHost.drawerList(main));

        AppHost.open(main, NewsFragment.class);
        // opening the news downloads them again and offers to show the new ones
        Dialog offer = dialog(main.getString(R.string.msg_new_sitenews_available));
        ((AlertDialog) offer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The pager gets its two pages only after the offer is accepted, hence the wait.
        AppHost.waitFor(() -> pager(main).getAdapter().getCount() == 2);
        NewsPageAdapter pages = (NewsPageAdapter) pager(main).getAdapter();
        assertTrue(String.join("", AppHost.texts(pages.getItem(0))).startsWith("Waschpark Nord:"));
        assertTrue(String.join("", AppHost.texts(pages.getItem(1))).startsWith("Frühjahrsputz"));

        // the first page is read as soon as it shows
        assertEquals(1, SqlManager.getInstance().getNumberOfUnreadSiteInfoNews());
        assertEquals(Arrays.asList(main.getString(R.string.menu_news), "1"), newsEntry(main));
        pager(main).setCurrentItem(1);
        // With no unread news left the entry shows only its title, no zero.
        assertEquals(Arrays.asList(main.getString(R.string.menu_news)), newsEntry(main));
        // no row keeps an older count
        assertEquals(Arrays.asList(main.getString(R.string.menu_news)), AppHost.texts(earlier));
    }

    @Test
    public void onlyNewsCoveringNowAreListedAndCountedAsUnread() {
        SqlManager sql = SqlManager.getInstance();
        long now = System.currentTimeMillis();
        // Relative to now: one ended a second ago, one runs, one runs and is read, one starts in a
        // minute. Only the two covering now are listed, in the order asserted. Only the running
        // unread one is counted.
        sql.saveSiteInfoNews(news("abgelaufen", now - 2 * DAY, now - 1000, 0));
        sql.saveSiteInfoNews(news("läuft", now - DAY, now + 2 * DAY, 0));
        sql.saveSiteInfoNews(news("gelesen", now - DAY, now + DAY, 1));
        sql.saveSiteInfoNews(news("künftig", now + 60000, now + 2 * DAY, 0));
        List<String> listed = new ArrayList<>();
        for (SiteInfoNews n : sql.getSiteInfoNews()) {
            listed.add(n.getText());
        }
        assertEquals(Arrays.asList("gelesen", "läuft"), listed);
        assertEquals(1, sql.getNumberOfUnreadSiteInfoNews());
    }

    @Test
    public void newsEndedOrEndingThisSecondIsDeletedAsPast() throws Exception {
        SqlManager sql = SqlManager.getInstance();
        for (int attempt = 0; attempt < 5; attempt++) {
            // Stored times have second resolution, so the test starts in the first 700 ms of a
            // second to give saving and deleting a good chance to fall in the same second.
            while (System.currentTimeMillis() % 1000 > 700) {
                Thread.sleep(20);
            }
            long now = System.currentTimeMillis();
            sql.deleteAllSiteInfoNews();
            sql.saveSiteInfoNews(news("abgelaufen", now - 2 * DAY, now - DAY, 0));
            sql.saveSiteInfoNews(news("endet jetzt", now - DAY, now, 0));
            // The short sleep puts the clock past now before deleting, so the row ending at now
            // has ended by milliseconds but not by its stored second.
            Thread.sleep(5);
            sql.deletePastSiteInfoNews();
            // If the second changed during the attempt, the row had simply expired and proves
            // nothing, so up to five attempts are made.
            if (format(now).equals(format(System.currentTimeMillis()))) {
                break; // still listed when it was deleted; otherwise try again
            }
        }
        // The count comes back as a string; both rows must be gone.
        assertEquals("0", sql.selectSingleValue("siteinfonews", "count(*)", "1 = 1"));
    }

    private static SiteInfoNews news(String text, long from, long to, int readingState) {
        return new SiteInfoNews(0, "news.png", text, format(from), format(to), "", readingState);
    }

    private static String format(long millis) {
        // The same second-resolution text form the news rows store, such as 2020-01-31 23:59:58.
        return DateUtils.getInstance().getDateString(new Date(millis), "yyyy-MM-dd HH:mm:ss");
    }

    private static ViewPager pager(MainActivity main) {
        return (ViewPager) AppHost.shownFragment(main).getView().findViewById(R.id.pager);
    }

    private static List<String> newsEntry(MainActivity main) {
        // getChildAt returns the built row at drawer position 1, the news entry, while it is laid
        // out.
        return AppHost.texts(AppHost.drawerList(main).getChildAt(1));
    }

    private static Dialog dialog(String message) {
        // Finds the shown alert dialog whose message equals the given text.
        return AppHost.shownDialog(d -> d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())));
    }
}

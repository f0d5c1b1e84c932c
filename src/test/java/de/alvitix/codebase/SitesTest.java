/*
 * Covers the sites shown on the main screen. With a simulated position, the service's newer sites
 * replace the seeded ones after an offer dialog, and the pager orders them by distance. Each
 * page's buttons start route, call, mail, web and gallery intents. A second launch keeps the
 * stored sites and their last update date. SqlManager orders articles by order number and joins
 * the cities into one sentence. page lays out the pager so its kept children can be searched by
 * text, and started clicks a button and reports the action and data of the intent it starts.
 */
package de.alvitix.codebase;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import de.alvitix.codebase.activities.MainActivity;
import de.alvitix.codebase.fragments.FacilitiesFragment;
import de.alvitix.codebase.fragments.ImprintFragment;
import de.alvitix.codebase.model.Event;
import de.alvitix.codebase.model.api.SiteArticleInfo;
import de.alvitix.codebase.model.api.SiteImageInfo;
import de.alvitix.codebase.model.api.SiteInfo;
import de.alvitix.codebase.persistence.SqlManager;
import de.alvitix.codebase.prefs.SharedPreference;
import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sites sorted by the user's distance, their actions and gallery, their update; first-start seeding once. */
@RunWith(RobolectricTestRunner.class)
public class SitesTest {

    /**
     * The last-update value that first-start seeding leaves; any other value means the service's
     * sites were stored.
     */
    private static final String SEEDED = "2025-01-01 00:00:00";

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
    }

    @Test
    public void sitesAreUpdatedSortedByDistanceAndOfferTheirActions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The fine location permission plus a simulated GPS fix let the app receive a position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.28); // beside Waschpark Süd, then Baunatal, Nord farthest
        here.setLongitude(9.46);
        // Stamped now so the fix counts as current.
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        MainActivity main = (MainActivity) AppHost.launch();
        // The location event is posted sticky, so subscribers that register later still get it.
        AppHost.waitFor(() -> EventBus.getDefault().getStickyEvent(Event.UserLocationReceivedEvent.class) != null);
        // the service's sites are newer than the seeded ones: they replace the table
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.msg_new_siteinfo_available), String.valueOf(shadowOf(offer).getMessage()));
        // The table already holds three sites while the offer is still open.
        assertEquals(3, SqlManager.getInstance().getSiteInfos().size());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the pages take the location when the screen starts again, as after the drawer's Impressum, Standorte
        main.switchFragment(ImprintFragment.class.getSimpleName());
        AppHost.waitFor(() -> AppHost.shownFragment(main) instanceof ImprintFragment);
        main.switchFragment(FacilitiesFragment.class.getSimpleName());
        AppHost.waitFor(() -> AppHost.shownFragment(main) instanceof FacilitiesFragment);
        ViewPager pager = (ViewPager) AppHost.shownFragment(main).getView().findViewById(R.id.pager);
        List<String> titles = new ArrayList<>();
        // The action bar title follows the current page, so reading it for pages 0 to 2 gives
        // their order.
        for (int i = 0; i < 3; i++) {
            pager.setCurrentItem(i);
            titles.add(String.valueOf(main.getSupportActionBar().getTitle()));
        }
        // Nearest first, by distance from the position set above.
        assertEquals(Arrays.asList("Waschpark Süd", "Waschpark Baunatal", "Waschpark Nord"), titles);

        // Empties Robolectric's started-activity queue, so the next getNextStartedActivity returns
        // the route intent.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // drops the registration screen that the start without a card opened
        }
        shadowOf(main).clickMenuItem(R.id.action_route);
        // The route is a geo query with the site's coordinates, its name and its description; Nord
        // is the current page, the last one set.
        assertEquals("geo:0,0?q=51.3397,9.4950(Waschpark Nord Waschstraße und SB-Boxen)",
                shadowOf(main).getNextStartedActivity().getData().toString());

        View nord = page(pager, "Industriestraße 12");
        List<String> texts = AppHost.texts(nord);
        // Articles follow as name and price pairs, with the price in German format, decimal comma
        // and euro sign.
        int basis = texts.indexOf("Basiswäsche");
        assertEquals(Arrays.asList("Basiswäsche", "6,90 €", "Komfortwäsche", "9,90 €"), texts.subList(basis, basis + 4));

        nord.findViewById(R.id.button_phone).performClick(); // no call permission yet: it is asked for
        // Asking for a permission starts the request activity, which Robolectric records like any
        // other started activity.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        nord.findViewById(R.id.button_mobile).performClick(); // nor does the mobile button call
        // Null shows the mobile button started no second request either.
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Once the permission is granted, both numbers are called directly with ACTION_CALL.
        assertEquals(Intent.ACTION_CALL + " tel:0561 4711230", started(main, nord, R.id.button_phone));
        assertEquals(Intent.ACTION_CALL + " tel:0171 4711231", started(main, nord, R.id.button_mobile));
        assertEquals(Intent.ACTION_SENDTO + " mailto:nord@waschpark.example", started(main, nord, R.id.button_email));
        assertEquals(Intent.ACTION_VIEW + " http://www.waschpark.example/nord", started(main, nord, R.id.button_web));

        nord.findViewById(R.id.image).performClick();
        Intent gallery = shadowOf(main).getNextStartedActivity();
        // The gallery gets the site's images as a parcelable list under imageList; the first is
        // the logo.
        List<SiteImageInfo> images = gallery.getParcelableArrayListExtra("imageList");
        assertEquals("http://127.0.0.1:8880/images/logo-nord.png", images.get(0).getImage());
        Activity shown = AppHost.start(gallery);
        // Opening the gallery intent gives one pager page per image, three for this site.
        assertEquals(3, ((ViewPager) shown.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void aLaterStartSkipsTheSeedingAndKeepsUpToDateSites() throws Exception {
        AppHost.launch();
        // The first launch replaces the seeded date once the service's sites are stored.
        AppHost.waitFor(() -> !SEEDED.equals(lastUpdate()));
        String updated = lastUpdate();
        AppHost.settle(1000);

        // Empties the started-activity queue before the second start.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drops the registration screen that the first start opened
        }
        // A second launch must leave three sites and the same last-update date, so neither the
        // seeding nor a replacement ran again.
        AppHost.prepare();
        assertTrue(AppHost.launch() instanceof MainActivity);
        AppHost.settle(3000);
        assertEquals(3, SqlManager.getInstance().getSiteInfos().size());
        assertEquals(updated, lastUpdate());
    }

    @Test
    public void articlesFollowTheirOrderNumberAndCitiesAreJoined() {
        SqlManager sql = SqlManager.getInstance();
        // No stored sites give an empty text.
        assertEquals("", sql.getFacilityLocationsText(RuntimeEnvironment.getApplication()));
        // The third argument is the order number; the last article has an empty price.
        sql.saveSiteInfo(site("Kassel", new SiteArticleInfo("Zeta", "1.00", "2"), new SiteArticleInfo("Beta", "2.00", "10"),
                new SiteArticleInfo("Alpha", "3.00", "2"), new SiteArticleInfo("Gamma", "4.00", "9"),
                new SiteArticleInfo("Ohne Preis", "", "1")));
        List<String> articles = new ArrayList<>();
        for (SiteArticleInfo a : sql.getSiteInfos().get(0).getArticleList()) {
            articles.add(a.getArticle());
        }
        // Order numbers compare as numbers: 2, 2, 9, 10, so Beta with 10 follows Gamma with 9. Of
        // the two at 2, Alpha comes first although Zeta was given first. The article with an empty
        // price is not in the list.
        assertEquals(Arrays.asList("Alpha", "Zeta", "Gamma", "Beta"), articles);
        // an article whose answer had no SalesPrice costs nothing
        assertEquals(0.0, new SiteArticleInfo().getPrice(), 0);

        assertEquals("Kassel", sql.getFacilityLocationsText(RuntimeEnvironment.getApplication()));
        sql.saveSiteInfo(site("Baunatal"));
        sql.saveSiteInfo(site("Vellmar"));
        // Cities come out alphabetically, with commas between all but the last two, which are
        // joined by und.
        assertEquals("Baunatal, Kassel und Vellmar", sql.getFacilityLocationsText(RuntimeEnvironment.getApplication()));
    }

    private static String lastUpdate() {
        return SharedPreference.getInstance().getPreference(SharedPreference.PREFERENCE_API_LAST_SITEINFO_REQUEST_DATE);
    }

    private static SiteInfo site(String city, SiteArticleInfo... articles) {
        // The GUID and name are built from the city, which also fills the sixth field; all other
        // strings are empty and there are no images.
        return new SiteInfo("guid-" + city, "Waschpark " + city, "", "", "", city, "", "", "", "", "", "", "",
                Arrays.asList(articles), Collections.<SiteImageInfo>emptyList(), "", "", "");
    }

    /** Clicks the button of the page and returns the started intent's action and data. */
    private static String started(MainActivity main, View page, int button) {
        page.findViewById(button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // For example, ACTION_CALL followed by a tel: URI, so one assert checks both.
        return intent.getAction() + " " + intent.getData();
    }

    /** The pager's page that shows the street (all pages are kept). */
    private static View page(ViewPager pager, String street) {
        // Measured and laid out at 480 by 1600, so the pager attaches its pages as children before
        // they are searched.
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 480, 1600);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (AppHost.texts(pager.getChildAt(i)).contains(street)) {
                return pager.getChildAt(i);
            }
        }
        // Fails the test when no child page contains the street.
        throw new AssertionError("no page for " + street);
    }
}

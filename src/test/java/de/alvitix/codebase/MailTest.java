/*
 * Robolectric tests of the two mail intents that the drawer starts, feedback and recommendation,
 * read back through the next started activity. They also cover the locations text that SqlManager
 * builds from the siteinfo table. The recommendation body lists the cities sorted, joined with
 * commas and "und" before the last one. Its wording is plural or singular by the number of rows.
 * The third test waits for the start's site update before rewriting the table, so that update
 * cannot overwrite the test rows.
 */
package de.alvitix.codebase;

import android.content.ContentValues;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.alvitix.codebase.activities.MainActivity;
import de.alvitix.codebase.persistence.SqlManager;
import de.alvitix.codebase.prefs.SharedPreference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Feedback and recommendation mails from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class MailTest {

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
    }

    @Test
    public void feedbackAndRecommendationOpenTheMailComposer() throws Exception {
        MainActivity main = (MainActivity) AppHost.launchWithCard();
        String cardNo = AppHost.pref(SharedPreference.PREFERENCE_CARD_NO);

        // Clicking a drawer entry by its title starts the mail activity, which the shadow then
        // hands back as the next started intent.
        AppHost.clickDrawer(main, main.getString(R.string.menu_send_feedback));
        Intent feedback = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("mailto:" + main.getString(R.string.ws_support_email), feedback.getDataString());
        // The subject ends with the card number in parentheses after "Karte".
        assertTrue(feedback.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("Karte " + cardNo + ")"));

        AppHost.clickDrawer(main, main.getString(R.string.menu_recommend_app));
        Intent recommend = shadowOf(main).getNextStartedActivity();
        assertEquals("mailto:", recommend.getDataString());
        String body = recommend.getStringExtra(Intent.EXTRA_TEXT);
        // Cities are not made distinct: two sites in Kassel give Kassel twice, after Baunatal in
        // sorted order.
        assertTrue(body, body.contains("an den Standorten Baunatal, Kassel und Kassel. "));
        assertTrue(body.startsWith("Hallo,"));
    }

    @Test
    public void feedbackWithoutCardNamesNullAsCard() throws Exception {
        MainActivity main = (MainActivity) AppHost.launch();
        AppHost.clickDrawer(main, main.getString(R.string.menu_send_feedback));
        Intent feedback = shadowOf(main).getNextStartedActivity();
        // Without a card the subject shows NULL in place of the number.
        assertTrue(feedback.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("Karte NULL)"));
    }

    @Test
    public void locationsTextJoinsCitiesAndPicksTheWording() throws Exception {
        MainActivity main = (MainActivity) AppHost.launch();
        // the start replaces the seeded sites with the service's (LastUpdate 2025-03-01 in data.xml)
        AppHost.waitFor(() -> SharedPreference.getInstance()
                .getPreference(SharedPreference.PREFERENCE_API_LAST_SITEINFO_REQUEST_DATE).compareTo("2025-03-02") > 0);
        SqlManager sql = SqlManager.getInstance();
        // With no site rows the locations text is empty.
        sql.executeDelete("siteinfo", null, null);
        assertEquals("", sql.getFacilityLocationsText(main));
        for (String city : new String[]{"Kassel", "Baunatal", "Melsungen", "Fulda"}) {
            ContentValues row = new ContentValues();
            row.put("city", city);
            sql.executeInsert("siteinfo", row);
        }
        // Rows inserted as Kassel, Baunatal, Melsungen, Fulda come out sorted, with commas between
        // and "und" only before the last city.
        assertEquals("Baunatal, Fulda, Kassel und Melsungen", sql.getFacilityLocationsText(main));

        // Deleting every city but Fulda leaves one row: no joiner, and the mail switches to the
        // singular "am Standort".
        sql.executeDelete("siteinfo", "city <> ?", new String[]{"Fulda"});
        assertEquals("Fulda", sql.getFacilityLocationsText(main));
        AppHost.clickDrawer(main, main.getString(R.string.menu_recommend_app));
        String body = shadowOf(main).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("am Standort Fulda. "));
    }
}

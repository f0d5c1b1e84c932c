/*
 * Robolectric tests of the visits screen: the card history list as the app shows the service's
 * answers, the sort order of history entries, and the request to mail an account overview. The
 * history test counts history answers through a registered bus subscriber, so it knows when each
 * load has been handled. The mail test reads the mail that the card service appended to its outbox
 * file.
 */
package de.alvitix.codebase;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cardservice.CardService;
import de.alvitix.codebase.activities.MainActivity;
import de.alvitix.codebase.fragments.CustomerVisitsFragment;
import de.alvitix.codebase.model.Event;
import de.alvitix.codebase.model.api.CardHistoryInfo;
import de.alvitix.codebase.model.api.CardInfoResult;
import de.alvitix.codebase.model.api.ContactPaymentResult;
import de.alvitix.codebase.prefs.SharedPreference;
import de.alvitix.codebase.utils.DeviceUtils;
import de.greenrobot.event.EventBus;

import static de.alvitix.codebase.AppHost.call;
import static de.alvitix.codebase.AppHost.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The card history list and the account overview by mail. */
@RunWith(RobolectricTestRunner.class)
public class VisitsTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        main = (MainActivity) AppHost.launchWithCard();
        AppHost.settle(500);
    }

    /** Counts the history answers that MainActivity posts. */
    public static class HistoryAnswers {
        /**
         * volatile so the waits on the test thread see increments made on the thread that delivers
         * the events.
         */
        volatile int count;

        public void onEvent(Object e) {
            if (e instanceof Event.GetContactHistoryResponseReceivedEvent) {
                count++;
            }
        }
    }

    @Test
    public void historyListsTheCardsPaymentsAndIsEmptyWithoutAny() throws Exception {
        HistoryAnswers answers = new HistoryAnswers();
        EventBus.getDefault().register(answers);
        View screen = AppHost.open(main, CustomerVisitsFragment.class).getView();
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        // The first history answer is the one the screen requested when it opened; only after it
        // is the list content settled.
        AppHost.waitFor(() -> answers.count == 1);
        // A new card's history is the service's one empty entry: shown as the empty text.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, screen.findViewById(android.R.id.empty).getVisibility());

        // A top-up of 12.50 is made directly at the service; the menu refresh then brings a second
        // history answer holding this one entry.
        assertEquals("OK", call(ContactPaymentResult.class, "SetContactPayment", "CardNo", pref(SharedPreference.PREFERENCE_CARD_NO),
                "DeviceID", DeviceUtils.getDeviceId(), "Amount", "12.50", "TaxAmount", "0.00", "Method", "PayPal").getErrorCode());
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        AppHost.waitFor(() -> answers.count == 2);
        EventBus.getDefault().unregister(answers);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.GONE, screen.findViewById(android.R.id.empty).getVisibility());
        List<String> row = AppHost.texts(list.getAdapter().getView(0, null, list));
        assertEquals(2, row.size());
        // The first text is the date: a word such as the weekday, then dd.MM.yyyy HH:mm. The
        // second is the service's article text "Aufladung PayPal (+12,50 €)", whose amount the
        // service formats with a German comma.
        assertTrue(row.get(0), row.get(0).matches("\\p{L}+, \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
        assertTrue(row.get(1), row.get(1).startsWith("Aufladung PayPal") && row.get(1).contains("12,50"));
    }

    @Test
    public void historyIsSortedNewestFirstWithUndatedEntriesLast() {
        // Both dated entries fall on the same day, so only the times 10:30 and 09:00 decide their
        // order; the entry with a null date goes after both.
        CardHistoryInfo older = new CardHistoryInfo("OK", "Basiswäsche", "2024-05-01 09:00:00");
        CardHistoryInfo undated = new CardHistoryInfo("OK", "ohne Datum", null);
        CardHistoryInfo newer = new CardHistoryInfo("OK", "Aufladung", "2024-05-01 10:30:00");
        List<CardHistoryInfo> list = new ArrayList<>(Arrays.asList(older, undated, newer));
        Collections.sort(list);
        assertEquals(Arrays.asList(newer, older, undated), list);
    }

    @Test
    public void accountOverviewIsMailedOnlyToAStoredAddress() throws Exception {
        View screen = AppHost.open(main, CustomerVisitsFragment.class).getView();
        String failed = main.getString(R.string.msg_request_account_overview_failed);
        String sent = main.getString(R.string.msg_request_account_overview_successful);
        // A new card has no email address, so the service refuses with ERROR_NO_EMAIL_ADDRESS and
        // the app shows the failure message.
        screen.findViewById(R.id.button_request_account_overview).performClick();
        AppHost.waitFor(() -> AppHost.texts(main.getWindow().getDecorView()).contains(failed));
        // AppMsg shows one message at a time: let the first one run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        String cardNo = pref(SharedPreference.PREFERENCE_CARD_NO);
        // The address contains the card number, so it is specific to this card. lastIndexOf then
        // finds this card's mail even though the service appends every mail to the same outbox
        // file.
        String email = "konto-" + cardNo + "@example.de";
        assertEquals("OK", call(CardInfoResult.class, "SetContactInfoNEW", "CardNo", cardNo, "DeviceID", DeviceUtils.getDeviceId(),
                "Salutation", "Frau", "Name1", "Erika", "Name2", "Muster", "Email", email).getErrorCode());
        screen.findViewById(R.id.button_request_account_overview).performClick();
        AppHost.waitFor(() -> AppHost.texts(main.getWindow().getDecorView()).contains(sent));
        Path outbox = CardService.running().store().outbox();
        String mails = new String(Files.readAllBytes(outbox), StandardCharsets.UTF_8);
        // From the last mail to this address onward, the text must hold the heading that the
        // service's sendOverview writes, with the card number.
        String mail = mails.substring(mails.lastIndexOf("An: " + email));
        assertTrue(mail, mail.contains("Kontoübersicht der Kundenkarte " + cardNo));
    }
}

/*
 * Robolectric tests of the survey screen. One test drives the app against the running card
 * service: it rates two of four questions, sends them, and checks the request posted on the event
 * bus and the screens that follow. The other test checks that the survey list adapter keeps one
 * rating per question when a row view is reused. setUp runs before each test and leaves a launched
 * MainActivity with a card in main.
 */
package de.alvitix.codebase;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import de.alvitix.codebase.activities.MainActivity;
import de.alvitix.codebase.adapters.SurveyAdapter;
import de.alvitix.codebase.fragments.SurveyDataFragment;
import de.alvitix.codebase.fragments.VirtualCardFragment;
import de.alvitix.codebase.model.Event;
import de.alvitix.codebase.model.api.SurveyData;
import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;

/** The survey's questions with ratings, sent to the service. */
@RunWith(RobolectricTestRunner.class)
public class SurveyTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        main = (MainActivity) AppHost.launchWithCard();
        AppHost.settle(500);
    }

    /** Keeps the survey results the screen posts. */
    public static class SentResults {
        /**
         * volatile so the test thread sees a request stored on whichever thread the bus delivers
         * on; a later request replaces an earlier one.
         */
        volatile Event.RequestSetSurveyDataEvent sent;

        /**
         * Because it takes Object, this handler is called for every event posted on the default
         * bus while registered, and it keeps only the survey results request.
         */
        public void onEvent(Object e) {
            if (e instanceof Event.RequestSetSurveyDataEvent) {
                sent = (Event.RequestSetSurveyDataEvent) e;
            }
        }
    }

    @Test
    public void questionsAreRatedAndSentAndTheAnsweredSurveyIsGone() {
        View screen = AppHost.open(main, SurveyDataFragment.class).getView();
        ListView list = (ListView) screen.findViewById(R.id.survey_list);
        // The test goes on once the four open questions from the service are in the list; row 1 is
        // then the second question.
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        ListAdapter questions = list.getAdapter();
        assertEquals(Arrays.asList("Wie bewerten Sie die Wartezeit?"), AppHost.texts(questions.getView(1, null, list)));
        ((RatingBar) questions.getView(1, null, list).findViewById(R.id.survey_bar)).setRating(5f);
        ((RatingBar) questions.getView(3, null, list).findViewById(R.id.survey_bar)).setRating(1f);

        // It is registered before the click so the request posted by the send button is caught,
        // and unregistered once the thanks text appears so the default bus, which every test
        // shares, no longer delivers to it.
        SentResults results = new SentResults();
        EventBus.getDefault().register(results);
        screen.findViewById(R.id.button_send_survey).performClick();
        String thanks = main.getString(R.string.survey_send_success);
        AppHost.waitFor(() -> AppHost.texts(main.getWindow().getDecorView()).contains(thanks));
        EventBus.getDefault().unregister(results);
        assertEquals("UMF-2025-NORD", results.sent.survey);
        // All four questions are sent: the two left unrated carry the default "2", and a set
        // rating goes out as float text, 5f as "5.0".
        assertEquals("1;2;3;4;", results.sent.question);
        assertEquals("2;5.0;2;1.0;", results.sent.rating);
        assertEquals(VirtualCardFragment.class, AppHost.shownFragment(main).getClass());

        // The service stored every answer of this card, so it has no open survey left for it.
        View again = AppHost.open(main, SurveyDataFragment.class).getView();
        // The service now holds an answer for every question, so GetSurveyData finds none open and
        // answers NO_SURVEY_AVAILABLE, which the screen shows as the no-data view.
        AppHost.waitFor(() -> again.findViewById(R.id.no_data2).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, again.findViewById(R.id.button_send_survey).getVisibility());
    }

    @Test
    public void aRecycledRowRatesTheQuestionItNowShows() {
        SurveyAdapter adapter = new SurveyAdapter(main, Arrays.asList(new SurveyData("S", "q1", "Eins", "OK"),
                new SurveyData("S", "q2", "Zwei", "OK"), new SurveyData("S", "q3", "Drei", "OK")));
        ListView parent = new ListView(main);
        // The row made for position 0 is rebound to position 2, so the rating set below must go to
        // q3, the question the row shows now, and not to q1.
        View row = adapter.getView(0, null, parent);
        adapter.getView(2, row, parent);
        ((RatingBar) row.findViewById(R.id.survey_bar)).setRating(4f);
        // Every question starts at the rating "2"; only the third changes, to "4.0".
        assertEquals(3, adapter.getResults().size());
        assertEquals("2", adapter.getResults().get(0).getRating());
        assertEquals("2", adapter.getResults().get(1).getRating());
        assertEquals("4.0", adapter.getResults().get(2).getRating());
        assertEquals("q3", adapter.getResults().get(2).getQuestion());
        // bound again, the row shows the rating kept for each question
        adapter.getView(1, row, parent);
        assertEquals(2f, ((RatingBar) row.findViewById(R.id.survey_bar)).getRating(), 0);
        adapter.getView(2, row, parent);
        assertEquals(4f, ((RatingBar) row.findViewById(R.id.survey_bar)).getRating(), 0);
    }
}

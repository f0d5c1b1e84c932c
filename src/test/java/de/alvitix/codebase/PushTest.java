/*
 * Robolectric tests of push handling. setUp copies System.out into serviceLog while still printing
 * it, so the test can count the stub service's log lines. One test checks that a launch with a
 * card sends the push token once, that a repeated request in the same session sends nothing more,
 * and that a new session sends it again. It also checks that the launch subscribes the topic. The
 * other starts PushService with message intents and checks that messages with a body share a
 * single notification. tearDown restores the original stream.
 */
package de.alvitix.codebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Set;

import de.alvitix.codebase.model.Event;
import de.alvitix.codebase.model.PushService;
import de.alvitix.codebase.prefs.SharedPreference;
import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The push token reaches the service once per session, the topic is subscribed, messages become notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Collects everything printed during the test, including the stub service's request log that
     * sent() scans.
     */
    private final ByteArrayOutputStream serviceLog = new ByteArrayOutputStream();
    private PrintStream out;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        out = System.out;
        // Writes each byte to both the old stream and the log; synchronized so bytes printed from
        // different threads do not interleave in the log.
        OutputStream both = new OutputStream() {
            @Override
            public synchronized void write(int b) {
                out.write(b);
                serviceLog.write(b);
            }
        };
        // Autoflush is on so each println reaches serviceLog without waiting for a buffer.
        System.setOut(new PrintStream(both, true));
    }

    @After
    public void tearDown() {
        System.setOut(out);
    }

    @Test
    public void tokenIsSentOncePerSessionAndTheTopicSubscribed() throws Exception {
        String topic = RuntimeEnvironment.getApplication().getString(R.string.topicName);
        // Unsubscribing first means the topic can appear in topics() only if the launch subscribes
        // it again.
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        AppHost.launchWithCard();
        String card = SharedPreference.getInstance().getPreference(SharedPreference.PREFERENCE_CARD_NO);
        String token = FirebaseInstanceId.getInstance().getToken();
        AppHost.waitFor(() -> sent(card) == 1);
        assertTrue(serviceLog.toString().contains("PushToken=" + token));
        assertTrue(topics().contains(topic));

        // A second token request in the same session must not reach the service, which the
        // unchanged count after 1.5 seconds shows.
        EventBus.getDefault().post(new Event.RequestSetPushTokenEvent(token));
        AppHost.settle(1500);
        assertEquals(1, sent(card));

        // A fresh prepare starts a new session, in which the token is sent again, for two in
        // total.
        AppHost.prepare(); // a new session
        AppHost.launch();
        AppHost.waitFor(() -> sent(card) == 2);
    }

    @Test
    public void messagesAreShownAsOneNotification() {
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // A message without a body is data only and shows no notification.
        receive(null); // data only: nothing to show
        assertEquals(0, notifications.size());

        receive("Heute Komfortwäsche zum Preis der Basiswäsche");
        receive("Neue Öffnungszeiten im Waschpark Süd");
        // Two messages share notification id 1, which shows the later text under the title
        // Kundenkarte.
        assertEquals(1, notifications.size());
        Notification shown = notifications.getNotification(1);
        assertEquals("Kundenkarte", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Neue Öffnungszeiten im Waschpark Süd", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    private static void receive(String body) {
        // The intent carries the sender topic and, when given, a notification body. buildService
        // then creates the service and delivers the intent with flags 0 and start id 1.
        Intent message = new Intent().putExtra(FirebaseMessagingService.EXTRA_FROM, "/topics/kundenkarte-news");
        if (body != null) {
            message.putExtra(FirebaseMessagingService.EXTRA_BODY, body);
        }
        Robolectric.buildService(PushService.class, message).create().startCommand(0, 1);
    }

    /** How often the service logged a SetPushToken for the card. */
    private int sent(String card) {
        int count = 0;
        for (String line : serviceLog.toString().split("\n")) {
            // The trailing space after the card number keeps a longer card number with the same
            // leading digits from matching.
            if (line.contains(" SetPushToken ") && line.contains("CardNo=" + card + " ")) {
                count++;
            }
        }
        return count;
    }

    @SuppressWarnings("unchecked")
    private static Set<String> topics() throws Exception {
        // Reads the private topics field of the FirebaseMessaging instance by reflection; if the
        // field is renamed, getDeclaredField throws NoSuchFieldException.
        Field f = FirebaseMessaging.class.getDeclaredField("topics");
        f.setAccessible(true);
        return (Set<String>) f.get(FirebaseMessaging.getInstance());
    }
}

package de.alvitix.codebase;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cardservice.CardService;
import com.alexgilleran.icesoap.request.RequestFactory;
import com.alexgilleran.icesoap.request.impl.RequestFactoryImpl;
import de.alvitix.codebase.model.api.BaseEnvelope;
import de.alvitix.codebase.model.api.RegisterCardInfo;
import de.alvitix.codebase.sync.CustomSOAPRequester;
import de.alvitix.codebase.utils.DeviceUtils;
import java.util.Hashtable;
import de.alvitix.codebase.persistence.SqlManager;
import de.alvitix.codebase.prefs.SharedPreference;
import de.greenrobot.event.EventBus;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric: starts the card service stand-in, launches the app the way
 * Android does (the manifest's launcher activity) and follows the activities it starts.
 */
public abstract class AppHost {

    /** Starts the service stand-in once per JVM and clears the app's singletons of an earlier test. */
    public static void prepare() throws Exception {
        if (CardService.running() == null) {
            CardService.start();
        }
        for (Class<?> c : new Class<?>[]{SharedPreference.class, SqlManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        EventBus.clearCaches();
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /** Runs the main looper until the condition holds (background requests answer meanwhile). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets pending requests finish for a while. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Starts the launcher activity that the manifest names and follows it to the next activity. */
    public static Activity launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = start(launcher);
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return start(next[0]);
    }

    /**
     * Registers a new card of the first site for this device at the service (SetRegisterCard through
     * the app's envelope and requester), stores it as the app's card and launches the app.
     */
    public static Activity launchWithCard() throws Exception {
        String[] site = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.site_array)[0].split(";", 4);
        SharedPreference prefs = SharedPreference.getInstance();
        prefs.savePreference(SharedPreference.WS_ENDPOINT, site[1]);
        prefs.savePreference(SharedPreference.WS_GUID, site[2]);
        Hashtable<String, String> parameters = new Hashtable<>();
        parameters.put("SiteID", site[2]);
        parameters.put("DeviceID", DeviceUtils.getDeviceId());
        RequestFactory factory = new RequestFactoryImpl();
        factory.setSOAPRequester(new CustomSOAPRequester());
        RegisterCardInfo card = factory.buildRequest(site[1], new BaseEnvelope("SetRegisterCard", parameters),
                RuntimeEnvironment.getApplication().getString(R.string.ws_namespace) + "SetRegisterCard",
                RegisterCardInfo.class).executeBlocking();
        prefs.savePreference(SharedPreference.PREFERENCE_CARD_NO, card.getCardNo());
        return launch();
    }

    /** Creates, starts and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The texts of the visible views below the given one, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.addAll(texts(group.getChildAt(i)));
            }
        }
        return out;
    }

    /** The fragment that is added and shown in the activity's content. */
    public static Fragment shownFragment(android.support.v4.app.FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f != null && f.isAdded() && !f.isDetached() && f.getView() != null) {
                return f;
            }
        }
        return null;
    }
}

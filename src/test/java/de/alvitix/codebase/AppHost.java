package de.alvitix.codebase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import cardservice.CardService;
import com.alexgilleran.icesoap.request.RequestFactory;
import com.alexgilleran.icesoap.request.impl.RequestFactoryImpl;
import de.alvitix.codebase.activities.MainActivity;
import de.alvitix.codebase.model.MenuDrawerItem;
import de.alvitix.codebase.model.api.BaseEnvelope;
import de.alvitix.codebase.model.api.RegisterCardInfo;
import de.alvitix.codebase.sync.CustomSOAPRequester;
import de.alvitix.codebase.utils.DeviceUtils;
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
        String[] site = site(0);
        setCard(site, "");
        RegisterCardInfo card = call(RegisterCardInfo.class, "SetRegisterCard", "SiteID", site[2], "DeviceID", DeviceUtils.getDeviceId());
        setCard(site, card.getCardNo());
        return launch();
    }

    /** One operation at the stored endpoint through the app's envelope and requester; parameters as name, value. */
    public static <T> T call(Class<T> type, String operation, String... keyValues) throws Exception {
        Hashtable<String, String> parameters = new Hashtable<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            parameters.put(keyValues[i], keyValues[i + 1]);
        }
        RequestFactory factory = new RequestFactoryImpl();
        factory.setSOAPRequester(new CustomSOAPRequester());
        return factory.buildRequest(pref(SharedPreference.WS_ENDPOINT), new BaseEnvelope(operation, parameters),
                RuntimeEnvironment.getApplication().getString(R.string.ws_namespace) + operation, type).executeBlocking();
    }

    /** A stored preference of the app. */
    public static String pref(String key) {
        return SharedPreference.getInstance().getPreference(key);
    }

    /** The entry of site_array: prefix, endpoint, GUID, display name. */
    public static String[] site(int index) {
        return RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.site_array)[index].split(";", 4);
    }

    /** Stores the site and card the app starts with. */
    public static void setCard(String[] site, String cardNo) {
        SharedPreference prefs = SharedPreference.getInstance();
        prefs.savePreference(SharedPreference.WS_ENDPOINT, site[1]);
        prefs.savePreference(SharedPreference.WS_GUID, site[2]);
        prefs.savePreference(SharedPreference.PREFERENCE_CARD_NO, cardNo);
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
    public static Fragment shownFragment(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f != null && f.isAdded() && !f.isDetached() && f.getView() != null) {
                return f;
            }
        }
        return null;
    }

    /** The main screen's drawer list, laid out so that its rows are bound. */
    public static ListView drawerList(MainActivity main) {
        ListView list = find(main.getWindow().getDecorView(), main.adapter);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static ListView find(View view, Object adapter) {
        if (view instanceof ListView && ((ListView) view).getAdapter() == adapter) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = find(((ViewGroup) view).getChildAt(i), adapter);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the drawer entry with this title or tag as the user does, and lets it act for a moment. */
    public static void clickDrawer(MainActivity main, String titleOrTag) {
        ListView list = drawerList(main);
        for (int i = 0; i < main.adapter.getCount(); i++) {
            MenuDrawerItem item = (MenuDrawerItem) main.adapter.getItem(i);
            if (titleOrTag.equals(item.getTitle()) || titleOrTag.equals(item.getTag())) {
                list.performItemClick(main.adapter.getView(i, null, list), i, i);
                settle(100);
                return;
            }
        }
        throw new AssertionError("no drawer entry " + titleOrTag);
    }

    /** Clicks the drawer entry of the fragment and returns the fragment once it is shown. */
    public static <T extends Fragment> T open(MainActivity main, Class<T> fragment) {
        clickDrawer(main, fragment.getSimpleName());
        waitFor(() -> fragment.isInstance(shownFragment(main)));
        return fragment.cast(shownFragment(main));
    }

    /** Waits until a showing dialog matches and returns it. */
    public static Dialog shownDialog(Predicate<Dialog> match) {
        Dialog[] found = new Dialog[1];
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && match.test(d)) {
                    found[0] = d;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The message of the latest alert dialog, null without one. */
    public static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** The dialog fragment with the tag, once the main looper has added it. */
    public static DialogFragment dialogFragment(FragmentActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}

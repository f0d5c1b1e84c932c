/*
 * Launches the app through AppHost and then walks the chain of activities that each screen starts,
 * printing for every screen its class name, action bar title, drawer entries, shown fragment and
 * visible texts. Each next activity comes from the intent the previous one started, and the loop
 * ends at the first screen that starts none.
 */
package de.alvitix.codebase;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.alvitix.codebase.activities.BaseActivity;
import de.alvitix.codebase.model.MenuDrawerItem;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does (README: the start command) and prints what each screen shows.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        AppHost.prepare();
        Activity activity = AppHost.launch();
        // Gives the first screen's background requests three seconds to answer before its texts
        // are printed.
        AppHost.settle(3000);
        while (activity != null) {
            show(activity);
            // Robolectric's getNextStartedActivity removes the intent it returns, so each started
            // intent is followed once.
            Intent next = shadowOf(activity).getNextStartedActivity();
            activity = next == null ? null : AppHost.start(next);
            AppHost.settle(1000);
        }
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            System.out.println("Titel: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        }
        if (activity instanceof BaseActivity) {
            BaseActivity base = (BaseActivity) activity;
            for (int i = 0; i < base.adapter.getCount(); i++) {
                System.out.println("Menü: " + ((MenuDrawerItem) base.adapter.getItem(i)).getTitle());
            }
        }
        // The cast requires every screen reached to be an AppCompatActivity.
        Fragment fragment = AppHost.shownFragment((AppCompatActivity) activity);
        if (fragment != null) {
            System.out.println("Fragment: " + fragment.getClass().getSimpleName());
        }
        // Without a shown fragment the whole window's decor view is walked.
        for (String text : AppHost.texts(fragment != null ? fragment.getView() : activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}

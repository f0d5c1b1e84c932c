/*
 * Hosts RegisterFragment below the layout's toolbar, which becomes the support action bar with
 * home-as-up enabled. onCreate locks the orientation to the current one and passes the intent's
 * extras to the fragment as arguments; pressing home finishes the activity.
 */
package de.alvitix.codebase.activities;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.MenuItem;
import android.view.Surface;
import android.widget.FrameLayout;

import de.alvitix.codebase.R;
import de.alvitix.codebase.fragments.RegisterFragment;

public class RegisterActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);


        // The toolbar must be set as the support action bar before getSupportActionBar can return
        // it.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.actionbar_text_color));
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        lockOrientation();

        FrameLayout fragmentContainer = (FrameLayout) findViewById(R.id.fragment_container);
        fragmentContainer.setBackgroundColor(getResources().getColor(R.color.fragment_background));

        // The background is set before this early return, so it also applies after recreation.
        // Returning on a restored state stops a second RegisterFragment from being added over the
        // one the fragment manager restores.
        if (findViewById(R.id.fragment_container) != null) {
            if (savedInstanceState != null) {
                return;
            }
            Fragment fragment = new RegisterFragment();
            Bundle args = getIntent().getExtras();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment,
                            fragment.getClass().getSimpleName()).commit();
        }

    }

    /**
     * Requests portrait, then the orientation matching the display's current rotation and size, so
     * the last request decides. Rotation 0 with the height greater than the width stays portrait;
     * rotation 180 with width 1080 and height 1920 gives reverse portrait. Before API 13 the
     * deprecated width and height getters replace Display.getSize.
     */
    @SuppressLint("NewApi")
    private void lockOrientation() {


        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        int height;
        int width;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            height = display.getHeight();
            width = display.getWidth();
        } else {
            Point size = new Point();
            display.getSize(size);
            height = size.y;
            width = size.x;
        }
        switch (rotation) {
            case Surface.ROTATION_90:
                if (width > height) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
                break;
            case Surface.ROTATION_180:
                if (height > width) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
                break;
            case Surface.ROTATION_270:
                if (width > height) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
            default:
                if (height > width) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;
        }


    }

    /**
     * Home closes this screen rather than navigating up to a parent activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

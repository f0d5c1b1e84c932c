/*
 * Hosts ImageGalleryFragment. onCreate inflates the layout, locks the orientation to the one the
 * display currently has, adds the fragment with the intent's extras as its arguments, and makes
 * the action bar home icon a back control that finishes the activity.
 */
package de.alvitix.codebase.activities;

import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.MenuItem;
import android.view.Surface;
import android.widget.FrameLayout;

import de.alvitix.codebase.R;
import de.alvitix.codebase.fragments.ImageGalleryFragment;

public class ImageGalleryActivity extends AppCompatActivity {


    /**
     * Set only on a fresh start; after recreation the fragment manager restores the fragment and
     * this field stays null.
     */
    private Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imagegallery);



        lockOrientation();

        // Skipped when restoring from saved state, because the fragment manager re-adds the
        // fragment itself; adding it again would stack a second copy.
        if (findViewById(R.id.fragment_container) != null && savedInstanceState == null) {
            fragment = new ImageGalleryFragment();
            Bundle args = getIntent().getExtras();
            fragment.setArguments(args);
            // Tagged with the fragment's simple class name so it can be found by that tag.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment,
                            fragment.getClass().getSimpleName()).commit();
        }

        if (getSupportActionBar() != null) {

            getSupportActionBar().setIcon(R.mipmap.ic_action_back);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }

        FrameLayout fragmentContainer = (FrameLayout) findViewById(R.id.fragment_container);
        fragmentContainer.setBackgroundColor(getResources().getColor(R.color.fragment_background));
    }

    /**
     * Same steps as the phone branch of BaseActivity.lockOrientation, but unconditional. Portrait
     * is requested first, then replaced by the orientation that matches the current rotation and
     * size. Rotation 270 with width 1920 and height 1080 gives reverse landscape.
     */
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
     * The home button closes the activity instead of navigating to a parent; other items get the
     * default handling.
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

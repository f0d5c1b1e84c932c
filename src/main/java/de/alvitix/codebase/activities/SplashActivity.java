/*
 * Shows a splash image and prepares app data on a worker thread, then hands over to MainActivity.
 * onCreate first checks that it is not a relaunch into an existing task, then loads the image
 * through ImageLoader and starts initApplicationData. On the first run the thread seeds the
 * endpoint preferences from the site_array resource and imports two bundled XML assets into
 * preferences and the database. The ".isinitialized" preference decides between this import and a
 * one-second pause. The same thread then finishes the activity and starts MainActivity; onStop
 * cancels any pending image load.
 */
package de.alvitix.codebase.activities;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.alvitix.codebase.AppContext;
import de.alvitix.codebase.R;
import de.alvitix.codebase.logging.L;
import de.alvitix.codebase.model.api.SiteInfo;
import de.alvitix.codebase.persistence.SqlManager;
import de.alvitix.codebase.prefs.SharedPreference;
import de.alvitix.codebase.utils.DateUtils;
import de.alvitix.codebase.utils.DicoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

public class SplashActivity extends AppCompatActivity {

    private DisplayImageOptions options;
    private ImageView image;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_splash);

            // A LAUNCHER/MAIN intent reaching an activity that is not the task root means the
            // app's task already exists, so this instance finishes instead of running the startup
            // flow a second time.
            if (!isTaskRoot()) {
                final Intent intent = getIntent();
                final String action = intent.getAction();

                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                    L.e("SplashActivity is not the root. Finishing SplashActivity instead of launching.");
                    finish();

                    return;
                }
            }

            // Images are cached on disk only, not in memory, and EXIF orientation is applied.
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();

            image = (ImageView) findViewById(R.id.image);
            ImageLoader.getInstance().displayImage("drawable://" + R.drawable.dico, image, options, null);

            // The thread started here also finishes this activity and opens MainActivity, so
            // onCreate does not navigate itself.
            initApplicationData();
        } catch (Exception ex) {
            Log.d("onCreate", ex.getMessage());
        }
    }

    @Override
    public void onStop() {
        try {
            // The pending load is cancelled before the view is released so it cannot draw into a
            // dropped ImageView; nulling the field makes a second onStop skip this block.
            if (image != null) {
                ImageLoader.getInstance().cancelDisplayTask(image);
                image.setImageDrawable(null);
                image = null;
            }
            super.onStop();
        } catch (Exception ex) {
            Log.d("onStop", ex.getMessage());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the menu key, so no options menu opens on the splash screen.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void initApplicationData() {
        try {
            // Asset reads and database writes run off the main thread; finish and startActivity
            // are also called from this thread.
            new Thread() {
                @Override
                public void run() {
                    // The first site_array entry must hold at least three ";"-separated fields;
                    // field 1 becomes the endpoint and field 2 the guid. With limit 4, "a;b;c;d;e"
                    // splits to ["a","b","c","d;e"].
                    if (SharedPreference.getInstance().getPreference(".wsendpoint").isEmpty()) {
                        String sitePreferenceString = getResources().getStringArray(R.array.site_array)[0];
                        String[] sitePreferenceArray = sitePreferenceString.split(";", 4);

                        SharedPreference.getInstance().savePreference(".wsendpoint", sitePreferenceArray[1]);
                        SharedPreference.getInstance().savePreference(".wsguid", sitePreferenceArray[2]);
                    }

                    // An empty flag means no import has finished yet; the flag is set to "1" only
                    // after both assets are stored, so a thread that stops earlier leads to a full
                    // import on the next start.
                    if (SharedPreference.getInstance().getPreference(".isinitialized").equals("")) {

                        String siteInfoUpToDateAsString = "";
                        AssetManager assetManager = AppContext.getContext().getAssets();
                        try (InputStream inputStream = assetManager.open("SiteInfoUpToDate.xml")) {
                            // The buffer is sized by available() and filled with one read(); on
                            // IOException the string stays "" and is still handed to DicoUtils.
                            int size = inputStream.available();
                            byte[] buffer = new byte[size];
                            inputStream.read(buffer);
                            siteInfoUpToDateAsString = new String(buffer, "UTF-8");
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }

                        String siteInfoUpToDate = DicoUtils.getSiteInfoUpToDate(siteInfoUpToDateAsString);
                        // If the asset gives no date, the year is set to 1900 so the stored
                        // last-request date lies before any real one. Month, day and time keep
                        // their current values.
                        if (siteInfoUpToDate.equals("")) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(Calendar.YEAR, 1900);
                            siteInfoUpToDate = DateUtils.getInstance().getDateString(calendar.getTime(), "yyyy-MM-dd HH:mm:ss");
                        }

                        // Stores either the date read from the asset or the 1900 fallback built
                        // above.
                        SharedPreference.getInstance().savePreference(".lastsiteinforequestdate", siteInfoUpToDate);

                        String siteInfoAsString = "";
                        try (InputStream inputStream = assetManager.open("SiteInfo.xml")) {
                            int size = inputStream.available();
                            byte[] buffer = new byte[size];
                            inputStream.read(buffer);
                            siteInfoAsString = new String(buffer, "UTF-8");
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }

                        List<SiteInfo> siteInfoList = DicoUtils.getSiteInfoList(siteInfoAsString);
                        // The parsed site info list is written to the database before the flag is
                        // set, matching the rule that "1" means the import is done.
                        SqlManager.getInstance().saveSiteInfoList(siteInfoList);

                        SharedPreference.getInstance().savePreference(".isinitialized", "1");

                    } else {
                        try {
                            // Later starts skip the import, so this pause keeps the splash image
                            // on screen for one second.
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            L.e(ex);
                        }
                    }

                    // finish() is called before startActivity, so the splash does not stay in the
                    // back stack under MainActivity.
                    finish();
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    startActivity(intent);
                }
            }.start();
        } catch (Exception ex) {
            Log.d("InitApplicationData", ex.getMessage());
        }
    }
}

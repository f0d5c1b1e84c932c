/*
 * Abstract base for screens with a side menu drawer: onCreate attaches the drawer, fills menuItems
 * with fixed entries plus ones chosen by resources and stored preferences, and shows them in a
 * ListView through a MenuDrawerAdapter. Subclasses supply the drawer position and drag mode, and
 * handle a chosen entry in onMenuItemClicked. onCreate also seeds default terms and site
 * preferences and starts two SOAP calls whose observers answer later: one resends a payment saved
 * for later and clears it on success, the other adds two overview entries to the shared menuItems
 * list when the backend grants permission. The highlighted index survives recreation through the
 * saved instance state.
 */
package de.alvitix.codebase.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alexgilleran.icesoap.exception.SOAPException;
import com.alexgilleran.icesoap.observer.SOAP11ListObserver;
import com.alexgilleran.icesoap.observer.SOAP11Observer;
import com.alexgilleran.icesoap.request.Request;
import com.alexgilleran.icesoap.request.RequestFactory;
import com.alexgilleran.icesoap.request.SOAP11ListRequest;
import com.alexgilleran.icesoap.request.SOAP11Request;
import com.alexgilleran.icesoap.request.impl.RequestFactoryImpl;
import com.alexgilleran.icesoap.soapfault.SOAP11Fault;
import com.google.firebase.iid.FirebaseInstanceId;

import de.alvitix.codebase.R;
import de.alvitix.codebase.adapters.MenuDrawerAdapter;
import de.alvitix.codebase.fragments.ChargeCardFragment;
import de.alvitix.codebase.fragments.CustomerDataFragment;
import de.alvitix.codebase.fragments.CustomerVisitsFragment;
import de.alvitix.codebase.fragments.EmployeeOverviewFragment;
import de.alvitix.codebase.fragments.FacilitiesFragment;
import de.alvitix.codebase.fragments.ImprintFragment;
import de.alvitix.codebase.fragments.NewsFragment;
import de.alvitix.codebase.fragments.PPFragment;
import de.alvitix.codebase.fragments.SalesOverviewFragment;
import de.alvitix.codebase.fragments.SettingsFragment;
import de.alvitix.codebase.fragments.SurveyDataFragment;
import de.alvitix.codebase.fragments.TOSFragment;
import de.alvitix.codebase.fragments.VirtualCardFragment;
import de.alvitix.codebase.logging.L;
import de.alvitix.codebase.model.Event;
import de.alvitix.codebase.model.MenuDrawerItem;
import de.alvitix.codebase.model.api.BaseEnvelope;
import de.alvitix.codebase.model.api.ContactPaymentResult;
import de.alvitix.codebase.model.api.OverviewPermitInfo;
import de.alvitix.codebase.prefs.SharedPreference;
import de.alvitix.codebase.sync.CustomSOAPRequester;
import de.alvitix.codebase.utils.DeviceUtils;
import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

public abstract class BaseActivity extends AppCompatActivity implements MenuDrawerAdapter.MenuListener {

    /**
     * Bundle key under which onSaveInstanceState stores activePosition and onCreate reads it back.
     */
    private static final String STATE_ACTIVE_POSITION = "de.alvitix.android.activities.BaseActivity.activePosition";
    /**
     * Created in onCreate over menuItems; the permit observer calls notifyDataSetChanged on it
     * after adding entries.
     */
    public MenuDrawerAdapter adapter;
    protected ListView list;
    protected MenuDrawer menuDrawer;
    protected String screenType;
    /**
     * Entries in drawer order. Every add in this class is a MenuDrawerItem, which the click
     * listener relies on when it casts. The list grows in onCreate and again later in the permit
     * observer.
     */
    private List<Object> menuItems = new ArrayList<>();
    /**
     * Index of the highlighted entry: 0 on a fresh start, set on each click, and restored from the
     * saved state.
     */
    private int activePosition = 0;
    /*-------------------------------------
     *  WS - Observer
     *-------------------------------------*/
    private SOAP11Observer<ContactPaymentResult> soapObserverSetContactPayment = new SOAP11Observer<ContactPaymentResult>() {
        // Handles the reply to the SetContactPayment call sent by tryChargingCard. Only the error
        // code "OK" clears the saved payment. Any other code, a null result or an exception here
        // leaves it stored, so hasPaymentMethods sends it again on the next onCreate.
        @Override
        public void onCompletion(Request<ContactPaymentResult, SOAP11Fault> request) {
            try {
                L.d("onCompletion Response " + request.getResponseXML());
                ContactPaymentResult data = request.getResult();
                if (data == null) {
                    L.e("data is null");
                }
                if (data != null && data.getErrorCode() != null && data.getErrorCode().equals("OK")) {
                    SharedPreference.getInstance().savePreference(".savedforlater", "");
                }
            } catch (Exception e) {
                Log.d("Error in onCompletion", e.getMessage());
            }
        }

        // On failure the saved payment stays stored, and an event with a null payload is posted on
        // the default EventBus.
        @Override
        public void onException(Request<ContactPaymentResult, SOAP11Fault> request,
                                SOAPException e) {
            try {
                L.e(e);
                EventBus.getDefault().post(new Event.SetContactPaymentResponseReceivedEvent(null));
            } catch (Exception e1) {
                Log.d("Error in onException", e1.getMessage());
            }
        }
    };
    /**
     * Handles the IsSalesOverviewPermitted reply sent by isViewPermitted; only the first list
     * element is examined.
     */
    private SOAP11ListObserver<OverviewPermitInfo> soapObserverGetOverviewPermit = new SOAP11ListObserver<OverviewPermitInfo>() {

        // Single items are ignored as they arrive; the decision is made once, in onCompletion.
        @Override
        public void onNewItem(
                Request<List<OverviewPermitInfo>, SOAP11Fault> request,
                OverviewPermitInfo result) {

        }

        @Override
        public void onCompletion(
                Request<List<OverviewPermitInfo>, SOAP11Fault> request) {

            try {


                // A null list is only logged and a null first element is ignored. The entries are
                // added only if the first element has a non-null error code, whatever its value,
                // and an isPermitted of exactly 1.
                List<OverviewPermitInfo> data = request.getResult();
                if (data == null) {
                    L.e("data is null");

                } else if (data.get(0) == null) {

                    //Do nothing

                } else if (data.get(0).getErrorCode() != null) {
                    if (data.get(0).getIsPermitted() == 1) {

                        // Appended after the last entry built in onCreate, and
                        // notifyDataSetChanged makes the list show them. Adding two keeps the
                        // parity of the count, so the background colour chosen in onCreate still
                        // fits.
                        menuItems.add(new MenuDrawerItem(getString(R.string.menu_salesoverview),
                                SalesOverviewFragment.class.getSimpleName()));
                        menuItems.add(new MenuDrawerItem(getString(R.string.fragment_employeeoverview_title),
                                EmployeeOverviewFragment.class.getSimpleName()));
                        adapter.notifyDataSetChanged();
                    }
                }


            } catch (Resources.NotFoundException e) {
                Log.d("Error in onCompeltion2", e.getMessage());
            }

        }

        // A failed check is only logged, so the menu stays without the two overview entries.
        @Override
        public void onException(
                Request<List<OverviewPermitInfo>, SOAP11Fault> request,
                SOAPException e) {
            Log.d("Fehler", e.getMessage());

        }
    };
    /**
     * Sets activePosition, the drawer highlight and the adapter highlight to the same index before
     * passing the tapped entry to the subclass. Any exception, including a failed cast, is logged
     * and swallowed.
     */
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            try {
                activePosition = position;
                menuDrawer.setActiveView(view, position);
                adapter.setActivePosition(position);
                onMenuItemClicked(position, (MenuDrawerItem) adapter.getItem(position));
            } catch (Exception e) {
                Log.d("Error in AdapterView", e.getMessage());
            }
        }
    };

    /**
     * The saved position is read before the adapter is built so the highlight survives recreation,
     * and the drawer is attached before setMenuView is called. Only a missing resource is caught;
     * other exceptions propagate out of onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        try {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                activePosition = savedInstanceState.getInt(STATE_ACTIVE_POSITION);
            }

            lockOrientation();


            screenType = getString(R.string.screen_type);


            // A screen_type of "phone", or any value containing "port", uses the BEHIND drawer
            // type; every other value uses STATIC.
            if (screenType.equals("phone") || screenType.contains("port")) {
                menuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND, getDrawerPosition(), getDragMode());
            } else {
                menuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.STATIC, getDrawerPosition(), getDragMode());
            }


            FirebaseInstanceId.getInstance().getToken();

            // Entries appear in the order of these calls, interleaved with those added by
            // hasMoreSites and hasPaymentMethods. The second argument is a fragment's simple class
            // name or, for the last two entries, a fixed action string.
            menuItems.add(new MenuDrawerItem(getString(R.string.menu_virtualcard), VirtualCardFragment.class.getSimpleName()));
            menuItems.add(new MenuDrawerItem(getString(R.string.menu_news), NewsFragment.class.getSimpleName()));
            menuItems.add(new MenuDrawerItem(getString(R.string.menu_customerdata), CustomerDataFragment.class.getSimpleName()));
            menuItems.add(new MenuDrawerItem(getString(R.string.menu_customervisits), CustomerVisitsFragment.class.getSimpleName()));
            menuItems.add(new MenuDrawerItem(getString(R.string.menu_locations), FacilitiesFragment.class.getSimpleName()));
            menuItems.add(new MenuDrawerItem(getString(R.string.menu_imprint), ImprintFragment.class.getSimpleName()));
            menuItems.add(new MenuDrawerItem(getString(R.string.menu_policy), PPFragment.class.getSimpleName()));
            menuItems.add(new MenuDrawerItem(getString(R.string.menu_tos), TOSFragment.class.getSimpleName()));
            // Adds no entry; it only seeds the terms and policy preferences.
            getTOSUpToDate();
            menuItems.add(new MenuDrawerItem(getString(R.string.fragment_survey_title), SurveyDataFragment.class.getSimpleName()));
            // Adds the settings entry and, on first run, stores a default web service endpoint. It
            // must run before hasPaymentMethods and isViewPermitted, because both read that
            // endpoint.
            hasMoreSites();
            hasPaymentMethods();
            menuItems.add(new MenuDrawerItem(getString(R.string.menu_send_feedback), "SEND_FEEDBACK"));
            menuItems.add(new MenuDrawerItem(getString(R.string.menu_recommend_app), "RECOMMEND_APP"));


            // Asynchronous; its observer may add two more entries after the list is already shown.
            isViewPermitted();


            list = new ListView(this);
            list.setDivider(new ColorDrawable(getResources().getColor(R.color.grey)));
            list.setDividerHeight(1);
            menuDrawer.setBackgroundColor(getResources().getColor(R.color.white));
            adapter = new MenuDrawerAdapter(this, menuItems);
            adapter.setListener(this);
            // Restores the highlight read from the saved state above.
            adapter.setActivePosition(activePosition);
            list.setAdapter(adapter);
            list.setOnItemClickListener(mItemClickListener);
            menuDrawer.setMenuView(list);
            menuDrawer.setDrawerIndicatorEnabled(true);
            // When hasMoreSites adds its settings entry, the count is 12, or 13 with the charge
            // card entry. 12 is even and selects menu_odd; 13 selects menu_even.
            if (list.getAdapter().getCount() % 2 == 0) {
                list.setBackgroundColor(getResources().getColor(R.color.menu_odd));


            } else {
                list.setBackgroundColor(getResources().getColor(R.color.menu_even));
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            Log.d("Error in onCreate", e.getMessage());
        }
    }

    /**
     * Seeds the current terms and their version, and separately the policy text and its version,
     * from string resources. A pair is seeded when either of its values is empty or equals "xxx"
     * in any case; a pair with both values set is left alone. Each apply writes all the edits made
     * on the editor so far.
     */
    public void getTOSUpToDate() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();

        String actual_selected_tos = prefs.getString("CURRENT_TOS", "");
        String actual_selected_tos_version = prefs.getString("CURRENT_TOS_VERSION", "");

        String actual_selected_pp = prefs.getString("PP_GEN", "");
        String actual_selected_pp_version = prefs.getString("PP_VERSION", "");

        if (actual_selected_tos.equalsIgnoreCase("xxx") || actual_selected_tos_version.equalsIgnoreCase("xxx") ||
                actual_selected_tos.equalsIgnoreCase("") || actual_selected_tos_version.equalsIgnoreCase("")) {
            editor.putString("CURRENT_TOS", getString(R.string.first_tos));
            editor.putString("CURRENT_TOS_VERSION", getString(R.string.first_tos_version));
            editor.apply();
        }

        if (actual_selected_pp.equalsIgnoreCase("xxx") || actual_selected_pp_version.equalsIgnoreCase("xxx") ||
                actual_selected_pp.equalsIgnoreCase("") || actual_selected_pp_version.equalsIgnoreCase("")) {
            editor.putString("PP_GEN", getString(R.string.first_pp));
            editor.putString("PP_VERSION", getString(R.string.first_pp_version));
            editor.apply();
        }


    }


    /**
     * Sets NEED_TOS_CHECK to "1" or "0" from LAST_CHECK_TOS, a date in dd.MM.yyyy form. A missing
     * value or ".empty" counts as never checked.
     */
    public void getTOSNew() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();


        String last_check = prefs.getString("LAST_CHECK_TOS", "");
        if (last_check.equals(".empty") || last_check.equals("")) {
            //last check date is out of reach - assume we need to check
            editor.putString("NEED_TOS_CHECK", "1");
        } else {
            // The parsed date is local midnight of that day, so the difference also includes the
            // hours already passed today before it is truncated.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            try {
                Date date = sdf.parse(last_check);
                Calendar c = Calendar.getInstance();
                c.setTime(date);
                long last = c.getTimeInMillis();
                c.setTime(new Date());
                long today = c.getTimeInMillis();

                // days elapsed since the last check, also across year boundaries
                long diff = (today - last) / (24L * 60 * 60 * 1000);

                // Integer division truncates. A check 8 days and 10 hours ago gives 8 and sets
                // "1"; exactly 7 days gives 7 and sets "0".
                if (diff > 7) {
                    //last check was more than 7 days ago - assume we need to check
                    editor.putString("NEED_TOS_CHECK", "1");
                } else {
                    //last check was less than 7 days ago - assume we dont need to check now
                    editor.putString("NEED_TOS_CHECK", "0");
                }
            } catch (ParseException e) {
            }
        }

        // An unparsable date leaves NEED_TOS_CHECK unchanged, because nothing was put before the
        // exception.
        editor.apply();
    }

    /**
     * Adds the settings entry unless reading site_array fails first. If no endpoint is stored yet
     * (an empty value or one equal to the key itself), the first site_array entry is split on ';'
     * into at most four fields, and fields 1 and 2 become the endpoint and its guid. For the entry
     * "a;b;c;d" that stores b and c. An entry with too few fields throws, and the exception is
     * caught and logged.
     */
    public void hasMoreSites() {

        try {


            String[] values = getResources().getStringArray(R.array.site_array);
            menuItems.add(new MenuDrawerItem(getString(R.string.menu_settings), SettingsFragment.class.getSimpleName()));
            String site = SharedPreference.getInstance().getPreference(".wsendpoint");
            if (site.equals(".wsendpoint") || site.equals("")) {
                String[] data = values[0].split(";", 4);
                SharedPreference.getInstance().savePreference(".wsendpoint", data[1]);
                SharedPreference.getInstance().savePreference(".wsguid", data[2]);
            }

        } catch (Exception e) {
            Log.d("Error in hasMoreSites", e.getMessage());
        }

    }

    /**
     * Runs only when the has_paypal string is exactly "YES". It adds the charge card entry and
     * resends a payment stored under .savedforlater, skipping a value that is empty or equal to
     * the key.
     */
    public void hasPaymentMethods() {

        try {


            if (getResources().getString(R.string.has_paypal).equals("YES")) {
                menuItems.add(new MenuDrawerItem(getString(R.string.fragment_chargecard_title), ChargeCardFragment.class.getSimpleName()));
                // A payment saved for later ("amount;tax;method") is sent again.
                String payment = SharedPreference.getInstance().getPreference(".savedforlater");

                if (!payment.isEmpty() && !payment.equals(".savedforlater")) {
                    tryChargingCard(payment);

                }
            }
        } catch (Exception e) {
            Log.d("Error in PaymentMethods", e.getMessage());
        }

    }

    /**
     * Expects "amount;tax;method" and sends it, with the stored card number and the device ID, as
     * SetContactPayment to the stored endpoint. For "10.00;1.90;card" the three fields are 10.00,
     * 1.90 and card. The limit of 3 keeps any further ';' inside the method field. Fewer than
     * three fields throw before the request is built, and the exception is only logged.
     */
    public void tryChargingCard(String payment) {
        try {


            Hashtable<String, String> properties_Call_WS = new Hashtable<>();
            properties_Call_WS.put("CardNo",
                    SharedPreference.getInstance().getPreference(".cardno"));
            properties_Call_WS.put("DeviceID", DeviceUtils.getDeviceId());
            String[] data = payment.split(";", 3);
            properties_Call_WS.put("Amount", data[0]);
            properties_Call_WS.put("TaxAmount", data[1]);
            properties_Call_WS.put("Method", data[2]);

            BaseEnvelope envelope = new BaseEnvelope("SetContactPayment",
                    properties_Call_WS);
            RequestFactory requestFactory = new RequestFactoryImpl();
            requestFactory.setSOAPRequester(new CustomSOAPRequester());
            @SuppressWarnings("rawtypes")
            SOAP11Request req = requestFactory.buildRequest(
                    SharedPreference.getInstance().getPreference(".wsendpoint"),
                    envelope,
                    getString(R.string.ws_namespace) + "SetContactPayment",
                    ContactPaymentResult.class);
            req.registerObserver(soapObserverSetContactPayment);
            // The outcome is delivered to soapObserverSetContactPayment.
            req.execute();

        } catch (Exception e) {
            Log.d("ErrorInTryChangingCards", e.getMessage());
        }


    }

    /**
     * Sends IsSalesOverviewPermitted for the stored card number and device as a list request;
     * soapObserverGetOverviewPermit then decides whether to add the overview entries. An error
     * while building the request is logged and leaves the menu unchanged.
     */
    public void isViewPermitted() {
        try {
            Hashtable<String, String> properties_Call_WS = new Hashtable<>();
            properties_Call_WS.put("CardNo",
                    SharedPreference.getInstance().getPreference(".cardno"));
            properties_Call_WS.put("DeviceID", DeviceUtils.getDeviceId());

            BaseEnvelope envelope = new BaseEnvelope("IsSalesOverviewPermitted",
                    properties_Call_WS);
            RequestFactory requestFactory = new RequestFactoryImpl();
            requestFactory.setSOAPRequester(new CustomSOAPRequester());
            @SuppressWarnings("rawtypes")
            SOAP11ListRequest req = requestFactory.buildListRequest(
                    SharedPreference.getInstance().getPreference(".wsendpoint"),
                    envelope,
                    getString(R.string.ws_namespace) + "IsSalesOverviewPermitted",
                    OverviewPermitInfo.class);
            req.registerObserver(soapObserverGetOverviewPermit);
            req.execute();

        } catch (Exception e) {
            Log.d("ErrorinisViewPermitted", e.getMessage());
        }
    }

    /**
     * Acts only when screen_type is "phone". It first requests portrait, then reads the current
     * rotation and display size and requests the matching orientation, so the last request wins.
     * Rotation 90 at 1920 by 1080 gives landscape; rotation 90 with a width no larger than the
     * height gives reverse portrait. Equal width and height fall to the else branch of each case.
     */
    @SuppressLint("NewApi")
    protected void lockOrientation() {

        try {


            if (getString(R.string.screen_type).equals("phone")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                Display display = getWindowManager().getDefaultDisplay();
                int rotation = display.getRotation();
                int height;
                int width;
                // Display.getSize exists only from API 13, so older versions use the deprecated
                // width and height getters.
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
        } catch (Exception e) {
            Log.d("Error in lockOrient", e.getMessage());
        }
    }

    /**
     * Called during this class's onCreate, when the drawer is attached.
     */
    protected abstract int getDragMode();

    protected abstract Position getDrawerPosition();

    /**
     * Called after the click listener has updated the highlight; item is the adapter entry at
     * position.
     */
    protected abstract void onMenuItemClicked(int position, MenuDrawerItem item);

    /**
     * Stores the highlighted index under STATE_ACTIVE_POSITION for onCreate to restore.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_ACTIVE_POSITION, activePosition);

    }

    /**
     * Adapter listener callback: marks the given view as active at the stored position.
     */
    @Override
    public void onActiveViewChanged(View view) {
        menuDrawer.setActiveView(view, activePosition);
    }

    /**
     * Shows the exception's message under the given title. Pressing OK posts
     * ResetCustomerDataEvent on the default EventBus.
     */
    public void errorBox(Exception e, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                AlertDialog.THEME_HOLO_LIGHT);

        builder.setTitle(title);
        builder.setMessage(e.getMessage());
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                EventBus.getDefault().post(new Event.ResetCustomerDataEvent());
            }
        });
        builder.show();
    }

}

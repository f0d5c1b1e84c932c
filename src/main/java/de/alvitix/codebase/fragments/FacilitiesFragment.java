/*
 * Shows the stored site records as swipeable pages, one inflated facility view per record, ordered
 * by distance to the user's last known location. onCreate registers on the event bus and posts a
 * request for current site data, onStart picks up the sticky location event, and onResume rebuilds
 * every page from SqlManager through reloadData and gives the pager a new adapter. The shared
 * pages list backs each adapter, and the data list, in the same order, supplies the action bar
 * titles on page changes and the target of the route action. When a site-info response with data
 * arrives, a dialog lets the user start the same rebuild.
 */
package de.alvitix.codebase.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.devspark.appmsg.AppMsg;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.L;
import com.viewpagerindicator.CirclePageIndicator;

import de.alvitix.codebase.R;
import de.alvitix.codebase.activities.ImageGalleryActivity;
import de.alvitix.codebase.activities.MainActivity;
import de.alvitix.codebase.adapters.FacilityPagerAdapter;
import de.alvitix.codebase.model.Event;
import de.alvitix.codebase.model.api.SiteArticleInfo;
import de.alvitix.codebase.model.api.SiteImageInfo;
import de.alvitix.codebase.model.api.SiteInfo;
import de.alvitix.codebase.persistence.SqlManager;
import de.alvitix.codebase.ui.custom.ResizableImageView;
import de.alvitix.codebase.utils.DeviceUtils;
import de.alvitix.codebase.utils.PhoneNumberUtils;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FacilitiesFragment extends Fragment {

     /**
      * Dialog listener for showErrorBox: both buttons only break, so pressing one just closes the
      * dialog.
      */
     DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    };

    /**
     * Stays null until onStart finds a sticky location event; the comparator hands it to
     * getDistance as it is.
     */
    private Location location;
    /**
     * Sorted records from the last reload; index i here is page i in pages and in the pager, which
     * onPageSelected and the route action both rely on.
     */
    List<SiteInfo> data;
    private TextView textEmpty;
    private DisplayImageOptions options;
    private ViewPager viewPager;
    private FacilityPagerAdapter adapter;
    /**
     * Created once in onCreate and reused: reloadData clears and refills this same list, and every
     * adapter is built on it.
     */
    private List<View> pages;
    /**
     * Kept from onCreateView so reloadData can inflate pages later; onResume runs after
     * onCreateView, so it is set by then.
     */
    private LayoutInflater inflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            //Setzen, dass der Fragment beim trennen und zusammensetzen der Activity nicht neu erstellt wird.
            setRetainInstance(true);

            setHasOptionsMenu(true);

            // Registered before the request is posted, so a response event can reach onEvent.
            EventBus.getDefault().register(this);

            // Asks for current site data; onEvent reacts to the GetSiteInfoResponseReceivedEvent
            // by offering a reload.
            EventBus.getDefault().post(new Event.RequestGetSiteInfoUpToDateEvent());

            pages = new ArrayList<View>();
            // Memory and disk caching plus EXIF orientation for the facility images loaded in
            // reloadData.
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();

            location = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // Pairs with the register call in onCreate; with a retained instance onDestroy runs
            // only when the fragment is really removed, so the subscription survives configuration
            // changes.
            EventBus.getDefault().unregister(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        try {
            super.onStart();

            // A sticky event stays on the bus after posting, so a location posted before this
            // fragment existed is still found; if there is none, location keeps its previous
            // value.
            Event.UserLocationReceivedEvent locationEvent = EventBus.getDefault().getStickyEvent(Event.UserLocationReceivedEvent.class);
            if(locationEvent != null){
                this.location = locationEvent.location;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // Runs on every resume, so coming back to the screen rebuilds all pages from the
            // database.
            reloadData();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_facilities, container, false);

        try {
            this.inflater = inflater;

            textEmpty = (TextView)view.findViewById(android.R.id.empty);
            viewPager = (ViewPager)view.findViewById(R.id.pager);
            // Pages may still be empty here; reloadData in onResume fills the list and sets a
            // fresh adapter.
            adapter = new FacilityPagerAdapter(pages);
            viewPager.setAdapter(adapter);
            // The limit equals the page count so every facility view stays attached while swiping;
            // reloadData sets it again after filling pages.
            viewPager.setOffscreenPageLimit(pages.size());
            viewPager.setCurrentItem(0);

            CirclePageIndicator indicator = (CirclePageIndicator)view.findViewById(R.id.indicator);
            // The indicator takes over the pager's page-change listener, so the fragment's
            // listener is set on the indicator, which passes the calls on.
            indicator.setViewPager(viewPager);
            indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                    // position is used directly as an index into data, since reloadData builds
                    // pages in data order.
                    String titleText = data.get(position).getName1();
                    String subTitleText = data.get(position).getName2();

                    ((MainActivity)getActivity()).setActionBarTitles(FacilitiesFragment.class.getSimpleName(), titleText, subTitleText);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return view;
    }

    /**
     * Colors the fixed labels of one facility view and the shared empty text. Only a missing
     * resource is caught.
     */
    public void setTextColors(View facilityView){
        try {
            TextView textImageInfo = (TextView) facilityView.findViewById(R.id.text_image_info);
            TextView textStreet = (TextView) facilityView.findViewById(R.id.text_street);
            TextView textZipCity = (TextView) facilityView.findViewById(R.id.text_zip_city);
            TextView textTaxNo = (TextView) facilityView.findViewById(R.id.text_taxno);
            TextView textLabelDescription = (TextView) facilityView.findViewById(R.id.text_label_description);
            TextView textValueDescription = (TextView) facilityView.findViewById(R.id.text_value_description);
            TextView textLabelArticles = (TextView) facilityView.findViewById(R.id.text_label_articles);

            // textEmpty is a fragment field set in onCreateView, so it is recolored again for each
            // facility view.
            this.textEmpty.setTextColor(getResources().getColor(R.color.fragment_font));
            textImageInfo.setTextColor(getResources().getColor(R.color.fragment_font));
            textStreet.setTextColor(getResources().getColor(R.color.fragment_font));
            textZipCity.setTextColor(getResources().getColor(R.color.fragment_font));
            textTaxNo.setTextColor(getResources().getColor(R.color.fragment_font));
            textLabelDescription.setTextColor(getResources().getColor(R.color.fragment_font));
            textValueDescription.setTextColor(getResources().getColor(R.color.fragment_font));
            textLabelArticles.setTextColor(getResources().getColor(R.color.fragment_font));

        } catch (Resources.NotFoundException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            // Adds the route action handled in onOptionsItemSelected.
            inflater.inflate(R.menu.menu_fragment_facilities, menu);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try{
            // Handle item selection
            if (item.getItemId() == R.id.action_route) {

                // Stays empty unless a current record exists; empty means an alert is shown
                // instead of a map.
                String coordinates = "";

                SiteInfo info = null;
                // The pager index is checked against data because reloadData replaces both.
                if(data != null && viewPager.getCurrentItem() < data.size()){
                    info = data.get(viewPager.getCurrentItem());
                }
                if(info != null){
                    // Without both coordinates the query uses the postal address as
                    // geo:0,0?q=<street>+<zip>+<city>; otherwise e.g. geo:0,0?q=48.1,11.5(A B),
                    // where the text in parentheses labels the map marker.
                    if(info.getLatitude().equals("") || info.getLongitude().equals("")){
                        coordinates = "geo:0,0?q=" + info.getStreet() + "+" + info.getZipCode() + "+" + info.getCity();
                    }
                    else {
                        coordinates = "geo:0,0?q=" + info.getLatitude() + "," + info.getLongitude() + "(" + info.getName1() + " " + info.getName2() + ")";
                    }
                }

                if(coordinates.equals("")){
                    AppMsg.makeText(getActivity(), R.string.msg_could_not_start_route, AppMsg.STYLE_ALERT).show();
                }
                else {
                    DeviceUtils.showMap(getActivity(), Uri.parse(coordinates));
                }

                // The action counts as handled even when no route could be started.
                return true;
            } else {
                return super.onOptionsItemSelected(item);
            }
        }
        catch (Resources.NotFoundException ex) {
            ex.printStackTrace();
        }

        // Reached only when a resource was not found.
        return false;
    }

    private void reloadData(){
        try {
            // Cleared first so a rebuild does not append to the pages of the previous pass.
            pages.clear();

            data = SqlManager.getInstance().getSiteInfos();

            // No stored data: default title and the empty text, returning before any page or
            // adapter is built.
            if(data == null){
                ((MainActivity)getActivity()).setActionBarTitles(FacilitiesFragment.class.getSimpleName(), getString(R.string.fragment_facilities_title), "");
                textEmpty.setVisibility(View.VISIBLE);
                return;
            }

            // Nearest record first; Collections.sort is stable, so records at equal distance keep
            // their database order.
            Collections.sort(data, new SiteInfoComparator());

            for(final SiteInfo info: data){
                View facilityView = inflater.inflate(R.layout.view_facility, null);

                ResizableImageView image = (ResizableImageView) facilityView.findViewById(R.id.image);
                // Only the first image is shown; tapping it opens the gallery with the whole list.
                if(info.getImageList() != null && info.getImageList().size() > 0){
                    ImageLoader.getInstance().displayImage(info.getImageList().get(0).getImage(), image, options);
                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent itemDetail = new Intent(getActivity(), ImageGalleryActivity.class);
                            // Passed under the key imageList, the same key ImageGalleryFragment
                            // reads from its arguments.
                            itemDetail.putParcelableArrayListExtra("imageList", (ArrayList<? extends Parcelable>) info.getImageList());
                            startActivity(itemDetail);
                        }
                    });
                }
                else {
                    image.setVisibility(View.GONE);
                }

                TextView textImageInfo = (TextView)facilityView.findViewById(R.id.text_image_info);
                // The count label appears only for two or more images, e.g. three images give "(3
                // " plus the images string plus ")".
                if(info.getImageList() != null && info.getImageList().size() >= 2){
                    textImageInfo.setText("(" + String.valueOf(info.getImageList().size()) + " " + getString(R.string.images) + ")");
                }
                else {
                    textImageInfo.setVisibility(View.GONE);
                }

                TextView textStreet = (TextView)facilityView.findViewById(R.id.text_street);
                textStreet.setText(info.getStreet());

                TextView textZipCity = (TextView)facilityView.findViewById(R.id.text_zip_city);
                textZipCity.setText(info.getZipCode() + " " + info.getCity());

                TextView textTaxNo = (TextView)facilityView.findViewById(R.id.text_taxno);
                textTaxNo.setText(getString(R.string.taxno_abbr) + ": " + info.getTaxNo());

                Button buttonPhone = (Button)facilityView.findViewById(R.id.button_phone);
                // An empty number hides the button, so no call can be started for it.
                if(info.getPhone().equals("")) {
                    buttonPhone.setVisibility(View.GONE);
                }
                else {
                    buttonPhone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent phoneIntent = new Intent(Intent.ACTION_CALL);
                            // The permission is checked at tap time; without CALL_PHONE the tap
                            // only requests it with request code 1 and places no call.
                            int result = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE);
                            if (result == PackageManager.PERMISSION_GRANTED) {
                                phoneIntent.setData(Uri.parse("tel:" + PhoneNumberUtils.getFormattedPhoneNumber(info.getPhone())));
                                startActivity(phoneIntent);
                            } else {
                                FacilitiesFragment.this.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 1);

                            }
                        }
                    });
                }

                Button buttonMobile = (Button)facilityView.findViewById(R.id.button_mobile);
                if(info.getMobile().equals("")) {
                    buttonMobile.setVisibility(View.GONE);
                }
                else {
                    buttonMobile.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent mobileIntent = new Intent(Intent.ACTION_CALL);
                            // Like the phone button: without CALL_PHONE the tap only requests it.
                            int result = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE);
                            if (result == PackageManager.PERMISSION_GRANTED) {
                                mobileIntent.setData(Uri.parse("tel:" + PhoneNumberUtils.getFormattedPhoneNumber(info.getMobile())));
                                startActivity(mobileIntent);
                            } else {
                                FacilitiesFragment.this.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 1);
                            }
                        }
                    });
                }

                Button buttonEmail = (Button)facilityView.findViewById(R.id.button_email);
                // Same rule as the call buttons: an empty address hides the button.
                if(info.getEmail().equals("")) {
                    buttonEmail.setVisibility(View.GONE);
                }
                else {
                    buttonEmail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the mail composer for the record's address with an empty
                            // subject and body.
                            DeviceUtils.startMailComposer(getActivity(), info.getEmail(), "", "");
                        }
                    });
                }

                Button buttonWeb = (Button)facilityView.findViewById(R.id.button_web);
                if(info.getHomepage().equals("")) {
                    buttonWeb.setVisibility(View.GONE);
                }
                else {
                    buttonWeb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DeviceUtils.openUrl(getActivity(), info.getHomepage());
                        }
                    });
                }

                // Called after all fields are filled; it recolors the labels of this view and the
                // shared empty text.
                setTextColors(facilityView);

                TextView textLabelDescription = (TextView)facilityView.findViewById(R.id.text_label_description);
                TextView textValueDescription = (TextView)facilityView.findViewById(R.id.text_value_description);

                // An empty description hides its label as well as the value.
                if(info.getDescription().equals("")){
                    textLabelDescription.setVisibility(View.GONE);
                    textValueDescription.setVisibility(View.GONE);
                }
                else {
                    textValueDescription.setText(info.getDescription());
                }

                // Artikel
                if(info.getArticleList() != null && info.getArticleList().size() > 0){

                    // Used only for the first article, which is aligned to the top of the article
                    // layout.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                    // counter is both the article's position and its view id, starting at 1, so
                    // article n can be placed below the view with id n - 1.
                    int counter = 1;

                    for(SiteArticleInfo article: info.getArticleList()) {
                        View articleView = inflater.inflate(R.layout.view_article, null);
                        // The id has to be set before the next article's BELOW rule refers to it;
                        // e.g. article 3 sits below the view with id 2.
                        articleView.setId(counter);

                        // For the first article this rule would point at id 0 and is not used;
                        // params is used instead.
                        RelativeLayout.LayoutParams nextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        nextParams.addRule(RelativeLayout.BELOW,counter - 1);

                        TextView textArticle = (TextView) articleView.findViewById(R.id.text_article);
                        textArticle.setText(article.getArticle());
                        textArticle.setTextColor(getResources().getColor(R.color.fragment_font));

                        // Stays 0 when the price text does not parse, e.g. "abc" is shown as 0,00.
                        double price = 0;

                        try {
                            price = Double.parseDouble(article.getSalesPrice());
                        } catch (NumberFormatException e) {
                            L.e(e);
                        }

                        TextView textPrice = (TextView) articleView.findViewById(R.id.text_price);
                        // Locale.GERMAN gives a decimal comma and two places, e.g. 12.5 becomes
                        // "12,50" followed by the euro string.
                        textPrice.setText(String.format(Locale.GERMAN, "%.2f", price) + getString(R.string.euro));
                        textPrice.setTextColor(getResources().getColor(R.color.fragment_font));

                        ViewGroup articleLayout = (ViewGroup)facilityView.findViewById(R.id.layout_articles);
                        if(counter == 1){
                            articleLayout.addView(articleView, params);
                        }
                        else {
                            articleLayout.addView(articleView, nextParams);
                        }
                        counter++;
                    }
                }

                // Pages are added in data order, which the pager index relies on.
                pages.add(facilityView);
            }

            String titleText;
            String subTitleText;

            // data is non-null past the early return; the nearest record supplies the titles, and
            // an empty list gets the default title.
            if(data != null && data.size() > 0){
                titleText = data.get(0).getName1();
                subTitleText = data.get(0).getName2();
            }
            else {
                titleText = getString(R.string.fragment_facilities_title);
                subTitleText = "";
            }

            ((MainActivity)getActivity()).setActionBarTitles(FacilitiesFragment.class.getSimpleName(), titleText, subTitleText);

            // A new adapter over the refilled list, with the offscreen limit raised to the page
            // count, e.g. four records keep all four views attached.
            adapter = new FacilityPagerAdapter(pages);
            viewPager.setAdapter(adapter);
            viewPager.setOffscreenPageLimit(pages.size());
            viewPager.setCurrentItem(0);

            // The empty text shows only when no page was built.
            if(pages.size() == 0){
                textEmpty.setVisibility(View.VISIBLE);
            }
            else {
                textEmpty.setVisibility(View.GONE);
            }
        }
        catch (Resources.NotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * EventBus delivers every posted event to an onEvent(Object) method, so this filters by type;
     * the dialog is built in the thread that posted the event.
     */
    @SuppressWarnings({"unused"})
    public void onEvent(Object event)
    {
       // Update Facilities Page
        try {
            if (event instanceof Event.GetSiteInfoResponseReceivedEvent) {
                // Only a response carrying data prompts the dialog, and OK reloads from the
                // database rather than from the event.
                if(((Event.GetSiteInfoResponseReceivedEvent) event).data != null){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
                    builder.setTitle(R.string.info);
                    builder.setMessage(R.string.msg_new_siteinfo_available);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            reloadData();
                        }
                    });
                    builder.show();
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showErrorBox(String fragmentName, String methodName){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Fehler in Fragment: " + fragmentName + " in Methode: " + methodName).
                setPositiveButton(getString(R.string.ok), dialogClickListener).show();
    }

    /**
     * Ascending distance from location; Double.compare orders NaN after every other value.
     */
    private class SiteInfoComparator implements Comparator<SiteInfo> {
        public int compare(SiteInfo o1, SiteInfo o2) {
            double distance1 = o1.getDistance(location);
            double distance2 = o2.getDistance(location);
            return Double.compare(distance1, distance2);
        }
    }
}

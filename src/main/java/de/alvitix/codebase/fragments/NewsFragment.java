/*
 * Shows stored site news as swipeable pages and marks each item read when its page is selected.
 * onCreate registers on the event bus and posts a request for site news. When the response event
 * arrives, the user is asked to reload. reloadData rebuilds the page views from the database on
 * every resume and after that dialog, tagging each page with its news id. The indicator's
 * selection listener uses that tag to update the reading state. Because the instance is retained,
 * the page list and image options survive configuration changes.
 */
package de.alvitix.codebase.fragments;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.CirclePageIndicator;

import de.alvitix.codebase.R;
import de.alvitix.codebase.activities.MainActivity;
import de.alvitix.codebase.adapters.NewsPageAdapter;
import de.alvitix.codebase.logging.L;
import de.alvitix.codebase.model.Event;
import de.alvitix.codebase.model.api.SiteInfoNews;
import de.alvitix.codebase.persistence.SqlManager;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class NewsFragment extends Fragment {

    /**
     * Made visible only when the database yields no news.
     */
    private TextView textEmpty;
    private ViewPager viewPager;
    private NewsPageAdapter adapter;
    /**
     * Page views built by reloadData, each tagged with its news id as an Integer.
     */
    private List<View> pages;
    private DisplayImageOptions options;
    /**
     * Stored by onCreateView and reused by reloadData to inflate pages, so reloadData needs
     * onCreateView to have run first.
     */
    private LayoutInflater inflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);

            // Retaining the instance keeps pages and options across configuration changes, since
            // onCreate is not run again for the retained fragment.
            setRetainInstance(true);
            EventBus.getDefault().register(this);

            pages = new ArrayList<>();

            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();

            // The response to this request arrives in onEvent as GetSiteNewsResponseReceivedEvent.
            EventBus.getDefault().post(new Event.RequestGetSiteNewsEvent());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onResume() {

        try {

            super.onResume();
            // Rebuilds the pages from the database on every resume; this runs after onCreateView,
            // so viewPager and inflater are already set.
            reloadData();

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {

        try {

            super.onDestroy();
            // Unregistering stops the bus from delivering events to this destroyed fragment.
            EventBus.getDefault().unregister(this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_news, container, false);

        try {

            this.inflater = inflater;
            ((MainActivity)getActivity()).setActionBarTitles(NewsFragment.class.getSimpleName(), getString(R.string.fragment_news_title), null);

            textEmpty = (TextView) view.findViewById(android.R.id.empty);

            viewPager = (ViewPager) view.findViewById(R.id.pager);


            adapter = new NewsPageAdapter(pages);

            viewPager.setAdapter(adapter);
            // A limit equal to the page count keeps every page attached instead of recreating
            // off-screen ones.
            viewPager.setOffscreenPageLimit(pages.size());
            viewPager.setCurrentItem(0);

            CirclePageIndicator indicator = (CirclePageIndicator)view.findViewById(R.id.indicator);
            indicator.setViewPager(viewPager);
            // The listener is set on the indicator, which is bound to the pager just above, so
            // page changes reach it through the indicator.
            indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // The tag is the news id set in reloadData; the cast requires it to be an
                    // Integer.
                    int newsId = (Integer)(adapter.getItem(position)).getTag();

                    ContentValues values = new ContentValues();
                    values.put("readingstate", 1);
                    // Sets readingstate to 1 on the row whose _id equals the page's news id; on
                    // success the activity's adapter is told its data changed.
                    boolean success = SqlManager.getInstance().executeUpdate("siteinfonews", values, "_id = " + String.valueOf(newsId));
                    if (success)
                    {
                        ((MainActivity)getActivity()).adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        L.e("Could not update readingstate");
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            textEmpty.setTextColor(getResources().getColor(R.color.fragment_font));

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Receives events of any type from the bus; only GetSiteNewsResponseReceivedEvent is acted on
     * and all others are ignored.
     */
    public void onEvent(Object event) {

        try {

            if (event instanceof Event.GetSiteNewsResponseReceivedEvent) {

                // The pages are rebuilt only when the user confirms this dialog with OK.
                AlertDialog.Builder dialogInfo = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
                dialogInfo.setTitle(R.string.info);
                dialogInfo.setMessage(R.string.msg_new_sitenews_available);
                dialogInfo.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reloadData();
                    }
                });
                dialogInfo.show();

            }

        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Replaces every page with current database contents: clears the list, removes past news,
     * inflates one page per remaining item, then attaches a fresh adapter and moves to the first
     * page.
     */
    private void reloadData()
    {
        try {
            pages.clear();

            // Past news is deleted before the read, so it never becomes a page.
            SqlManager.getInstance().deletePastSiteInfoNews();
            List<SiteInfoNews> siteInfoNewsList = SqlManager.getInstance().getSiteInfoNews();
            for (SiteInfoNews siteInfoNews : siteInfoNewsList){
                // Inflated with no parent, so the layout is not attached to any container here.
                View page = this.inflater.inflate(R.layout.view_news, null);

                ImageView image = (ImageView)page.findViewById(R.id.image);
                String imageUrl = siteInfoNews.getImageUrl();
                // An empty image URL hides the image view; otherwise the image is loaded using the
                // options with memory and disk caching and EXIF handling.
                if (imageUrl.equals(""))
                {
                    image.setVisibility(View.GONE);
                }
                else
                {
                    image.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(siteInfoNews.getImageUrl(), image, options);
                }
                TextView text = (TextView)page.findViewById(R.id.text);
                text.setTextColor(getResources().getColor(R.color.fragment_font));
                // The news text is parsed as HTML, and the link movement method makes its links
                // tappable.
                Spanned html = Html.fromHtml(siteInfoNews.getText());
                text.setMovementMethod(LinkMovementMethod.getInstance());
                text.setText(html);
                // This id is read back in onPageSelected to mark the item read.
                page.setTag(siteInfoNews.getId());

                this.pages.add(page);
            }

            // A new adapter is set because the page list was rebuilt; for example, three news rows
            // give three pages and an offscreen limit of 3.
            adapter = new NewsPageAdapter(pages);
            viewPager.setAdapter(adapter);
            viewPager.setOffscreenPageLimit(pages.size());
            viewPager.setCurrentItem(0);

            // With zero pages, the empty text is shown instead.
            if (adapter.getCount() == 0) {
                this.textEmpty.setVisibility(View.VISIBLE);
            } else {
                this.textEmpty.setVisibility(View.GONE);
                // The first page shows without a page change, so its news is marked read here.
                ((CirclePageIndicator) getView().findViewById(R.id.indicator)).onPageSelected(0);
            }

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both handled buttons only break, and the dialog closes by itself on a button press.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    //Yes button clicked
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
            }
        }
    };

    /**
     * Shows a dialog with only an OK button, naming the fragment and method in its message.
     */
    private void showErrorBox(String fragmentName, String methodName)
    {
        new AlertDialog.Builder(getActivity())
                .setMessage("Fehler in Fragment: " + fragmentName + " in Methode: " + methodName)
                .setPositiveButton(getString(R.string.ok), dialogClickListener)
                .show();
    }

}

/*
 * Shows one swipeable page per image in the list passed as the imageList argument, each loaded
 * into a ResizableImageView through the image loader with memory, disk and EXIF handling. onCreate
 * reads the list and builds the options, onCreateView binds the pager and page indicator to an
 * adapter over the shared pages list, and onResume rebuilds all pages and sets a new adapter.
 */
package de.alvitix.codebase.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.CirclePageIndicator;

import de.alvitix.codebase.R;
import de.alvitix.codebase.adapters.ImageGalleryPagerAdapter;
import de.alvitix.codebase.model.api.SiteImageInfo;
import de.alvitix.codebase.ui.custom.ResizableImageView;

import java.util.ArrayList;
import java.util.List;

public class ImageGalleryFragment extends Fragment {

    /**
     * Dialog listener for showErrorBox; both buttons only break, so a press just closes the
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

    private DisplayImageOptions options;
    private ViewPager viewPager;
    private ImageGalleryPagerAdapter adapter;
    /**
     * Created once in onCreate; reloadData clears and refills it and each adapter is built on it.
     */
    private List<View> pages;
    private List<SiteImageInfo> data;
    private LayoutInflater inflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // The list arrives through the fragment's arguments under the imageList key.
            data = getArguments().getParcelableArrayList("imageList");

            pages = new ArrayList<View>();
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();

            // The retained instance keeps data and pages across configuration changes.
            setRetainInstance(true);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // Rebuilds the pages on every resume; onCreateView has set inflater and viewPager by
            // then.
            reloadData();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_imagegallery, container, false);

        try {
            this.inflater = inflater;
            viewPager = (ViewPager)view.findViewById(R.id.pager);
            adapter = new ImageGalleryPagerAdapter(pages);
            viewPager.setAdapter(adapter);
            // Keeps every image page attached; pages may be empty here until reloadData fills
            // them.
            viewPager.setOffscreenPageLimit(pages.size());
            viewPager.setCurrentItem(0);

            CirclePageIndicator indicator = (CirclePageIndicator)view.findViewById(R.id.indicator);
            // The indicator takes over the pager's page-change listener; the callbacks set here
            // are empty.
            indicator.setViewPager(viewPager);
            indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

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

    private void reloadData(){
        try {
            // Cleared first so repeated resumes do not append duplicate pages.
            pages.clear();

            for(SiteImageInfo image: data){
                View imageGalleryView = inflater.inflate(R.layout.view_imagegallery, null);

                ResizableImageView imageView = (ResizableImageView) imageGalleryView.findViewById(R.id.image);
                // The loader fills the view asynchronously and uses the memory and disk caches set
                // in onCreate.
                ImageLoader.getInstance().displayImage(image.getImage(), imageView, options);

                pages.add(imageGalleryView);
            }

            // A new adapter over the refilled list, with one page per image in list order,
            // starting on the first.
            adapter = new ImageGalleryPagerAdapter(pages);
            viewPager.setAdapter(adapter);
            viewPager.setOffscreenPageLimit(pages.size());
            viewPager.setCurrentItem(0);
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
}

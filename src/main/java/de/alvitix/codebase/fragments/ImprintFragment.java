/*
 * Shows the imprint screen: it sets the action bar title, loads a bundled logo drawable through
 * the image loader, shows the app version and colors the text. It registers on the event bus in
 * onCreate and unregisters in onDestroy, with an onEvent method that takes no action.
 */
package de.alvitix.codebase.fragments;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.alvitix.codebase.R;
import de.alvitix.codebase.activities.MainActivity;
import de.alvitix.codebase.ui.custom.ResizableImageView;
import de.alvitix.codebase.utils.DeviceUtils;
import de.greenrobot.event.EventBus;

public class ImprintFragment extends Fragment {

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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // Pairs with the unregister call in onDestroy.
            EventBus.getDefault().register(this);

            setRetainInstance(true);
            setHasOptionsMenu(true);

            // Memory and disk caching plus EXIF orientation for the logo image.
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();
         } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
              
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_imprint, container, false);

        try {
            ((MainActivity)getActivity()).setActionBarTitles(ImprintFragment.class.getSimpleName(), getString(R.string.fragment_imprint_title), null);

            ResizableImageView imageView = (ResizableImageView) view.findViewById(R.id.image_dico_logo);
            ImageLoader.getInstance().displayImage("drawable://" + R.drawable.dico, imageView, options);

            TextView textVersion = (TextView)view.findViewById(R.id.text_version);
            // Shows the version string from DeviceUtils after the localized label.
            textVersion.setText(getString(R.string.version) + ": " + DeviceUtils.getAppVersionName());

            TextView textImprint = (TextView) view.findViewById(R.id.text_imprint);

            // Only the version and imprint texts are recolored; the imprint text keeps its layout
            // content.
            textVersion.setTextColor(getResources().getColor(R.color.fragment_font));
            textImprint.setTextColor(getResources().getColor(R.color.fragment_font));

        } catch (Resources.NotFoundException ex) {
            ex.printStackTrace();
        }

        return view;
    }              
                         
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // With a retained instance this runs only when the fragment is finally removed.
            EventBus.getDefault().unregister(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * EventBus 2 registration requires at least one onEvent method, so this empty one lets
     * register succeed; every posted event reaches it and is ignored.
     */
    @SuppressWarnings({"unused"})
    public void onEvent(Object event)
    {
    }        
            
    private void showErrorBox(String fragmentName, String methodName){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Fehler in Fragment: " + fragmentName + " in Methode: " + methodName).
                setPositiveButton(getString(R.string.ok), dialogClickListener).show();
    }
}

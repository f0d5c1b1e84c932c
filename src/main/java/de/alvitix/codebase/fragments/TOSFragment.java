/*
 * Shows the terms of service text and its version, both read from default SharedPreferences under
 * CURRENT_TOS and CURRENT_TOS_VERSION. Nothing here fetches or stores those values. The fragment
 * is retained, enables its options menu, and builds one DisplayImageOptions in onCreate that it
 * keeps in options.
 */
package de.alvitix.codebase.fragments;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import de.alvitix.codebase.R;
import de.alvitix.codebase.activities.MainActivity;

public class TOSFragment extends Fragment


{


    private TextView textTOS;
    private TextView textVersion;


    private DisplayImageOptions options;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            // retain this fragment
            setRetainInstance(true);
            // set option menu aktive
            setHasOptionsMenu(true);

            // These options cache images in memory and on disk and apply EXIF orientation data.
            options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
           
        } catch (Exception e)
        {
             
            e.printStackTrace();
        }
    }

   
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_tos, container, false);

        try {
            ((MainActivity) getActivity()).setActionBarTitles(TOSFragment.class.getSimpleName(), getString(R.string.menu_tos), null);

            textTOS = (TextView) view.findViewById(R.id.text_tos);
            textTOS.setTextColor(getResources().getColor(R.color.fragment_font));

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getContext().getApplicationContext());
            // A missing key falls back to an empty string, so the screen then shows blank text and
            // just "Version: ".
            String myTOS = preferences.getString("CURRENT_TOS", "");
            textTOS.setText(myTOS);

            textVersion = (TextView) view.findViewById(R.id.text_tos_version);
            textVersion.setTextColor(getResources().getColor(R.color.fragment_font));

            String myVersion = preferences.getString("CURRENT_TOS_VERSION", "");
            textVersion.setText("Version: " + myVersion);


        } catch (Resources.NotFoundException e) {
             
            e.printStackTrace();


        }

        return view;
    }


    /**
     * Does nothing on click; the AlertDialog closes itself when its button is pressed.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {


        }
    };

    /**
     * Builds the German "error in fragment/method" message from the two arguments, with an OK
     * button that only closes the dialog.
     */
    private void showErrorBox(String currentClass, String currentMethod) {
        new AlertDialog.Builder(getActivity())
                .setMessage("Fehler in Fragment: " + currentClass + " in Methode: " + currentMethod)
                .setPositiveButton(getString(R.string.ok), dialogClickListener).show();
    }


}

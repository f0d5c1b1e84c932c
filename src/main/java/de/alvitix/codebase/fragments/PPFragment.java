/*
 * Displays two texts from the default shared preferences: the body stored under PP_GEN and a
 * version line built from PP_VERSION. The fragment is retained across configuration changes and
 * requests an options menu. All display work happens in onCreateView.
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

public class PPFragment extends Fragment {

    private TextView textPP;
    private TextView textVersion;
    private DisplayImageOptions options;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);

            setRetainInstance(true);

            // Lets this fragment contribute items to the options menu.
            setHasOptionsMenu(true);

        }catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onDestroy() {

        try {

            super.onDestroy();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_pp, container, false);

        try {

            ((MainActivity)getActivity()).setActionBarTitles(PPFragment.class.getSimpleName(), getString(R.string.menu_policy), null);

            textPP = (TextView) view.findViewById(R.id.text_pp);
            textPP.setTextColor(getResources().getColor(R.color.fragment_font));

            // Preferences are read through the application context. A missing key yields an empty
            // string, so the view shows blank text instead of failing.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
            String pp_text = prefs.getString("PP_GEN", "");
            textPP.setText(pp_text);

            textVersion = (TextView) view.findViewById(R.id.text_pp_version);
            textVersion.setTextColor(getResources().getColor(R.color.fragment_font));

            String generalversion = prefs.getString("PP_VERSION", "");
            // For example, a stored version of 2 shows "Version: 2"; with none stored it shows
            // "Version: " alone.
            textVersion.setText("Version: " + generalversion);

            return view;

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            // Returning null leaves the fragment without a view when a color resource is missing.
            return null;
        }

    }

    /**
     * Neither button case does anything, and the dialog dismisses itself on a press.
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

    private void showErrorBox(String fragmentName, String methodName)
    {
        // Shows a dialog with only an OK button whose message names the fragment and method.
        new AlertDialog.Builder(getActivity())
                .setMessage("Fehler in Fragment: " + fragmentName + " in Methode: " + methodName)
                .setPositiveButton(getString(R.string.ok), dialogClickListener)
                .show();
    }

}

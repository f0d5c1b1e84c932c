/*
 * Shows the stored card number on a screen for a disabled card, with one button that posts a
 * reset-customer-data event on the EventBus for another component to act on. On each view creation
 * it sets the action bar title through MainActivity, which the host must be. It then recolours the
 * three text views with the fragment font and background colours.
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
import android.widget.Button;
import android.widget.TextView;

import de.alvitix.codebase.R;
import de.alvitix.codebase.activities.MainActivity;
import de.alvitix.codebase.model.Event;
import de.alvitix.codebase.prefs.SharedPreference;
import de.greenrobot.event.EventBus;

public class CardDisabledFragment extends Fragment {
	
	private Button							buttonReset;

	/**
	 * An empty listener, because the dialog button closes the dialog by itself.
	 */
	DialogInterface.OnClickListener			dialogClickListener		= new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_carddisabled, container, false);

		// Only missing resources are caught. A missing resource leaves the view partly set up, but
		// the view is still returned.
		try {
			// Setze den Text in der Actionbar
			((MainActivity) getActivity()).setActionBarTitles(CardDisabledFragment.class.getSimpleName(), getString(R.string.fragment_carddisabled_title), null);

			final TextView textCardNo = (TextView) view.findViewById(R.id.text_value_cardno);
			textCardNo.setText(SharedPreference.getInstance().getPreference(".cardno"));

			// Button: Die Kundendaten löschen
			buttonReset = (Button) view.findViewById(R.id.button_reset);
			buttonReset.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The event carries no data, and this fragment clears nothing itself.
					EventBus.getDefault().post(new Event.ResetCustomerDataEvent());
				}
			});

			// Change styles
			final TextView textLabelCardNo = (TextView) view.findViewById(R.id.text_label_cardno);
			final TextView textTitle = (TextView) view.findViewById(R.id.text);

			// Each colour is looked up per view from resources. A missing colour therefore jumps
			// to the catch and skips the rest of the styling.
			textCardNo.setTextColor(getResources().getColor(R.color.fragment_font));
			textLabelCardNo.setTextColor(getResources().getColor(R.color.fragment_font));
			textTitle.setTextColor(getResources().getColor(R.color.fragment_font));

			textCardNo.setBackgroundColor(getResources().getColor(R.color.fragment_background));
			textLabelCardNo.setBackgroundColor(getResources().getColor(R.color.fragment_background));
			textTitle.setBackgroundColor(getResources().getColor(R.color.fragment_background));
			
			
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
		return view;
	}

	/**
	 * Zeigt eine kleine Meldung über einen Fehler im Fragment bei dem jeweiligen Vorgang
	 * 
	 * @param fragment
	 * @param method
	 */
	private void showErrorBox(String fragment, String method) {
		// Uses the support-library AlertDialog builder, passing the platform Holo light theme
		// constant as its theme id.
		new AlertDialog.Builder(getActivity(), android.app.AlertDialog.THEME_HOLO_LIGHT).setMessage("Fehler in Fragment: " + fragment + " in Methode: " + method)
				.setPositiveButton(getString(R.string.ok), dialogClickListener).show();
	}

}

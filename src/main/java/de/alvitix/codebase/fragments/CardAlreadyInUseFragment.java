/*
 * Shows the stored card number on a screen telling the user the card is already in use. It offers
 * two actions. Resetting customer data is only posted as an event on the EventBus for another
 * component to handle. Writing to support opens a mail with the card number and device id filled
 * into the subject and body templates. The host must be MainActivity, whose action bar title is
 * set on each view creation.
 */
package de.alvitix.codebase.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.alvitix.codebase.R;
import de.alvitix.codebase.activities.MainActivity;
import de.alvitix.codebase.model.Event;
import de.alvitix.codebase.prefs.SharedPreference;
import de.alvitix.codebase.utils.DeviceUtils;
import de.greenrobot.event.EventBus;

public class CardAlreadyInUseFragment extends Fragment {

	private Button							buttonReset;
	private Button							buttonEmailSupport;

	/**
	 * Does nothing itself, because an AlertDialog button already closes its dialog after the
	 * listener runs.
	 */
	DialogInterface.OnClickListener			dialogClickListener		= new DialogInterface.OnClickListener() {
																		@Override
																		public void onClick(DialogInterface dialog, int which) {

																		}
																	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_cardalreadyinuse, container, false);

		// Only a missing resource is caught. In that case the view is still returned, with
		// whatever setup ran before the failure. A host that is not MainActivity makes the cast
		// throw ClassCastException out of this method.
		try {
			// Setze den Text in der Actionbar
			((MainActivity) getActivity()).setActionBarTitles(CardAlreadyInUseFragment.class.getSimpleName(), getString(R.string.fragment_cardalreadyinuse_title), null);

			final TextView textCardNo = (TextView) view.findViewById(R.id.text_value_cardno);
			textCardNo.setText(SharedPreference.getInstance().getPreference(".cardno"));

			// Button: Die Kundendaten löschen
			buttonReset = (Button) view.findViewById(R.id.button_reset);
			buttonReset.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					EventBus.getDefault().post(new Event.ResetCustomerDataEvent());
				}
			});

			// Button: E-Mail an den Support versenden
			buttonEmailSupport = (Button) view.findViewById(R.id.button_email_support);
			buttonEmailSupport.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The preferences are read at click time, so a card number changed after the
					// view was built still shows up. The subject template gets the card number as
					// its one argument, and the body template gets the card number and the device
					// id as its two arguments.
					String subject = String.format(getString(R.string.email_subject_cardalreadyinuse), SharedPreference.getInstance()
							.getPreference(".cardno"));
					String body = String.format(getString(R.string.email_body_cardalreadyinuse), SharedPreference.getInstance().getPreference(".cardno"),
							SharedPreference.getInstance().getPreference(".deviceid"));
					DeviceUtils.startMailComposer(getActivity(), getString(R.string.ws_support_email), subject, body);

				}
			});

			// Change styles
			final TextView textTitle = (TextView) view.findViewById(R.id.text);
			final TextView textLabelCardNo = (TextView) view.findViewById(R.id.text_label_cardno);

			textCardNo.setTextColor(getResources().getColor(R.color.fragment_font));
			textTitle.setTextColor(getResources().getColor(R.color.fragment_font));
			textLabelCardNo.setTextColor(getResources().getColor(R.color.fragment_font));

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
		// Builds the message from the given fragment and method names and shows it in a light Holo
		// dialog with a single OK button.
		new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT).setMessage("Fehler in Fragment: " + fragment + " in Methode: " + method)
				.setPositiveButton(getString(R.string.ok), dialogClickListener).show();
	}

}

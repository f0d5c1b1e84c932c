/*
 * Settings screen for choosing a site, changing or requesting a password, resetting customer data
 * and opening the manual. Each entry in the R.array.site_array string array is ";"-separated, with
 * field 1 as the endpoint, field 2 as the guid and field 3 as the display name. fillSpinner lists
 * the display names, setCurrent preselects the entry matching the saved ".wsendpoint", and
 * saveNewPreference writes the chosen entry's endpoint and guid back to preferences. onClick
 * blocks card-dependent actions while no card number is stored. The result of a password change
 * arrives through the EventBus in onEvent and is shown as an AppMsg.
 */
package de.alvitix.codebase.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.devspark.appmsg.AppMsg;

import de.alvitix.codebase.R;
import de.alvitix.codebase.activities.MainActivity;
import de.alvitix.codebase.model.Event;
import de.alvitix.codebase.model.api.CardInfoResult;
import de.alvitix.codebase.prefs.SharedPreference;
import de.greenrobot.event.EventBus;

public class SettingsFragment extends Fragment implements View.OnClickListener {

	private Button buttonManual;
	private Button buttonPassword;
	private Button buttonReset;
	private Button buttonRequestPassword;
	private TextView text_pick;
	private Spinner spinner_site;
	private Button button_savesite;
	/**
	 * Read once in onCreate; onClick reads the ".cardno" preference afresh instead of using this
	 * field.
	 */
	private String cardNo;

	@Override
	public void onClick(View selectedView) {
		try {

			// With no card number stored, only save-site, help and request-new-password go
			// through. Password change and reset get the "no card registered" info dialog and
			// return early. For example, tapping reset with an empty ".cardno" shows the info
			// dialog and never reaches the reset confirmation.
			if (SharedPreference.getInstance().getPreference(".cardno").isEmpty()
					&& (selectedView.getId() != R.id.button_savesite)
					&& (selectedView.getId() != R.id.button_help)
					&& (selectedView.getId() != R.id.button_newpassword)) {

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(R.string.info);
				builder.setMessage(R.string.msg_no_card_registered);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

				builder.show();
				return;
			}
			// The following checks are separate ifs, but every id is distinct, so at most one
			// action runs per click.
			if (selectedView.getId() == R.id.button_savesite)
				saveNewPreference();

			if (selectedView.getId() == R.id.newbutton_password) {
				// The dialog's class simple name is used as its fragment tag.
				ChangePasswordDialogFragment changePasswordDialogFragment = new ChangePasswordDialogFragment();
				changePasswordDialogFragment.show(getFragmentManager(), changePasswordDialogFragment.getClass()
						.getSimpleName());
			}

			if (selectedView.getId() == R.id.newbutton_reset) {
				// Reset does nothing directly; only the positive button, handled in
				// dialogClickListener, performs it.
				new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
						.setMessage(getString(R.string.msg_really_reset_customerdata))
						.setPositiveButton(getString(R.string.ok), dialogClickListener)
						.setNegativeButton(getString(R.string.cancel), dialogClickListener)
						.setTitle(getString(R.string.reset_customerdata)).show();
			}

			if (selectedView.getId() == R.id.button_newpassword) {
				RequestNewPasswordDialogFragment requestNewPasswordLostDialogFragment = new RequestNewPasswordDialogFragment();
				requestNewPasswordLostDialogFragment.show(getFragmentManager(),
						requestNewPasswordLostDialogFragment.getClass().getSimpleName());
			}

			if (selectedView.getId() == R.id.button_help) {
				// The manual URL comes from a string resource and is opened with ACTION_VIEW. If
				// no app can handle it, the resulting exception is caught and printed below.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.manual_link)));
				startActivity(browserIntent);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		try {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
			// we do have option menu items
			setHasOptionsMenu(true);
			// register event bus
			EventBus.getDefault().register(this);
			// Nothing in this class reads cardNo after it is set here.
			cardNo = SharedPreference.getInstance().getPreference(".cardno");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {

		try {
			super.onDestroy();

			EventBus.getDefault().unregister(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

		try {
			// set action bar title
			((MainActivity) getActivity()).setActionBarTitles(SettingsFragment.class.getSimpleName(),
					getString(R.string.fragment_settings_title), null);

			this.text_pick = (TextView) rootView.findViewById(R.id.text_pick);
			text_pick.setTextColor(getResources().getColor(R.color.fragment_font));
			text_pick.setBackgroundColor(getResources().getColor(R.color.fragment_background));

			this.button_savesite = (Button) rootView.findViewById(R.id.button_savesite);
			this.button_savesite.setOnClickListener(this);
			button_savesite.setBackgroundColor(getResources().getColor(R.color.button_standard_default));
			button_savesite.setTextColor(getResources().getColor(R.color.button_standard_text_color));

			this.buttonManual = (Button) rootView.findViewById(R.id.button_help);
			this.buttonManual.setOnClickListener(this);
			buttonManual.setBackgroundColor(getResources().getColor(R.color.button_standard_default));
			buttonManual.setTextColor(getResources().getColor(R.color.button_standard_text_color));

			this.buttonPassword = (Button) rootView.findViewById(R.id.newbutton_password);
			this.buttonPassword.setOnClickListener(this);
			buttonPassword.setBackgroundColor(getResources().getColor(R.color.button_standard_default));
			buttonPassword.setTextColor(getResources().getColor(R.color.button_standard_text_color));

			this.buttonReset = (Button) rootView.findViewById(R.id.newbutton_reset);
			this.buttonReset.setOnClickListener(this);
			buttonReset.setBackgroundColor(getResources().getColor(R.color.button_standard_default));
			buttonReset.setTextColor(getResources().getColor(R.color.button_standard_text_color));	
			
			
			this.buttonRequestPassword = (Button) rootView.findViewById(R.id.button_newpassword);
			this.buttonRequestPassword.setOnClickListener(this);
			buttonRequestPassword.setBackgroundColor(getResources().getColor(R.color.button_standard_default));
			buttonRequestPassword.setTextColor(getResources().getColor(R.color.button_standard_text_color));	

			this.spinner_site = (Spinner) rootView.findViewById(R.id.spinner_site);
			this.spinner_site.setEnabled(true);
			// fillSpinner must run before setCurrent, because setSelection picks a position in the
			// adapter it installs. Both methods index the same site array, so positions line up.
			this.fillSpinner();
			this.setCurrent();
			
			spinner_site.setBackgroundColor(getResources().getColor(R.color.fragment_background));

			// getChildCount covers only the item views the spinner already holds at this moment,
			// so this loop recolours only those views.
			for (int d = 0; d < spinner_site.getChildCount(); d++)
				spinner_site.getChildAt(d).setBackgroundColor(getResources().getColor(R.color.white));

		} catch (Resources.NotFoundException e) {
			 
            e.printStackTrace();

		}

		return rootView;
	}

	/**
	 * Receives every event posted on the bus and handles only the password-change response.
	 * Success means non-null data whose error code equals "OK" exactly. Null data, a null code or
	 * any other code, such as "ok" or "OK2", shows the failure alert.
	 */
	public void onEvent(Object object) {

		try {
			if (object instanceof Event.SetContactPasswordResponseReceivedEvent) {
				CardInfoResult data = ((Event.SetContactPasswordResponseReceivedEvent) object).data;

				if ((data != null) && (data.getErrorCode() != null) && (data.getErrorCode().equals("OK"))) {
					AppMsg.makeText(getActivity(), R.string.msg_changed_password_successfully, AppMsg.STYLE_INFO).show();
				} else {
					AppMsg.makeText(getActivity(), R.string.msg_change_password_failed, AppMsg.STYLE_ALERT).show();
				}
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matching uses contains on the whole raw entry, and every match calls setSelection, so the
	 * last matching index wins. For example, if the saved endpoint appears in entries 1 and 3,
	 * entry 3 is selected. An empty saved endpoint skips all entries and leaves the spinner at its
	 * default position.
	 */
	public void setCurrent() {
		try {

			// checkt welche Site zurzeit angemeldet ist und belegt diese im Spinner

			int d = 0;
			String myCurrentSite = SharedPreference.getInstance().getPreference(".wsendpoint");
			String allSites[] = getResources().getStringArray(R.array.site_array);

			for (d = 0; d < allSites.length; d++) {

				if (!myCurrentSite.equals("") && allSites[d].contains(myCurrentSite)) {
					spinner_site.setSelection(d);
				}
			}
		} catch (Resources.NotFoundException e) {
			 
            e.printStackTrace();

		}
	}

	public void fillSpinner() {
		try {
			int d = 0;
			String value[];
			ArrayAdapter<String> spinnerArrayAdapter = null;
			String allSites[] = getResources().getStringArray(R.array.site_array);
			String arraySpinner[] = new String[allSites.length];

			for (d = 0; d < allSites.length; d++) {

				// The limit of 4 yields at most four parts, so a display name that itself contains
				// ";" stays whole in value[3]. An entry with fewer than four fields throws an
				// out-of-bounds exception. The catch below handles it, and the spinner then gets
				// no adapter.
				value = allSites[d].split(";", 4); // split nach ;
				arraySpinner[d] = value[3];
			}

			// Arrayadapter nur die Site-Namen aus Site_Array wird als spinneradapter gesetzt
			spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, R.id.textview,
					arraySpinner);

			spinner_site.setAdapter(spinnerArrayAdapter);

		} catch (Exception e) {
			Log.d("OnEvent", e.getMessage());
		}
	}

	public void saveNewPreference() {
		try {
			int d = 0;
			String value[];

			// The selected item is a display name, not a full entry, so entries are found by
			// substring search. A name that also appears inside a later entry's fields makes that
			// later entry overwrite the stored endpoint and guid, because each match writes again.
			String selectedsite = spinner_site.getSelectedItem().toString();
			String allSites[] = getResources().getStringArray(R.array.site_array);

			for (d = 0; d < allSites.length; d++) {

				if (allSites[d].contains(selectedsite)) {
					value = allSites[d].split(";", 4); // split nach ;
					SharedPreference.getInstance().savePreference(".wsendpoint", value[1]);
					SharedPreference.getInstance().savePreference(".wsguid", value[2]);
				}
			}

			// Dialog an User
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.info);
			builder.setMessage(R.string.msg_site_saved);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			builder.show();
		} catch (Resources.NotFoundException e) {
			 
            e.printStackTrace();
		}
	}

	DialogInterface.OnClickListener emptyClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {

		}
	};

	/**
	 * Only the positive button acts. It posts ResetCustomerDataEvent, then blanks TOS_OK_VERSION
	 * and LAST_OK_PP in the default shared preferences. apply writes the changes asynchronously,
	 * and the keys are set to empty strings rather than removed.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:

				try {
					// do reset
					EventBus.getDefault().post(new Event.ResetCustomerDataEvent());
					SharedPreferences.Editor editor = PreferenceManager
							.getDefaultSharedPreferences(getContext().getApplicationContext())
							.edit();
					editor.putString("TOS_OK_VERSION", "");
					editor.putString("LAST_OK_PP", "");
					editor.apply();
				}

				catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}
		}
	};

	/**
	 * Same German "error in fragment/method" message as the other fragments; the OK button uses
	 * the no-op emptyClickListener.
	 */
	private void showErrorBox(String currentClass, String currentMethod) {
		new AlertDialog.Builder(getActivity())
				.setMessage("Fehler in Fragment: " + currentClass + " in Methode: " + currentMethod)
				.setPositiveButton(getString(R.string.ok), emptyClickListener).show();
	}
}

/*
 * Collects the old password and a new one entered twice, then checks them locally. When they pass,
 * it closes the dialog and posts a RequestSetContactPasswordEvent on the EventBus carrying the old
 * and new password. The actual change happens wherever that event is handled. The fragment is
 * retained across rotation, and each lifecycle and click step catches and prints any exception
 * instead of letting it reach the host.
 */
package de.alvitix.codebase.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import de.alvitix.codebase.R;
import de.alvitix.codebase.model.Event;
import de.greenrobot.event.EventBus;

public class ChangePasswordDialogFragment extends DialogFragment implements View.OnClickListener {

	private Button							buttonApply;
	private Button							buttonCancel;
	private EditText						editOldPassword;
	private EditText						editNewPassword;
	private EditText						editNewPasswordRepeat;

	DialogInterface.OnClickListener			dialogClickListener		= new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// Zur Drehsicherheit
			setRetainInstance(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroyView() {
		try {
			// With a retained instance, clearing the dismiss message keeps the dialog's teardown
			// here from being reported to the fragment as a dismissal. This lets the dialog
			// survive a configuration change.
			if (getDialog() != null && getRetainInstance())
				getDialog().setDismissMessage(null);
			super.onDestroyView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The two-argument inflate attaches the view to container whenever container is non-null.
		View view = inflater.inflate(R.layout.dialogfragment_changepassword, container);
		try {
			getDialog().setTitle(R.string.dialogfragment_changepassword_title);

			editOldPassword = (EditText) view.findViewById(R.id.edit_oldpassword);
			editNewPassword = (EditText) view.findViewById(R.id.edit_newpassword);
			editNewPasswordRepeat = (EditText) view.findViewById(R.id.edit_newpassword_repeat);

			// Button: Speichern mit den neuen Daten
			buttonApply = (Button) view.findViewById(R.id.button_apply);
			buttonApply.setOnClickListener(this);

			// Button: Vorgang abbrechen
			buttonCancel = (Button) view.findViewById(R.id.button_cancel);
			buttonCancel.setOnClickListener(this);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return view;
	}

	@Override
	public void onClick(View v) {
		// Both buttons share this handler and are told apart by view id.
		try {
			// Button: Speichern oder Vorgang abbrechen
			if (v.getId() == R.id.button_apply)
				changePassword();
			if (v.getId() == R.id.button_cancel)
				dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void changePassword() {
		try {
			String oldPass = editOldPassword.getEditableText().toString();
			String newPass = editNewPassword.getEditableText().toString();
			String newPassRepeat = editNewPasswordRepeat.getEditableText().toString();

			// Checks run in order: first any empty field, then a mismatch between the two new
			// entries. For example, old "a", new "b" and repeat "c" pass the first check and stop
			// at the second. The old password is not compared with anything here.
			if (oldPass.isEmpty() || newPass.isEmpty() || newPassRepeat.isEmpty()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(R.string.info);
				builder.setMessage(R.string.msg_enter_all_fields);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
				return;
			}
			// Prüfe ob die neuen Passwörter gleich sind
			if (!newPass.equals(newPassRepeat)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(R.string.info);
				builder.setMessage(R.string.msg_new_passwords_does_not_match);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// After a mismatch all three fields are cleared, the old password too, so
						// the user starts over.
						editOldPassword.setText("");
						editNewPassword.setText("");
						editNewPasswordRepeat.setText("");
						dialog.dismiss();
					}
				});
				builder.show();
				return;
			}
			// The dialog is dismissed before the event goes out, so nothing in this fragment waits
			// for the result.
			dismiss();
			EventBus.getDefault().post(new Event.RequestSetContactPasswordEvent(oldPass, newPass));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Zeigt eine kleine Meldung über einen Fehler im Fragment bei dem jeweiligen Vorgang
	 * 
	 * @param fragment
	 * @param method
	 */
	private void showErrorBox(String fragment, String method) {
		// A plain AlertDialog with the default theme, unlike the Holo light dialogs in
		// changePassword. Its OK button only closes it.
		new AlertDialog.Builder(getActivity()).setMessage("Fehler in Fragment: " + fragment + " in Methode: " + method)
				.setPositiveButton(getString(R.string.ok), dialogClickListener).show();
	}
}

package de.alvitix.codebase.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.devspark.appmsg.AppMsg;

import de.alvitix.codebase.R;
import de.alvitix.codebase.model.Event;
import de.alvitix.codebase.model.api.RequestPasswordInfo;
import de.greenrobot.event.EventBus;

/**
 * Fragt, wohin ein neues Passwort geschickt werden soll (E-Mail-Adresse oder Mobilnummer), und
 * stellt die Anfrage über den EventBus (SetContactPasswordRequest). Der Dialog bleibt offen, bis
 * die Antwort eintrifft, zeigt dann das Ergebnis als Meldung an und schließt sich.
 */
public class RequestNewPasswordDialogFragment extends DialogFragment implements View.OnClickListener {

	/**
	 * Verbindungstyp (Parameter ConnectionType): das neue Passwort geht an eine E-Mail-Adresse.
	 */
	public static final String CONNECTION_TYPE_EMAIL = "EMAIL";

	/**
	 * Verbindungstyp (Parameter ConnectionType): das neue Passwort geht an eine Mobilnummer.
	 */
	public static final String CONNECTION_TYPE_MOBILE = "MOBILE";

	private RadioGroup	radioGroupConnectionType;
	private EditText	editConnection;
	private Button		buttonApply;
	private Button		buttonCancel;

	/**
	 * true, solange eine Anfrage gestellt und noch keine Antwort eingetroffen ist.
	 */
	private boolean		waitingForResponse	= false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// Zur Drehsicherheit, damit auch eine Antwort nach einer Drehung hier ankommt
			setRetainInstance(true);
			// register event bus
			EventBus.getDefault().register(this);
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
	public void onDestroyView() {
		try {
			// A retained dialog would otherwise be dismissed when its view is destroyed on
			// rotation.
			if (getDialog() != null && getRetainInstance())
				getDialog().setDismissMessage(null);
			super.onDestroyView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialogfragment_requestnewpassword, container);
		try {
			getDialog().setTitle(R.string.dialogfragment_requestnewpassword_title);

			// Auswahl: E-Mail oder Mobilnummer
			radioGroupConnectionType = (RadioGroup) view.findViewById(R.id.radiogroup_connectiontype);
			RadioButton radioEmail = (RadioButton) view.findViewById(R.id.radio_email);
			RadioButton radioMobile = (RadioButton) view.findViewById(R.id.radio_mobile);
			radioEmail.setText(R.string.email);
			radioMobile.setText(R.string.mobile);

			editConnection = (EditText) view.findViewById(R.id.edit_connection);

			// Ohne Auswahl im Layout ist E-Mail vorbelegt
			if (radioGroupConnectionType.getCheckedRadioButtonId() == -1) {
				radioGroupConnectionType.check(R.id.radio_email);
			}
			updateConnectionInput();
			radioGroupConnectionType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					updateConnectionInput();
				}
			});

			// Button: Neues Passwort anfordern
			buttonApply = (Button) view.findViewById(R.id.button_apply);
			buttonApply.setOnClickListener(this);
			buttonApply.setBackgroundColor(getResources().getColor(R.color.button_standard_default));
			buttonApply.setTextColor(getResources().getColor(R.color.button_standard_text_color));

			// Button: Vorgang abbrechen
			buttonCancel = (Button) view.findViewById(R.id.button_cancel);
			buttonCancel.setOnClickListener(this);
			buttonCancel.setBackgroundColor(getResources().getColor(R.color.button_standard_default));
			buttonCancel.setTextColor(getResources().getColor(R.color.button_standard_text_color));

			// Nach einer Drehung während einer laufenden Anfrage bleiben die Eingaben gesperrt
			setInputEnabled(!waitingForResponse);

		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}

		return view;
	}

	@Override
	public void onClick(View v) {
		try {
			// Button: Anfordern oder Vorgang abbrechen
			if (v.getId() == R.id.button_apply)
				requestNewPassword();
			if (v.getId() == R.id.button_cancel)
				dismissAllowingStateLoss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passt Hinweis und Tastatur des Eingabefelds an den gewählten Verbindungstyp an.
	 */
	private void updateConnectionInput() {
		if (CONNECTION_TYPE_MOBILE.equals(getConnectionType())) {
			editConnection.setHint(R.string.mobile);
			editConnection.setInputType(InputType.TYPE_CLASS_PHONE);
		} else {
			editConnection.setHint(R.string.email);
			editConnection.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}
	}

	/**
	 * @return Der gewählte Verbindungstyp (CONNECTION_TYPE_EMAIL oder CONNECTION_TYPE_MOBILE)
	 */
	private String getConnectionType() {
		if (radioGroupConnectionType.getCheckedRadioButtonId() == R.id.radio_mobile) {
			return CONNECTION_TYPE_MOBILE;
		}
		return CONNECTION_TYPE_EMAIL;
	}

	private void setInputEnabled(boolean enabled) {
		if (buttonApply != null)
			buttonApply.setEnabled(enabled);
		if (editConnection != null)
			editConnection.setEnabled(enabled);
		if (radioGroupConnectionType != null) {
			for (int i = 0; i < radioGroupConnectionType.getChildCount(); i++) {
				radioGroupConnectionType.getChildAt(i).setEnabled(enabled);
			}
		}
	}

	private void requestNewPassword() {
		try {
			String connection = editConnection.getEditableText().toString().trim();

			// Ohne Eingabe wird ein Hinweis gezeigt und der Dialog bleibt offen
			if (connection.isEmpty()) {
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

			// Bis zur Antwort keine zweite Anfrage
			waitingForResponse = true;
			setInputEnabled(false);
			EventBus.getDefault().post(new Event.RequestPasswordReset(new RequestPasswordInfo(connection, getConnectionType())));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wird vom EventBus für jedes gepostete Objekt im UI-Thread aufgerufen. Nur die Antwort auf
	 * die eigene Anfrage und die Fälle, in denen keine Antwort kommt, werden behandelt.
	 */
	public void onEventMainThread(Object event) {
		try {
			if (!waitingForResponse) {
				return;
			}

			if (event instanceof Event.RequestPasswordInfoResponseReceivedEvent) {
				waitingForResponse = false;
				RequestPasswordInfo data = ((Event.RequestPasswordInfoResponseReceivedEvent) event).data;

				// Erfolg nur bei ErrorCode "OK"; null (Fehler bei der Anfrage) gilt als Fehlschlag
				boolean success = (data != null) && (data.getErrorCode() != null) && data.getErrorCode().equals("OK");

				Activity activity = getActivity();
				dismissAllowingStateLoss();
				if (activity != null) {
					if (success) {
						AppMsg.makeText(activity, R.string.msg_request_new_password_successful, AppMsg.STYLE_INFO).show();
					} else {
						AppMsg.makeText(activity, R.string.msg_request_new_password_failed, AppMsg.STYLE_ALERT).show();
					}
				}
			}

			// Ohne Netzwerk wird keine Anfrage gestellt (MainActivity zeigt dazu eine Meldung);
			// die Eingaben werden wieder freigegeben.
			if (event instanceof Event.NoNetworkAvailableEvent) {
				waitingForResponse = false;
				setInputEnabled(true);
			}

			// Gesperrte oder bereits verwendete Karte: MainActivity wechselt den Screen, es kommt
			// keine Antwort mehr.
			if ((event instanceof Event.CustomerCardIsDisabledEvent)
					|| (event instanceof Event.CustomerCardIsAlreadyInUseEvent)) {
				waitingForResponse = false;
				dismissAllowingStateLoss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

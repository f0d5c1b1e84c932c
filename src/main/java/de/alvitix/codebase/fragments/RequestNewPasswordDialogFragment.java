/*
 * Shows a dialog that asks whether a new password should go to an email address or a mobile
 * number, then posts a RequestPasswordReset event with that choice and the typed text. It listens
 * on the EventBus for a RequestPasswordInfoResponseReceivedEvent, delivered on the main thread.
 * The fragment registers in onCreate and unregisters in onDestroy, so only a live dialog receives
 * the answer. When the answer arrives, it closes itself and shows a success or failure message on
 * its activity.
 */
package de.alvitix.codebase.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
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
 * stellt die Anfrage über den EventBus (SetContactPasswordRequest). Die Antwort wird als Meldung
 * angezeigt, danach schließt sich der Dialog.
 */
public class RequestNewPasswordDialogFragment extends DialogFragment implements View.OnClickListener {

	private RadioGroup	radioGroupConnectionType;
	private EditText	editConnection;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialogfragment_requestnewpassword, container);
		try {
			getDialog().setTitle(R.string.dialogfragment_requestnewpassword_title);

			// Auswahl: E-Mail oder Mobilnummer
			radioGroupConnectionType = (RadioGroup) view.findViewById(R.id.radiogroup_connectiontype);
			((RadioButton) view.findViewById(R.id.radio_email)).setText(R.string.email);
			((RadioButton) view.findViewById(R.id.radio_mobile)).setText(R.string.mobile);
			editConnection = (EditText) view.findViewById(R.id.edit_connection);

			// Button: Neues Passwort anfordern
			Button buttonApply = (Button) view.findViewById(R.id.button_apply);
			buttonApply.setOnClickListener(this);

			// Button: Vorgang abbrechen
			Button buttonCancel = (Button) view.findViewById(R.id.button_cancel);
			buttonCancel.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return view;
	}

	@Override
	public void onClick(View v) {
		try {
			// Button: Anfordern oder Vorgang abbrechen
			if (v.getId() == R.id.button_apply) {
				// Any checked button other than radio_mobile counts as "EMAIL", and so does no
				// selection at all.
				String connectionType = radioGroupConnectionType.getCheckedRadioButtonId() == R.id.radio_mobile ? "MOBILE" : "EMAIL";
				// Surrounding spaces are trimmed, and an empty field is still sent, as "".
				String connection = editConnection.getEditableText().toString().trim();
				EventBus.getDefault().post(new Event.RequestPasswordReset(new RequestPasswordInfo(connection, connectionType)));
			}
			// The two checks are independent, and a view has only one id, so at most one of them
			// fires.
			if (v.getId() == R.id.button_cancel)
				dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Zeigt die Antwort auf die Anfrage (ErrorCode "OK" oder ein Fehler) und schließt den Dialog.
	 */
	public void onEventMainThread(Object event) {
		try {
			if (event instanceof Event.RequestPasswordInfoResponseReceivedEvent) {
				RequestPasswordInfo data = ((Event.RequestPasswordInfoResponseReceivedEvent) event).data;
				// The activity is taken before dismissing, so the message still has a host to show
				// on once the fragment closes.
				Activity activity = getActivity();
				// The answer may arrive after the activity saved its state, where a plain dismiss
				// can throw an IllegalStateException.
				dismissAllowingStateLoss();
				// A missing payload or any error code other than "OK" is shown as a failure.
				if (data != null && "OK".equals(data.getErrorCode())) {
					AppMsg.makeText(activity, R.string.msg_request_new_password_successful, AppMsg.STYLE_INFO).show();
				} else {
					AppMsg.makeText(activity, R.string.msg_request_new_password_failed, AppMsg.STYLE_ALERT).show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

/*
 * Shows a dialog where the user enters a card number and password to re-register a card.
 * onCreateView inflates the layout, styles the fields and routes both buttons to onClick. Apply
 * stores the card number locally, posts a RequestGetReregisterApp event on the EventBus with both
 * values, and closes the dialog. Cancel only closes it. The fragment registers with the bus in
 * onCreate and is retained, so the same instance survives configuration changes.
 */
package de.alvitix.codebase.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.alvitix.codebase.R;
import de.alvitix.codebase.model.Event;
import de.alvitix.codebase.prefs.SharedPreference;
import de.greenrobot.event.EventBus;

public class ReregisterCardDialogFragment extends DialogFragment implements View.OnClickListener {

	private TextView giveCustomerInfo;
	private EditText connectCardNo;
	private EditText connectPassword;

	private Button buttonApplyConnect;
	private Button buttonCancelConnect;
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			
			super.onCreate(savedInstanceState);
			// register event bus
			EventBus.getDefault().register(this);

			// retain this fragment
			setRetainInstance(true);
			
		} catch (Exception e) {
			e.printStackTrace();
			
		}
	}

	@Override
	public void onDestroyView() {
		try {
			// A retained dialog still has its dismiss message set when its view is torn down on
			// rotation, and that message would close it. Clearing the message first keeps the
			// dialog open across the change.
			if (getDialog() != null && getRetainInstance())
				getDialog().setDismissMessage(null);
			super.onDestroyView();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		try {

			// The two checks are independent, but the ids are distinct, so at most one branch runs
			// per click.
			if (v.getId() == R.id.button_apply_connect)
				sendCardInfo();
			if (v.getId() == R.id.button_cancel_connect)
				dismiss();
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}

	private void sendCardInfo() {
		try {

			// The card number is written under the ".temp" preference key before the request goes
			// out. The password travels only inside the posted event and is not stored here.
			SharedPreference.getInstance().savePreference(".temp", connectCardNo.getText().toString());
			EventBus.getDefault().post(
					new Event.RequestGetReregisterApp(connectCardNo.getText().toString(), connectPassword.getText().toString()));
			// The dialog closes as soon as the event is posted, without waiting for any response.
			dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only a Resources.NotFoundException from the colour lookups is caught below. If one is
		// thrown, the view is still returned, but any button wired after that point has no click
		// listener.
		View view = inflater.inflate(R.layout.dialogfragment_reregistercard, container);
		
		try{
			
			// set the title
			getDialog().setTitle(R.string.title_rereg);
			
			// show customer info
			this.giveCustomerInfo = (TextView) view.findViewById(R.id.edit_connectioninfo);
			giveCustomerInfo.setTextColor(getResources().getColor(R.color.fragment_font));
			giveCustomerInfo.setBackgroundColor(getResources().getColor(R.color.fragment_background));
			
			// set new card no
			this.connectCardNo = (EditText) view.findViewById(R.id.edit_connectcardno);
			connectCardNo.setTextColor(getResources().getColor(R.color.black));
			connectCardNo.setBackgroundColor(getResources().getColor(R.color.white));
			
			// set new card password
			this.connectPassword = (EditText) view.findViewById(R.id.edit_connectpassword);
			connectPassword.setTextColor(getResources().getColor(R.color.black));
			connectPassword.setBackgroundColor(getResources().getColor(R.color.white));
			
			// set apply
			this.buttonApplyConnect = (Button) view.findViewById(R.id.button_apply_connect);
			// Both buttons share this fragment as their listener, and onClick tells them apart by
			// view id.
			buttonApplyConnect.setOnClickListener(this);
			buttonApplyConnect.setBackgroundColor(getResources().getColor(R.color.button_standard_default));
			buttonApplyConnect.setTextColor(getResources().getColor(R.color.button_standard_text_color));	

			// set cancel
			this.buttonCancelConnect = (Button) view.findViewById(R.id.button_cancel_connect);
			buttonCancelConnect.setOnClickListener(this);
			buttonCancelConnect.setBackgroundColor(getResources().getColor(R.color.button_standard_default));
			buttonCancelConnect.setTextColor(getResources().getColor(R.color.button_standard_text_color));	
	
		} catch (Resources.NotFoundException e) {
			 
            e.printStackTrace();
            
		} 

		return view;
	}
}

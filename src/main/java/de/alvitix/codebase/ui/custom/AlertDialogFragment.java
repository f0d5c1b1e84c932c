package de.alvitix.codebase.ui.custom;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.alvitix.codebase.R;

import java.util.ArrayList;

/**
 * Dieses DialogFragment dient der Darstellung von Listen mit Textoptionen.
 *
 */
public class AlertDialogFragment extends DialogFragment {
	private ArrayAdapter<String> adapter;

	private AdapterView.OnItemClickListener listener;

	/**
	 * Erzeugt ein neues AlertDialogFragment und lässt dieses beim Drehen des Smartphones erhalten.
	 */
	public AlertDialogFragment() {
		// The listener lives only in this field and not in the arguments, so it survives rotation
		// only because the instance is retained.
		setRetainInstance(true);
	}

	/**
	 * Mit dieser Funktion wird ein {@link AdapterView.OnItemClickListener} gesetzt, der auf Klicks auf einzelne Listenelemente
	 * reagiert.
	 *
	 * @param listener Der neue OnItemClickListener für die Listenelemente.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Ruft die Superklasse auf und lässt diese Instanz mit {@link #setRetainInstance(boolean)} beim Drehen des Smartphones
	 * erhalten.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	/**
	 * Entfernt bei erhaltener Instanz die Dismiss-Message des Dialogs, damit dieser beim Zerstören der View nicht geschlossen
	 * wird.
	 */
	@Override
	public void onDestroyView() {
		// Without clearing the dismiss message, the retained dialog would be dismissed when its
		// view is destroyed during rotation.
		if ((getDialog() != null) && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	/**
	 * Erzeugt die View für das Fragment, gefüllt mit den übergebenen Argumenten. Als Argument muss "options" als ArrayList
	 * mitgeschickt werden. Abhängig von dessen Größe werden die Items in die ArrayAdapter eingetragen. Der OnItemClickListener
	 * muss noch gesetzt werden, bevor die Liste angezeigt wird.
	 *
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
	 *      android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getDialog() is used here without a check, so the fragment must be shown as a dialog.
		getDialog().setTitle("");
		Bundle args = getArguments();
		// Without an "options" ArrayList<String>, adapter stays null and the list shows no
		// entries. Entries keep the order of the list.
		if ((args != null) && args.containsKey("options")) {
			adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1);
			@SuppressWarnings("unchecked") ArrayList<String> optionsList = (ArrayList<String>) args.getSerializable("options");
			for (String o : optionsList) {
				adapter.add(o);
			}
		}
		View view = inflater.inflate(R.layout.dialogfragment_alert, container);
		// The layout must contain a ListView with the id android.R.id.list.
		ListView listView = (ListView) view.findViewById(android.R.id.list);
		listView.setAdapter(adapter);
		// The listener is read only at this point, so a later setOnItemClickListener call does not
		// reach this ListView.
		listView.setOnItemClickListener(listener);
		return view;
	}
}

/*
 * Shows an employee list with a no-data text and a reload button. It follows the same bus cycle as
 * the history list: it registers in onCreate, requests data with RequestGetEmployeeOverviewEvent
 * on resume, on the button and on the refresh menu item, and rebuilds the adapter in onEvent when
 * GetEmployeeOverviewResponseReceivedEvent arrives. onCreateView does not attach the retained
 * adapter, so a fresh view stays blank until the request it triggers on resume is answered.
 */
package de.alvitix.codebase.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import de.alvitix.codebase.R;
import de.alvitix.codebase.activities.MainActivity;
import de.alvitix.codebase.adapters.EmployeeOverviewAdapter;
import de.alvitix.codebase.model.Event;
import de.alvitix.codebase.model.api.EmployeeInfo;
import de.greenrobot.event.EventBus;

import java.util.List;

public class EmployeeOverviewFragment extends Fragment implements View.OnClickListener {
    private ListView lstSiteEmployees;
    private TextView textNoData;
    private EmployeeOverviewAdapter adapter;
    /**
     * Set in onCreateView and exposed through the accessors below.
     */
    private LayoutInflater inflater;
    private Button btnReloadDataEmp;

    public TextView getTextNoData() {
        return textNoData;
    }

    public void setTextNoData(TextView textNoData) {
        this.textNoData = textNoData;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public void setInflater(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public void onPause() {
        try {
            // Only delegates to the superclass; nothing is paused or stopped here.
            super.onPause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // Pairs with the registration in onCreate; because the instance is retained, both run
            // once for the fragment's life, not on each rotation.
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Registers before onResume posts the first request, so the response is not missed.
            EventBus.getDefault().register(this);
            setRetainInstance(true);
            setHasOptionsMenu(true);

            // Holds no data until the first response; it is not attached to the list here.
            adapter = new EmployeeOverviewAdapter(getActivity(), null);
        } catch (Exception e) {
            Log.d("OnCreate",e.getMessage());
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();

            // Each resume asks for the list again, which also fills a view rebuilt after a
            // configuration change.
            EventBus.getDefault().post(new Event.RequestGetEmployeeOverviewEvent());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            this.inflater = inflater;
            View view = inflater.inflate(R.layout.fragment_employeeoverview, container, false);
            ((MainActivity) getActivity()).setActionBarTitles(EmployeeOverviewFragment.class.getSimpleName(), getString(R.string.fragment_employeeoverview_title), null);


            textNoData = (TextView) view.findViewById(R.id.no_data1);

            lstSiteEmployees = (ListView) view.findViewById(R.id.employee_list);

            btnReloadDataEmp = (Button) view.findViewById(R.id.button_reload_employee_attendance);
            // The fragment itself handles the click; onClick does not check which view was
            // clicked, so any view wired this way triggers a reload.
            btnReloadDataEmp.setOnClickListener(this);


            return view;
        } catch (Exception e) {
            Log.d("OnCreateView", e.getMessage());
            // On failure the fragment is left without a view.
            return null;
        }

    }


    /**
     * Takes every event posted on the default bus; only employee overview responses are acted on.
     */
    public void onEvent(Object event) {
        try {
            if (event instanceof Event.GetEmployeeOverviewResponseReceivedEvent) {
                List<EmployeeInfo> data = ((Event.GetEmployeeOverviewResponseReceivedEvent) event).data;
                // Unlike the history list, no placeholder entry is filtered out, so any returned
                // list is shown as is.
                adapter = new EmployeeOverviewAdapter(getActivity(), data);
                lstSiteEmployees.setAdapter(adapter);
                if (adapter.getCount() == 0) {
                    // nur anzeigen, wenn auch wirklich keine Daten vorhanden sind
                    textNoData.setVisibility(View.VISIBLE);
                } else {
                    textNoData.setVisibility(View.GONE);
                }
                adapter.notifyDataSetChanged();

            }

        } catch (Exception e) {
            Log.d("OnEvent",e.getMessage());

        }
    }

    @Override
    public void onClick(View v) {
        // Same request as onResume and the refresh menu item.
        EventBus.getDefault().post(new Event.RequestGetEmployeeOverviewEvent());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {

            if (item.getItemId() == R.id.action_refresh) {
                EventBus.getDefault().post(new Event.RequestGetEmployeeOverviewEvent());
                return true;
            }
            return super.onOptionsItemSelected(item);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * OK-button listener for showErrorBox; its empty body lets the alert close on its own.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    private void showErrorBox(String fragmentName, String method) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Fehler in Fragment: " + fragmentName + " in Methode: " + method)
                .setPositiveButton(getString(R.string.ok), dialogClickListener)
                .show();
    }
}

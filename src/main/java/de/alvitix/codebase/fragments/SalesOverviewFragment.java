/*
 * Shows a list of sales overview entries loaded through the EventBus. Each onResume, reload-button
 * click and refresh menu action posts RequestGetSalesOverviewEvent. The answer arrives in onEvent
 * as GetSalesOverviewResponseReceivedEvent: a new SalesOverviewAdapter is built over its list, set
 * on the ListView, and the "no data" text is shown or hidden by the adapter's item count. The
 * fragment registers with the bus in onCreate and unregisters in onDestroy. Because it is
 * retained, that pair runs once per fragment instance rather than once per rotation.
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
import de.alvitix.codebase.adapters.SalesOverviewAdapter;
import de.alvitix.codebase.model.Event;
import de.alvitix.codebase.model.api.SalesOverviewInfo;
import de.greenrobot.event.EventBus;

import java.util.List;

public class SalesOverviewFragment extends Fragment implements View.OnClickListener {


    /**
     * Set in onCreateView and exposed through getInflater/setInflater for outside callers.
     */
    private LayoutInflater inflater;
    private TextView textNoData;
    private ListView lstSiteSales;
    private SalesOverviewAdapter adapter;
    private Button btnReloadData;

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

            super.onPause();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {

        try {
            super.onDestroy();
            // Unregistering here pairs with the register call in onCreate, so response events stop
            // reaching this instance once it is destroyed.
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // register event bus
            EventBus.getDefault().register(this);

            // retain this fragment
            setRetainInstance(true);

            // set option menu aktive
            setHasOptionsMenu(true);

            // This adapter has no data and is never attached to the list here; onEvent replaces it
            // with a new adapter on every response.
            adapter = new SalesOverviewAdapter(getActivity(), null);
        } catch (Exception e) {

            Log.d("OnCreate", e.getMessage());

        }
    }

    @Override
    public void onResume() {
        try {

            super.onResume();
            // Posting on every resume reloads the figures whenever the fragment becomes visible
            // again, not only on first display.
            EventBus.getDefault().post(new Event.RequestGetSalesOverviewEvent());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            this.inflater = inflater;
            View view = inflater.inflate(R.layout.fragment_salesoverview, container, false);
            // set ActionBar title
            ((MainActivity) getActivity()).setActionBarTitles(SalesOverviewFragment.class.getSimpleName(), getString(R.string.fragment_salesoverview_title), null);
            textNoData =  (TextView) view.findViewById(R.id.no_data);
            lstSiteSales = (ListView) view.findViewById(R.id.sales_list);
            btnReloadData = (Button)view.findViewById(R.id.button_reload_sales_figures);
            btnReloadData.setOnClickListener(this);

            return view;
        } catch (Exception e) {
            Log.d("OnCreateView", e.getMessage());
        }
        // Reached only when building the view threw an exception.
        return null;
    }

    /**
     * A subscriber method taking Object receives every event posted on the bus, so the instanceof
     * check filters out everything except the sales response. As a plain onEvent method it runs on
     * the thread that posted the event.
     */
    public void onEvent(Object event) {
        try {
            if (event instanceof Event.GetSalesOverviewResponseReceivedEvent) {
                List<SalesOverviewInfo> mySalesOverView = ((Event.GetSalesOverviewResponseReceivedEvent) event).data;

                // Each response replaces the adapter instead of updating the old one. For an empty
                // list, getCount is 0 and the "no data" text becomes visible; for three entries it
                // is 3 and the text is hidden.
                adapter = new SalesOverviewAdapter(getActivity(), mySalesOverView);
                lstSiteSales.setAdapter(adapter);
                if (adapter.getCount() == 0) {
                    textNoData.setVisibility(View.VISIBLE);
                } else {
                    textNoData.setVisibility(View.GONE);
                }
                adapter.notifyDataSetChanged();
            }

        } catch (Exception e) {
            Log.d("OnEvent", e.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        try {
            // The refresh item is consumed here by returning true. Every other item is passed to
            // the superclass.
            if (menuItem.getItemId() == R.id.action_refresh) {
                EventBus.getDefault().post(new Event.RequestGetSalesOverviewEvent());
                return true;
            } else {
                return super.onOptionsItemSelected(menuItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only reached when handling the menu item threw.
        return false;
    }

    /**
     * The message reads, in German, "error in fragment X in method Y", built from the two
     * arguments. Its OK button uses the no-op listener below, so pressing it only closes the
     * dialog.
     */
    private void showErrorBox(String currentClass, String currentMethod) {
        new AlertDialog.Builder(getActivity())
                .setMessage("Fehler in Fragment: " + currentClass + " in Methode: " + currentMethod)
                .setPositiveButton(getString(R.string.ok), dialogClickListener).show();
    }

    @Override
    public void onClick(View v) {
        // The reload button is the only view given this listener, so any click triggers the same
        // request as onResume.
        EventBus.getDefault().post(new Event.RequestGetSalesOverviewEvent());
    }

    /**
     * Does nothing on click; the AlertDialog closes itself when one of its buttons is pressed.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    };
}

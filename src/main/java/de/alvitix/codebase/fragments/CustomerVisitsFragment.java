/*
 * Shows a list of contact history entries, each an article with a date, with an empty-state text
 * when nothing is there. onCreate registers the fragment on the default EventBus and creates an
 * adapter with no data. onResume and the refresh menu item post RequestGetContactHistoryEvent, and
 * the matching response reaches onEvent, which swaps in a new adapter. The fragment is retained,
 * so onCreate and onDestroy bracket the bus registration across configuration changes, and each
 * new view gets the adapter the last response left.
 */
package de.alvitix.codebase.fragments;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import de.alvitix.codebase.R;
import de.alvitix.codebase.activities.MainActivity;
import de.alvitix.codebase.adapters.CustomerVisitsAdapter;
import de.alvitix.codebase.model.Event;
import de.alvitix.codebase.model.api.CardHistoryInfo;
import de.greenrobot.event.EventBus;

import java.util.List;

public class CustomerVisitsFragment extends Fragment {
    /**
     * Replaced with a new instance on every history response; a recreated view attaches whatever
     * this holds at that moment.
     */
    private CustomerVisitsAdapter adapter;
    private ListView list;
    private TextView textEmpty;

    /**
     * OK-button listener for showErrorBox; its empty body leaves closing to the alert dialog's
     * default handling.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Must happen before any request is posted, so that onEvent is already subscribed when
            // the response arrives; undone in onDestroy.
            EventBus.getDefault().register(this);

            // Keeps this instance, and with it the adapter and the bus registration, through
            // configuration changes instead of re-running onCreate.
            setRetainInstance(true);
            setHasOptionsMenu(true);

            // Starts with null data until the first response, so onCreateView always has an
            // adapter to attach.
            adapter = new CustomerVisitsAdapter(getActivity(), null);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // Reloads on every resume, so returning to the screen always asks for fresh data.
            EventBus.getDefault().post(new Event.RequestGetContactHistoryEvent());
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
        View view = inflater.inflate(R.layout.fragment_customervisits, container, false);

        try {
            ((MainActivity) getActivity()).setActionBarTitles(CustomerVisitsFragment.class.getSimpleName(), getString(R.string.fragment_customervisits_title), null);

            Button buttonSend = (Button) view.findViewById(R.id.button_request_account_overview);
            buttonSend.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new Event.RequestSetContactSendOverviewEvent());
                }
            });

            textEmpty = (TextView) view.findViewById(android.R.id.empty);
            list = (ListView) view.findViewById(android.R.id.list);
            list.setAdapter(adapter);
            // After a rotation the retained adapter may already hold data, so the empty text is
            // decided from its count rather than always shown.
            if (adapter.getCount() == 0) {
                // nur anzeigen, wenn auch wirklich keine Daten vorhanden sind
                textEmpty.setVisibility(View.VISIBLE);
            } else {
                textEmpty.setVisibility(View.GONE);
            }
            textEmpty.setTextColor(getResources().getColor(R.color.fragment_font));

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            inflater.inflate(R.menu.menu_fragment_customervisits, menu);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {

            // Same request as onResume; the response is handled in onEvent.
            if (item.getItemId() == R.id.action_refresh) {
                EventBus.getDefault().post(new Event.RequestGetContactHistoryEvent());
                return true;
            }
            return super.onOptionsItemSelected(item);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * With a parameter of type Object this receives every event posted on the default bus, so the
     * instanceof check picks out history responses.
     */
    public void onEvent(Object event) {
        try {
            if (event instanceof Event.GetContactHistoryResponseReceivedEvent) {
                List<CardHistoryInfo> data = ((Event.GetContactHistoryResponseReceivedEvent) event).data;

                // A lone entry whose article and date are both null or empty counts as no data:
                // for example [{article "", date null}] becomes null and the empty text shows. Two
                // such entries are kept as they are.
                if (data != null && data.size() == 1) {
                    CardHistoryInfo cardHistoryInfo = data.get(0);
                    if ((cardHistoryInfo.getArticle() == null || cardHistoryInfo.getArticle().equals(""))
                            && (cardHistoryInfo.getDate() == null || cardHistoryInfo.getDate().equals(""))) {
                        data = null;
                    }
                }
                // The field is replaced before the views are touched, so even if list is still
                // unset and the next call throws, the following onCreateView attaches this data.
                adapter = new CustomerVisitsAdapter(getActivity(), data);
                list.setAdapter(adapter);
                if (adapter.getCount() == 0) {
                    // nur anzeigen, wenn auch wirklich keine Daten vorhanden sind
                    textEmpty.setVisibility(View.VISIBLE);
                } else {
                    textEmpty.setVisibility(View.GONE);
                }
                adapter.notifyDataSetChanged();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showErrorBox(String fragmentName, String method) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Fehler in Fragment: " + fragmentName + " in Methode: " + method)
                .setPositiveButton(getString(R.string.ok), dialogClickListener)
                .show();
    }
}

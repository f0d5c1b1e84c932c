/*
 * Loads survey questions through the EventBus, lists them with a SurveyAdapter and sends the
 * user's ratings back. Each onResume posts RequestGetSurveyDataEvent. onEvent takes the
 * GetSurveyDataResponseReceivedEvent answer and uses the first item's error code to decide between
 * showing the list and showing the "no data" text. The send button reads the adapter's results and
 * joins the questions and ratings into two ";"-terminated strings. Those strings are posted with
 * the survey name as RequestSetSurveyDataEvent. The fragment registers with the bus in onCreate
 * and unregisters in onDestroy.
 */
package de.alvitix.codebase.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import de.alvitix.codebase.R;
import de.alvitix.codebase.activities.MainActivity;
import de.alvitix.codebase.adapters.SurveyAdapter;
import de.alvitix.codebase.model.Event;
import de.alvitix.codebase.model.api.SurveyData;
import de.alvitix.codebase.model.api.SurveyResults;
import de.greenrobot.event.EventBus;

import java.util.List;

public class SurveyDataFragment extends Fragment implements View.OnClickListener {

	private LayoutInflater inflater;
	private TextView textNoData;
	private ListView lstSurvey;
	private SurveyAdapter adapter;
	private Button btnSendSurveyData;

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

			// Placeholder adapter with no data. Until a successful response replaces it, onClick
			// reads results from this one.
			adapter = new SurveyAdapter(getActivity(), null);
		} catch (Exception e) {

			Log.d("OnCreate", e.getMessage());

		}
	}

	@Override
	public void onResume() {
		try {

			super.onResume();
			EventBus.getDefault().post(new Event.RequestGetSurveyDataEvent());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		try {
			this.inflater = inflater;
			View view = inflater.inflate(R.layout.fragment_survey, container, false);
			// set ActionBar title
			((MainActivity) getActivity()).setActionBarTitles(SurveyDataFragment.class.getSimpleName(), getString(R.string.fragment_survey_title), null);
			textNoData = (TextView) view.findViewById(R.id.no_data2);
			lstSurvey = (ListView) view.findViewById(R.id.survey_list);
			btnSendSurveyData =	(Button) view.findViewById(R.id.button_send_survey);
			btnSendSurveyData.setOnClickListener(this);

			return view;
		} catch (Exception e) {
			Log.d("OnCreateView", e.getMessage());
		}
		return null;
	}

	public void onEvent(Object event) {
		try {
			if (event instanceof Event.GetSurveyDataResponseReceivedEvent) {

				List<SurveyData> mySurvey = ((Event.GetSurveyDataResponseReceivedEvent) event).data;
				SurveyData mySurveyItem;

				// A null or empty list shows the "no data" text but leaves the send button's
				// visibility as it was.
				if ((mySurvey != null) &&  mySurvey.size()>0) {
					mySurveyItem = mySurvey.get(0);
					// The first item carries the status for the whole response. Because contains
					// is used, any code with "OK" inside it counts as success. On failure, the
					// list keeps whatever adapter it already had.
					if (!mySurveyItem.getErrorCode().contains("OK")) {
						textNoData.setVisibility(View.VISIBLE);
						btnSendSurveyData.setVisibility(View.GONE);
					} else {
						adapter = new SurveyAdapter(getActivity(), mySurvey);
						lstSurvey.setAdapter(adapter);
						textNoData.setVisibility(View.GONE);
						btnSendSurveyData.setVisibility(View.VISIBLE);
						adapter.notifyDataSetChanged();
					}
				}
				else
				{textNoData.setVisibility(View.VISIBLE);}
			}
		} catch (Exception e) {
			// String.valueOf turns a null exception message into the text "null", so Log.d always
			// gets a string.
			Log.d("OnEvent", String.valueOf(e.getMessage()));
		}
	}
	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.button_send_survey) {
			// get survey results
			List<SurveyResults> mySurveyResults = adapter.getResults();
			// concat data
			String mySurveyName = mySurveyResults.get(0).getSurvey();
			StringBuilder strDataQuestions = new StringBuilder();
			StringBuilder strDataRating = new StringBuilder();


			// Each value is followed by ";", so both strings end with a trailing separator. For
			// example, two results rated 3 and 5 give "3;5;". The questions string uses the same
			// order, so positions pair up.
			for (int d = 0; d <= mySurveyResults.size() - 1; d++) {
				strDataQuestions.append(mySurveyResults.get(d).getQuestion() + ";");
				strDataRating.append(mySurveyResults.get(d).getRating() + ";");


			}
			String surveyQuestions = strDataQuestions.toString();
			String surveyRating = strDataRating.toString();
			EventBus.getDefault().post(new Event.RequestSetSurveyDataEvent(mySurveyName,surveyQuestions,surveyRating));
		}
	}
}

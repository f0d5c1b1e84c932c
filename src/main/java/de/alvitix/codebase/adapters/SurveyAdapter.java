/*
 * Shows survey questions, each with a RatingBar, and collects the chosen ratings. The constructor
 * builds a results list parallel to the questions, one entry per question with the default rating
 * "2". Each inflated row gets one change listener that writes the bar's rating into results by
 * question id. getView restores each bar from results[position], and getResults hands the same
 * live list to callers.
 */
package de.alvitix.codebase.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import de.alvitix.codebase.R;
import de.alvitix.codebase.model.api.SurveyData;
import de.alvitix.codebase.model.api.SurveyResults;

import java.util.ArrayList;
import java.util.List;

public class SurveyAdapter extends BaseAdapter {

    static class ViewHolder {
        TextView textSurvey;
        RatingBar barSurvey;
        /**
         * Rebound on each getView, so the listener of a recycled row writes to the question
         * currently shown, not the one the row was created for.
         */
        String questionID;
    }

    private Context context;
    private List<SurveyData> items = new ArrayList<SurveyData>();
    /**
     * Index i here belongs to items index i; getView reads results by position and depends on this
     * order.
     */
    private List<SurveyResults> results = new ArrayList<SurveyResults>();

    public SurveyAdapter (Context context, List<SurveyData> items) {
        super();

        try {
            this.context = context;
            if (items != null) {
                this.items = items;

                // every question starts with a default rating of "2"
                for(int i = 0; i <= items.size() - 1; i++) {
                    results.add(new SurveyResults(items.get(i).getSurveyID(), items.get(i).getQuestionID(), "2"));
                }
            }
        } catch (Exception ex) {
            Log.d("CreatingAdapter", ex.getMessage());
        }
    }

    /**
     * Returns the adapter's own list, so later rating changes also show up in a list obtained
     * earlier.
     */
    public List<SurveyResults> getResults() {
        return this.results;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position){
        return 0;
    }

    @Override
    public boolean isEnabled(int pos) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holderItem;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_survey, parent, false);
            holderItem = new ViewHolder();
            holderItem.textSurvey = (TextView) convertView.findViewById(R.id.survey_text);
            holderItem.barSurvey = (RatingBar) convertView.findViewById(R.id.survey_bar);
            // The rating is stored as String.valueOf(float), e.g. 3.5f becomes "3.5"; every result
            // entry with a matching question id is updated.
            holderItem.barSurvey.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                    for(int i=0; i<=results.size()-1; i++) {
                        if(results.get(i).getQuestion().equals(holderItem.questionID)) {
                            results.get(i).setRating(String.valueOf(rating));
                        }
                    }
                }
            });
            convertView.setTag(holderItem);
        } else {
            holderItem = (ViewHolder) convertView.getTag();
        }

        SurveyData item = items.get(position);
        if (item != null) {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.fragment_background));
            holderItem.textSurvey.setTextColor(context.getResources().getColor(R.color.fragment_font));
            holderItem.textSurvey.setBackgroundColor(context.getResources().getColor(R.color.fragment_background));
            holderItem.barSurvey.setBackgroundColor(context.getResources().getColor(R.color.fragment_background));
            holderItem.textSurvey.setText(item.getQuestionText());
            // questionID is set before setRating below, so the change callback that setRating may
            // trigger writes back to this question and not the row's previous one.
            holderItem.questionID = item.getQuestionID();
            // a recycled bar shows the rating kept for this question
            holderItem.barSurvey.setRating(Float.parseFloat(results.get(position).getRating()));
        }

        return convertView;
    }
}

package de.alvitix.codebase.model.api;

/**
 * The rating given to one survey question. SurveyAdapter keeps one per question and updates the
 * rating as the rating bar moves; it is never parsed from an answer.
 */
public class SurveyResults {

    private String survey;
    private String question;
    private String rating;

    public SurveyResults(String survey, String question, String rating) {
        this.survey = survey;
        this.question = question;
        this.rating = rating;
    }

    public String getSurvey() {
        return survey;
    }

    public String getQuestion() {
        return question;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }
}

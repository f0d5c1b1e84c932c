/*
 * Maps a SurveyInfo element to survey id, question id, question text and error code strings. The
 * getters and setters return and replace them unchanged, and any absent element leaves its field
 * null.
 */
package de.alvitix.codebase.model.api;

import com.alexgilleran.icesoap.annotation.XMLField;
import com.alexgilleran.icesoap.annotation.XMLObject;

@XMLObject("//SurveyInfo")
public class SurveyData {

    /**
     * The no-argument constructor lets the parser create an instance before filling its fields.
     */
    public SurveyData() {
    }

    public SurveyData(String surveyID, String questionID, String questionText, String errorCode) {
        SurveyID = surveyID;
        QuestionID = questionID;
        QuestionText = questionText;
        ErrorCode = errorCode;
    }

    /**
     * The parser matches by the XMLField names, so fields declared in scattered places, as here,
     * map the same way.
     */
    @XMLField("SurveyID")
    private String SurveyID;

    public String getSurveyID() {
        return SurveyID;
    }

    public void setSurveyID(String surveyID) {
        SurveyID = surveyID;
    }

    public String getQuestionID() {
        return QuestionID;
    }

    public void setQuestionID(String questionID) {
        QuestionID = questionID;
    }

    public String getQuestionText() {
        return QuestionText;
    }

    public void setQuestionText(String questionText) {
        QuestionText = questionText;
    }

    @XMLField("QuestionID")
    private String QuestionID;

    @XMLField("QuestionText")
    private String QuestionText;

    public String getErrorCode() {
        return ErrorCode;
    }

    public void setErrorCode(String errorCode) {
        ErrorCode = errorCode;
    }

    @XMLField("ErrorCode")
    private String ErrorCode;
}

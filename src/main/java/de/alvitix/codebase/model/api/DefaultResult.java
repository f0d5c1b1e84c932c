package de.alvitix.codebase.model.api;

import com.alexgilleran.icesoap.annotation.XMLField;
import com.alexgilleran.icesoap.annotation.XMLObject;

/**
 * Plain result of SetPushToken and SetSurveyResults: only the error code, "OK" on success.
 */
@XMLObject("//DefaultResult")
public class DefaultResult {

    @XMLField("ErrorCode")
    private String errorCode;

    /**
     * This no-argument constructor is needed so the parser can create the object before filling
     * the annotated fields.
     */
    public DefaultResult() {
    }

    public DefaultResult(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}

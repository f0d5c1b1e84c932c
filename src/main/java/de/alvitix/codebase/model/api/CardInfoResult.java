package de.alvitix.codebase.model.api;

import com.alexgilleran.icesoap.annotation.XMLField;
import com.alexgilleran.icesoap.annotation.XMLObject;

/**
 * Result of SetContactInfoNEW, SetContactPassword and SetContactSendOverview: only the error code, "OK" on success.
 */
@XMLObject("//CardInfoResult")
public class CardInfoResult {

    @XMLField("ErrorCode")
    private String errorCode;

    /**
     * This no-argument constructor is needed so the parser can create the object before filling
     * the annotated fields.
     */
    public CardInfoResult() {
    }

    public CardInfoResult(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}

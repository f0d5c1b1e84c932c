package de.alvitix.codebase.model.api;

import com.alexgilleran.icesoap.annotation.XMLField;
import com.alexgilleran.icesoap.annotation.XMLObject;

/**
 * Answer of GetReregisterApp. Status is "OK" when card number and password match; otherwise the
 * error code names the reason: WRONG_PASSWORD, NO_CARD_FOUND or INCONCLUSIVE_DATA.
 */
@XMLObject("//ReregisterInfo")
public class ReregisterInfo {

    @XMLField("Status")
    private String status;
    @XMLField("ErrorCode")
    private String errorCode;

    /**
     * This no-argument constructor is needed so the parser can create the object before filling
     * the annotated fields.
     */
    public ReregisterInfo() {
    }

    public ReregisterInfo(String status, String errorCode) {
        this.status = status;
        this.errorCode = errorCode;
    }

    /**
     * Gives "" when the element was missing: RegisterFragment compares it without a null check.
     */
    public String getStatus() {
        if (status == null)
            return "";
        return status;
    }

    /**
     * Gives "" when the element was missing: RegisterFragment compares it without a null check.
     */
    public String getErrorCode() {
        if (errorCode == null)
            return "";
        return errorCode;
    }
}

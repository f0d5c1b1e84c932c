package de.alvitix.codebase.model.api;

import com.alexgilleran.icesoap.annotation.XMLField;
import com.alexgilleran.icesoap.annotation.XMLObject;

/**
 * Result of SetContactPayment: only the error code, "OK" when the payment was booked.
 */
@XMLObject("//ContactPaymentResult")
public class ContactPaymentResult {

    @XMLField("ErrorCode")
    private String errorCode;

    /**
     * This no-argument constructor is needed so the parser can create the object before filling
     * the annotated fields.
     */
    public ContactPaymentResult() {
    }

    public ContactPaymentResult(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}

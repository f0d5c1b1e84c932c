package de.alvitix.codebase.model.api;

import com.alexgilleran.icesoap.annotation.XMLField;
import com.alexgilleran.icesoap.annotation.XMLObject;

/**
 * Answer of SetRegisterCard: the new card number and its password, which the app shows once.
 */
@XMLObject("//RegisterCardInfo")
public class RegisterCardInfo {

    @XMLField("ErrorCode")
    private String errorCode;
    @XMLField("CardNo")
    private String cardNo;
    @XMLField("Password")
    private String password;

    /**
     * This no-argument constructor is needed so the parser can create the object before filling
     * the annotated fields.
     */
    public RegisterCardInfo() {
    }

    public RegisterCardInfo(String errorCode, String cardNo, String password) {
        this.errorCode = errorCode;
        this.cardNo = cardNo;
        this.password = password;
    }

    /**
     * Gives "" when the element was missing: RegisterFragment compares it without a null check.
     */
    public String getErrorCode() {
        if (errorCode == null)
            return "";
        return errorCode;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getPassword() {
        return password;
    }
}

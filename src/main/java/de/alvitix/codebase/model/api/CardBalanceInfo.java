package de.alvitix.codebase.model.api;

import com.alexgilleran.icesoap.annotation.XMLField;
import com.alexgilleran.icesoap.annotation.XMLObject;

import java.util.Date;

/**
 * Balance of a card as answered by GetContactBalance. The balance and the points stay as text;
 * the balance date is parsed from the element text with the pattern below.
 */
@XMLObject("//CardBalanceInfo")
public class CardBalanceInfo {

    @XMLField("ErrorCode")
    private String errorCode;

    /**
     * Plain decimal text with a dot, e.g. "37.50". VirtualCardFragment parses it with
     * Double.parseDouble.
     */
    @XMLField("Balance")
    private String balance;

    @XMLField(value = "BalanceDate", dateFormat = "yyyy-MM-dd'T'HH:mm:ss")
    private Date balanceDate;

    @XMLField("Points")
    private String points;

    /**
     * This no-argument constructor is needed so the parser can create the object before filling
     * the annotated fields.
     */
    public CardBalanceInfo() {
    }

    public CardBalanceInfo(String errorCode, String balance, Date balanceDate, String points) {
        this.errorCode = errorCode;
        this.balance = balance;
        this.balanceDate = balanceDate;
        this.points = points;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getBalance() {
        return balance;
    }

    public Date getBalanceDate() {
        return balanceDate;
    }

    /**
     * Returned as text because it goes straight into a TextView; a missing value gives "".
     */
    public String getPoints() {
        if (points == null)
            return "";
        return points;
    }
}

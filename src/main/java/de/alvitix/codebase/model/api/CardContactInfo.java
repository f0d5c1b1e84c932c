package de.alvitix.codebase.model.api;

import com.alexgilleran.icesoap.annotation.XMLField;
import com.alexgilleran.icesoap.annotation.XMLObject;

/**
 * Contact data of a card. GetContactInfoNEW answers it; CustomerDataFragment builds one to send
 * with SetContactInfoNEW. The text getters return "" for missing values, never null, because
 * the callers compare them with equals("").
 */
@XMLObject("//CardContactInfo")
public class CardContactInfo {

    /**
     * Answered as a one-letter code: F, M or C. When sending, CustomerDataFragment puts the
     * spinner's label here instead.
     */
    @XMLField("Salutation")
    private String salution;
    @XMLField("Name1")
    private String name1;
    @XMLField("Name2")
    private String name2;
    /**
     * Text in the pattern yyyy-MM-dd.
     */
    @XMLField("BirthDay")
    private String birthday;
    @XMLField("Street")
    private String street;
    @XMLField("ZIP")
    private String zipCode;
    @XMLField("City")
    private String city;
    @XMLField("Email")
    private String email;
    @XMLField("Phone")
    private String phone;
    @XMLField("Mobile")
    private String mobile;
    @XMLField("CardNo")
    private String cardNo;
    /**
     * Not part of the answer; kept so a request object can carry it.
     */
    private String deviceId;
    /**
     * "1" for a disabled card, anything else for an active one.
     */
    @XMLField("CardDisabled")
    private String cardDisabled;
    @XMLField("ErrorCode")
    private String errorCode;
    @XMLField("NumberPlate")
    private String numberPlate;

    /**
     * This no-argument constructor is needed so the parser can create the object before filling
     * the annotated fields.
     */
    public CardContactInfo() {
    }

    /**
     * The arguments are positional: phone comes before mobile, and the number plate comes last.
     */
    public CardContactInfo(String salution, String name1, String name2, String birthday, String street,
                           String zipCode, String city, String email, String phone, String mobile,
                           String cardNo, String deviceId, String cardDisabled, String errorCode,
                           String numberPlate) {
        this.salution = salution;
        this.name1 = name1;
        this.name2 = name2;
        this.birthday = birthday;
        this.street = street;
        this.zipCode = zipCode;
        this.city = city;
        this.email = email;
        this.phone = phone;
        this.mobile = mobile;
        this.cardNo = cardNo;
        this.deviceId = deviceId;
        this.cardDisabled = cardDisabled;
        this.errorCode = errorCode;
        this.numberPlate = numberPlate;
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    public String getSalution() {
        return text(salution);
    }

    public String getName1() {
        return text(name1);
    }

    public String getName2() {
        return text(name2);
    }

    public String getBirthday() {
        return text(birthday);
    }

    public String getStreet() {
        return text(street);
    }

    public String getZipCode() {
        return text(zipCode);
    }

    public String getCity() {
        return text(city);
    }

    public String getEmail() {
        return text(email);
    }

    public String getPhone() {
        return text(phone);
    }

    public String getMobile() {
        return text(mobile);
    }

    public String getCardDisabled() {
        return text(cardDisabled);
    }

    /**
     * Unlike the other getters this returns null when the element was missing, so callers can
     * tell a missing code from an empty one.
     */
    public String getErrorCode() {
        return errorCode;
    }

    public String getNumberPlate() {
        return text(numberPlate);
    }
}

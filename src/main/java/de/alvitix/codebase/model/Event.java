/*
 * Collects small message classes as static nested types of Event. Each one only stores the values
 * given to its constructor in public, mutable fields, with no checks and no copying, so lists,
 * bitmaps and locations are shared by reference. Classes whose names start with Request carry
 * inputs such as passwords, site ids or survey ratings. Those named as responses or results carry
 * model objects from the api package. Field-less classes signal a state by their type alone.
 * Several classes hold the same payload type, so a receiver can tell them apart only by the class,
 * not by the data.
 */
package de.alvitix.codebase.model;

import android.graphics.Bitmap;
import android.location.Location;

import de.alvitix.codebase.model.api.CardBalanceInfo;
import de.alvitix.codebase.model.api.CardContactInfo;
import de.alvitix.codebase.model.api.CardHistoryInfo;
import de.alvitix.codebase.model.api.CardInfoResult;
import de.alvitix.codebase.model.api.ContactPaymentInfo;
import de.alvitix.codebase.model.api.ContactPaymentResult;
import de.alvitix.codebase.model.api.DefaultResult;
import de.alvitix.codebase.model.api.EmployeeInfo;
import de.alvitix.codebase.model.api.PPInfo;
import de.alvitix.codebase.model.api.RegisterCardInfo;
import de.alvitix.codebase.model.api.RequestPasswordInfo;
import de.alvitix.codebase.model.api.ReregisterInfo;
import de.alvitix.codebase.model.api.SalesOverviewInfo;
import de.alvitix.codebase.model.api.SiteInfo;
import de.alvitix.codebase.model.api.SiteInfoNews;
import de.alvitix.codebase.model.api.SurveyData;
import de.alvitix.codebase.model.api.TOSInfo;
import de.alvitix.codebase.model.api.UpToDateCheck;

import java.util.List;

/**
 * Event itself declares no fields or methods; it only encloses the message classes, which are
 * static so they can be created without an Event instance.
 */
public class Event {

    /**
     * Carries a CardInfoResult, the same payload type as SetContactInfoResponseReceivedEvent, so a
     * handler must rely on the event class to know which call the result answers.
     */
    public static class SetContactPasswordResponseReceivedEvent {
        public CardInfoResult data;

        public SetContactPasswordResponseReceivedEvent(CardInfoResult data) {
            this.data = data;
        }
    }

    /**
     * Both passwords are kept exactly as passed, null or empty included; nothing here compares
     * them or checks their form.
     */
    public static class RequestSetContactPasswordEvent {
        public String oldPassword;
        public String newPassword;

        public RequestSetContactPasswordEvent(String oldPassword, String newPassword) {
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
        }
    }

    /**
     * Has no fields: creating and passing an instance is the whole message, so it cannot carry
     * parameters unless fields are added.
     */
    public static class RequestSetContactSendOverviewEvent {
    }

    /**
     * The list reference is stored as given, so later changes to that list by its owner are
     * visible through this event.
     */
    public static class SetSurveyDataResponseReceivedEvent {
        public List<DefaultResult> data;

        public SetSurveyDataResponseReceivedEvent(List<DefaultResult> data) {
            this.data = data;
        }
    }

    /**
     * All three values stay text; the rating is not parsed or range-checked here, so a value such
     * as "5" or "abc" passes through alike.
     */
    public static class RequestSetSurveyDataEvent {
        public String survey;
        public String question;
        public String rating;

        public RequestSetSurveyDataEvent(String survey, String question, String rating) {
            this.survey = survey;
            this.question = question;
            this.rating = rating;
        }
    }

    public static class GetSurveyDataResponseReceivedEvent {
        public List<SurveyData> data;

        public GetSurveyDataResponseReceivedEvent(List<SurveyData> data) {
            this.data = data;
        }
    }

    public static class RequestGetSurveyDataEvent {
    }

    public static class GetEmployeeOverviewResponseReceivedEvent {
        public List<EmployeeInfo> data;

        public GetEmployeeOverviewResponseReceivedEvent(List<EmployeeInfo> data) {
            this.data = data;
        }
    }

    public static class RequestGetEmployeeOverviewEvent {
    }

    public static class GetSalesOverviewResponseReceivedEvent {
        public List<SalesOverviewInfo> data;

        public GetSalesOverviewResponseReceivedEvent(List<SalesOverviewInfo> data) {
            this.data = data;
        }
    }

    public static class RequestGetSalesOverviewEvent {
    }

    public static class GetContactHistoryResponseReceivedEvent {
        public List<CardHistoryInfo> data;

        public GetContactHistoryResponseReceivedEvent(List<CardHistoryInfo> data) {
            this.data = data;
        }
    }

    public static class RequestGetContactHistoryEvent {
    }

    public static class RequestSetPushTokenEvent {
        public String pushToken;

        public RequestSetPushTokenEvent(String pushToken) {
            this.pushToken = pushToken;
        }
    }

    public static class SetContactPaymentResponseReceivedEvent {
        public ContactPaymentResult data;

        public SetContactPaymentResponseReceivedEvent(ContactPaymentResult data) {
            this.data = data;
        }
    }

    public static class RequestSetContactPaymentEvent {
        public ContactPaymentInfo data;

        public RequestSetContactPaymentEvent(ContactPaymentInfo data) {
            this.data = data;
        }
    }

    /**
     * Uses RequestPasswordInfo, the same type that RequestPasswordReset carries as input, so one
     * class serves both the request and its answer.
     */
    public static class RequestPasswordInfoResponseReceivedEvent {
        public RequestPasswordInfo data;

        public RequestPasswordInfoResponseReceivedEvent(RequestPasswordInfo data) {
            this.data = data;
        }
    }

    public static class RequestPasswordReset {
        public RequestPasswordInfo data;

        public RequestPasswordReset(RequestPasswordInfo data) {
            this.data = data;
        }
    }

    public static class SetContactInfoResponseReceivedEvent {
        public CardInfoResult data;

        public SetContactInfoResponseReceivedEvent(CardInfoResult data) {
            this.data = data;
        }
    }

    public static class RequestSetContactInfoEvent {
        public CardContactInfo data;

        public RequestSetContactInfoEvent(CardContactInfo data) {
            this.data = data;
        }
    }

    public static class GetContactInfoResponseReceivedEvent {
        public CardContactInfo data;

        public GetContactInfoResponseReceivedEvent(CardContactInfo data) {
            this.data = data;
        }
    }

    public static class RequestGetContactInfoEvent {
    }

    public static class GetContactBalanceResponseReceivedEvent {
        public CardBalanceInfo data;

        public GetContactBalanceResponseReceivedEvent(CardBalanceInfo data) {
            this.data = data;
        }
    }

    public static class RequestGetContactBalanceEvent {
    }

    /**
     * Its name has no Response part, yet it follows the same shape as the other answer classes:
     * one public field filled by the constructor and still writable afterwards.
     */
    public static class GetRegisterCardReceivedEvent {
        public RegisterCardInfo data;

        public GetRegisterCardReceivedEvent(RegisterCardInfo data) {
            this.data = data;
        }
    }

    /**
     * CardIsRegistered and the other field-less classes carry no data; only their type is
     * meaningful.
     */
    public static class CardIsRegistered {
    }

    /**
     * The site id travels as text and is not checked for null or format.
     */
    public static class RequestRegisterCard {
        public String siteID;

        public RequestRegisterCard(String siteID) {
            this.siteID = siteID;
        }
    }

    public static class GetSiteNewsResponseReceivedEvent {
        public List<SiteInfoNews> data;

        public GetSiteNewsResponseReceivedEvent(List<SiteInfoNews> data) {
            this.data = data;
        }
    }

    public static class RequestGetSiteNewsEvent {
    }

    /**
     * This class and GetSiteInfoUpToDateResponseReceivedEvent both hold an UpToDateCheck, so the
     * event class is the only thing that says which check an answer belongs to.
     */
    public static class GetSiteNewsUpToDateResponseReceivedEvent {
        public UpToDateCheck data;

        public GetSiteNewsUpToDateResponseReceivedEvent(UpToDateCheck data) {
            this.data = data;
        }
    }

    public static class RequestGetSiteNewsUpToDateEvent {
    }

    public static class GetCurrentPPResult {
        public PPInfo data;

        public GetCurrentPPResult(PPInfo data) {
            this.data = data;
        }
    }

    /**
     * RequestGetCurrentPP and RequestGetCurrentTOS have the same shape, one site string each, and
     * differ only by class.
     */
    public static class RequestGetCurrentPP {
        public String site;

        public RequestGetCurrentPP(String site) {
            this.site = site;
        }
    }

    public static class GetCurrentTOSResult {
        public TOSInfo data;

        public GetCurrentTOSResult(TOSInfo data) {
            this.data = data;
        }
    }

    public static class RequestGetCurrentTOS {
        public String site;

        public RequestGetCurrentTOS(String site) {
            this.site = site;
        }
    }

    public static class GetReregisterAppResponseReceivedEvent {
        public ReregisterInfo data;

        public GetReregisterAppResponseReceivedEvent(ReregisterInfo data) {
            this.data = data;
        }
    }

    /**
     * Card number and password are stored unchanged as text; the card number is not parsed, so
     * leading zeros are kept.
     */
    public static class RequestGetReregisterApp {
        public String cardNo;
        public String password;

        public RequestGetReregisterApp(String cardNo, String password) {
            this.cardNo = cardNo;
            this.password = password;
        }
    }

    public static class GetSiteInfoResponseReceivedEvent {
        public List<SiteInfo> data;

        public GetSiteInfoResponseReceivedEvent(List<SiteInfo> data) {
            this.data = data;
        }
    }

    public static class RequestGetSiteInfoEvent {
    }

    public static class GetSiteInfoUpToDateResponseReceivedEvent {
        public UpToDateCheck data;

        public GetSiteInfoUpToDateResponseReceivedEvent(UpToDateCheck data) {
            this.data = data;
        }
    }

    public static class RequestGetSiteInfoUpToDateEvent {
    }

    /**
     * Holds the Bitmap reference itself, not a copy, so sender and receiver share one bitmap
     * object.
     */
    public static class QrCodeBitmapCreatedEvent {
        public Bitmap bitmap;

        public QrCodeBitmapCreatedEvent(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }

    /**
     * The information text is passed as is; an empty or null string is not rejected here.
     */
    public static class RequestQrCodeBitmapEvent {
        public String information;

        public RequestQrCodeBitmapEvent(String information) {
            this.information = information;
        }
    }

    /**
     * Results travel as a single string, so any structure in them has to be encoded into that text
     * by the sender and decoded by the receiver.
     */
    public static class SurveyResultsSend {
        public String results;

        public SurveyResultsSend(String results) {
            this.results = results;
        }
    }

    /**
     * A field-less signal: the type alone carries the meaning, with no detail attached.
     */
    public static class NoNetworkAvailableEvent {
    }

    /**
     * Stores the Location reference as given; a null location is accepted.
     */
    public static class UserLocationReceivedEvent {
        public Location location;

        public UserLocationReceivedEvent(Location location) {
            this.location = location;
        }
    }

    public static class CustomerCardIsDisabledEvent {
    }

    public static class CustomerCardIsAlreadyInUseEvent {
    }

    public static class ResetCustomerDataEvent {
    }
}

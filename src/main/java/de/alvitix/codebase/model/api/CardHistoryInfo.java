package de.alvitix.codebase.model.api;

import com.alexgilleran.icesoap.annotation.XMLField;
import com.alexgilleran.icesoap.annotation.XMLObject;

/**
 * One entry of a card's history (a purchase or a top-up), one per CardHistoryInfo element of
 * GetContactHistory. The natural order is newest first, which is the order the visits list shows
 * after MainActivity sorts it.
 */
@XMLObject("//CardHistoryInfo")
public class CardHistoryInfo implements Comparable<CardHistoryInfo> {

    @XMLField("ErrorCode")
    private String errorCode;

    /**
     * Display text of the entry, e.g. article, site and amount.
     */
    @XMLField("Article")
    private String article;

    /**
     * Text in the fixed-width pattern yyyy-MM-dd HH:mm:ss, so text order is time order.
     */
    @XMLField("Date")
    private String date;

    /**
     * This no-argument constructor is needed so the parser can create the object before filling
     * the annotated fields.
     */
    public CardHistoryInfo() {
    }

    public CardHistoryInfo(String errorCode, String article, String date) {
        this.errorCode = errorCode;
        this.article = article;
        this.date = date;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getArticle() {
        return article;
    }

    public String getDate() {
        return date;
    }

    /**
     * Newest first: a later date sorts before an earlier one. Entries without a date sort last.
     */
    @Override
    public int compareTo(CardHistoryInfo other) {
        String mine = date == null ? "" : date;
        String theirs = (other == null || other.date == null) ? "" : other.date;
        return theirs.compareTo(mine);
    }
}

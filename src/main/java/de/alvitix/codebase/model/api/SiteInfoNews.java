package de.alvitix.codebase.model.api;

import com.alexgilleran.icesoap.annotation.XMLField;
import com.alexgilleran.icesoap.annotation.XMLObject;

/**
 * One news entry, one per SiteInfoNews element of GetSiteNews, and one per row of the local news
 * table. The dates are text in the fixed-width pattern yyyy-MM-dd HH:mm:ss, which the table
 * compares as text. The text getters return "" for missing values, never null.
 */
@XMLObject("//SiteInfoNews")
public class SiteInfoNews {

    /**
     * The row id once stored; the service's own numbering when parsed.
     */
    @XMLField("ID")
    private int id;
    @XMLField("ImageUrl")
    private String imageUrl;
    /**
     * HTML text; NewsFragment shows it through Html.fromHtml.
     */
    @XMLField("Text")
    private String text;
    @XMLField("DateFrom")
    private String dateFrom;
    @XMLField("DateTo")
    private String dateTo;
    /**
     * GUID of the site the news is about; empty for news of the whole chain. Not stored locally.
     */
    @XMLField("Site")
    private String site;
    /**
     * 0 = unread, 1 = read. Only kept locally, so a parsed entry starts unread.
     */
    private int readingState;

    /**
     * This no-argument constructor is needed so the parser can create the object before filling
     * the annotated fields.
     */
    public SiteInfoNews() {
    }

    public SiteInfoNews(int id, String imageUrl, String text, String dateFrom, String dateTo, String site, int readingState) {
        this.id = id;
        this.imageUrl = imageUrl;
        this.text = text;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.site = site;
        this.readingState = readingState;
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    public int getId() {
        return id;
    }

    public String getImageUrl() {
        return text(imageUrl);
    }

    public String getText() {
        return text(text);
    }

    public String getDateFrom() {
        return text(dateFrom);
    }

    public String getDateTo() {
        return text(dateTo);
    }

    public int getReadingState() {
        return readingState;
    }
}

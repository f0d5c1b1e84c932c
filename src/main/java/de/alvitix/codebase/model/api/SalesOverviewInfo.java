/*
 * Holds one SalesOverviewResult element as strings and adds display helpers. The site and article
 * name getters turn a missing name into "N/A", and the article getters shorten long names.
 */
package de.alvitix.codebase.model.api;

import com.alexgilleran.icesoap.annotation.XMLField;
import com.alexgilleran.icesoap.annotation.XMLObject;

@XMLObject("//SalesOverviewResult")
public class SalesOverviewInfo {

    @XMLField("ErrorCode")
    private String errorCode;

    public SalesOverviewInfo() {
    }

    public SalesOverviewInfo(String errorCode, String siteName, String articleName, String amount, String salesPrice, String averagePrice) {
        this.errorCode = errorCode;
        SiteName = siteName;
        ArticleName = articleName;
        Amount = amount;
        SalesPrice = salesPrice;
        AveragePrice = averagePrice;
    }

    @XMLField("SiteName")
    private String SiteName;

    /**
     * Only the name getters have the N/A fallback; the amount and price getters return null when
     * their element was absent.
     */
    public String getSiteName() {
        if (SiteName == null)
            return "N/A";
        return SiteName;
    }

    public void setSiteName(String siteName) {
        SiteName = siteName;
    }

    public String getArticleName() {
        if (ArticleName == null)
            return "N/A";
        // Names of up to 19 characters stay whole; longer ones keep their first 16 characters plus
        // "...", 19 in all. A 25-character name with Amount "3" gives those 16 characters, "..."
        // and " (3)". A null Amount shows as the text null.
        if (ArticleName.length() <= 19)
            return ArticleName+" ("+Amount+")";
        return ArticleName.substring(0, 16) + "... ("+Amount+")";
    }

    /**
     * Same shortening as getArticleName, but without the amount suffix.
     */
    public String getSoloArticleName() {
        if (ArticleName == null)
            return "N/A";
        if (ArticleName.length() <= 19)
            return ArticleName;
        return ArticleName.substring(0, 16) + "...";
    }

    public void setArticleName(String articleName) {
        ArticleName = articleName;
    }

    @XMLField("ArticleName")
    private String ArticleName;

    public String getAmount() {
        return Amount;
    }

    public void setAmount(String amount) {
        Amount = amount;
    }

    public String getSalesPrice() {
        return SalesPrice;
    }

    public void setSalesPrice(String salesPrice) {
        SalesPrice = salesPrice;
    }

    public String getAveragePrice() {
        return AveragePrice;
    }

    public void setAveragePrice(String averagePrice) {
        AveragePrice = averagePrice;
    }

    @XMLField("Amount")
    private String Amount;

    @XMLField("SalesPrice")
    private String SalesPrice;

    @XMLField("AveragePrice")
    private String AveragePrice;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}

package de.alvitix.codebase.model.api;

import com.alexgilleran.icesoap.annotation.XMLField;
import com.alexgilleran.icesoap.annotation.XMLObject;

/**
 * Answer of GetSiteInfoUpToDate and GetSiteNewsUpToDate: when the site data or the news last
 * changed, as text in the pattern yyyy-MM-dd HH:mm:ss. The asset SiteInfoUpToDate.xml uses the
 * same element names.
 */
@XMLObject("//UpToDateCheck")
public class UpToDateCheck {

    @XMLField("ErrorCode")
    private String errorCode;
    @XMLField("LastUpdate")
    private String lastUpdate;

    /**
     * This no-argument constructor is needed so the parser can create the object before filling
     * the annotated fields.
     */
    public UpToDateCheck() {
    }

    public UpToDateCheck(String errorCode, String lastUpdate) {
        this.errorCode = errorCode;
        this.lastUpdate = lastUpdate;
    }

    /**
     * Gives "" when missing, because MainActivity compares it without a null check.
     */
    public String getErrorCode() {
        if (errorCode == null)
            return "";
        return errorCode;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }
}

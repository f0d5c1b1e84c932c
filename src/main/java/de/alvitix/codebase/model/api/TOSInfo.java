package de.alvitix.codebase.model.api;

import com.alexgilleran.icesoap.annotation.XMLField;
import com.alexgilleran.icesoap.annotation.XMLObject;

/**
 * The newest terms of service of a site, answered by getNewestTOS.
 */
@XMLObject("//TOSInfo")
public class TOSInfo {

    @XMLField("ErrorCode")
    private String errorCode;
    @XMLField("Version")
    private String version;
    @XMLField("TOS")
    private String tos;

    /**
     * This no-argument constructor is needed so the parser can create the object before filling
     * the annotated fields.
     */
    public TOSInfo() {
    }

    public TOSInfo(String errorCode, String version, String tos) {
        this.errorCode = errorCode;
        this.version = version;
        this.tos = tos;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Gives "" when missing, because MainActivity compares it without a null check.
     */
    public String getVersion() {
        if (version == null)
            return "";
        return version;
    }

    public String getTos() {
        if (tos == null)
            return "";
        return tos;
    }
}

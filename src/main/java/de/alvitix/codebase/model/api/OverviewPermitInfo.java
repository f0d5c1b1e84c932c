/*
 * Maps an IsSalesOverviewPermittedResult element to an error code string and an IsPermitted int.
 */
package de.alvitix.codebase.model.api;

import com.alexgilleran.icesoap.annotation.XMLField;
import com.alexgilleran.icesoap.annotation.XMLObject;

@XMLObject("//IsSalesOverviewPermittedResult")
public class OverviewPermitInfo {

    @XMLField("ErrorCode")
    private String ErrorCode;

    public String getErrorCode() {
        return ErrorCode;
    }

    public void setErrorCode(String errorCode) {
        ErrorCode = errorCode;
    }

    public int getIsPermitted() {
        return IsPermitted;
    }

    public void setIsPermitted(int isPermitted) {
        IsPermitted = isPermitted;
    }

    /**
     * As an int, IsPermitted starts at 0 and stays 0 until set, so 0 cannot be told apart from an
     * absent value.
     */
    @XMLField("IsPermitted")
    private int IsPermitted;

    public OverviewPermitInfo() {
    }

    public OverviewPermitInfo(String errorCode, int isPermitted) {
        ErrorCode = errorCode;
        IsPermitted = isPermitted;
    }
}

/*
 * Holds the PolicyGen, PolicySpec, Version, IsOkay and ErrorCode children of a PPInfo element as
 * strings. It offers plain getters and setters and a full constructor for building one by hand.
 */
package de.alvitix.codebase.model.api;

import com.alexgilleran.icesoap.annotation.XMLField;
import com.alexgilleran.icesoap.annotation.XMLObject;

/**
 * //PPInfo matches the element anywhere in the response.
 */
@XMLObject("//PPInfo")
public class PPInfo {

    @XMLField("PolicyGen")
    private String policyGen;
    @XMLField("PolicySpec")
    private String policySpec;
    @XMLField("Version")
    private String version;
    /**
     * IsOkay is kept as text, not a boolean, so callers compare the string themselves; it is null
     * if the element was absent.
     */
    @XMLField("IsOkay")
    private String isOkay;
    @XMLField("ErrorCode")
    private String errorCode;

    public PPInfo() {
    }

    public PPInfo(String policyGen, String policySpec, String version, String isOkay, String errorCode) {
        this.policyGen = policyGen;
        this.policySpec = policySpec;
        this.version = version;
        this.isOkay = isOkay;
        this.errorCode = errorCode;
    }

    public String getPolicyGen() {
        return policyGen;
    }

    public void setPolicyGen(String policyGen) {
        this.policyGen = policyGen;
    }

    public String getPolicySpec() {
        return policySpec;
    }

    public void setPolicySpec(String policySpec) {
        this.policySpec = policySpec;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getIsOkay() {
        return isOkay;
    }

    public void setIsOkay(String isOkay) {
        this.isOkay = isOkay;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}

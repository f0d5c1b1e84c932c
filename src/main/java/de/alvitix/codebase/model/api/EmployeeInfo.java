/*
 * Holds one employee record read from a SOAP response. IceSoap fills each annotated field from the
 * child element named in its XMLField, and the getters and setters return and replace these values
 * unchanged. Every value, including working time and the active flag, stays a string, so callers
 * parse it themselves and get null where an element was absent.
 */
package de.alvitix.codebase.model.api;

import com.alexgilleran.icesoap.annotation.XMLField;
import com.alexgilleran.icesoap.annotation.XMLObject;

/**
 * The XPath //EmployeeInfo matches such elements at any depth, one object each.
 */
@XMLObject("//EmployeeInfo")
public class EmployeeInfo {

    @XMLField("Site")
    private String Site;
    @XMLField("Employee")
    private String Employee;
    @XMLField("DateSpan")
    private String DateSpan;
    @XMLField("WorkingTime")
    private String WorkingTime;
    @XMLField("ErrorCode")
    private String ErrorCode;
    /**
     * The element name is isActive in lower camel case while the field is IsActive; XML names are
     * case sensitive, so the annotation text must match the response exactly.
     */
    @XMLField("isActive")
    private String IsActive;

    /**
     * The no-argument constructor lets the parser create the object before filling fields.
     */
    public EmployeeInfo() {
    }


    public EmployeeInfo(String site, String employee, String dateSpan, String workingTime, String errorCode, String isActive) {
        Site = site;
        Employee = employee;
        DateSpan = dateSpan;
        WorkingTime = workingTime;
        ErrorCode = errorCode;
        IsActive = isActive;
    }

    public String getSite() {
        return Site;
    }

    public void setSite(String site) {
        Site = site;
    }

    public String getEmployee() {
        return Employee;
    }

    public void setEmployee(String employee) {
        Employee = employee;
    }

    public String getDateSpan() {
        return DateSpan;
    }

    public void setDateSpan(String dateSpan) {
        DateSpan = dateSpan;
    }

    public String getWorkingTime() {
        return WorkingTime;
    }

    public void setWorkingTime(String workingTime) {
        WorkingTime = workingTime;
    }

    public String getErrorCode() {
        return ErrorCode;
    }

    public void setErrorCode(String errorCode) {
        ErrorCode = errorCode;
    }

    public String getIsActive() {
        return IsActive;
    }

    public void setIsActive(String isActive) {
        IsActive = isActive;
    }
}

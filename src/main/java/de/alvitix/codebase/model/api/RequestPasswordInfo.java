/*
 * Serves both as outgoing data, built from a connection and a connection type, and as a parsed
 * CardInfoResult element holding Connection, ConnectionType and ErrorCode strings.
 */
package de.alvitix.codebase.model.api;

import com.alexgilleran.icesoap.annotation.XMLField;
import com.alexgilleran.icesoap.annotation.XMLObject;

@XMLObject("//CardInfoResult")
public class RequestPasswordInfo {

    public RequestPasswordInfo() {
    }

    /**
     * Leaves errorCode null, so an object built this way carries no error.
     */
    public RequestPasswordInfo(String connection, String connectionType) {
        this.connection = connection;
        this.connectionType = connectionType;
    }

    /**
     * The error-only constructor leaves connection and connectionType null.
     */
    public RequestPasswordInfo(String errorCode) {
        this.errorCode = errorCode;
    }

    @XMLField("Connection")
    private String connection;

    public String getConnection() {
        return connection;
    }

    public void setConnection(String connection) {
        this.connection = connection;
    }

    @XMLField("ErrorCode")
    private String errorCode;

    public String getErrorCode() {
        return errorCode;
    }
    @XMLField("Result")
    private String result;

    @XMLField("ConnectionType")
    private String connectionType;

    public String getConnectionType() { return connectionType; }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}

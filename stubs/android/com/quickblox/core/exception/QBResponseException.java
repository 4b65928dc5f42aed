// Stand-in for the QuickBlox SDK: com.quickblox.core.exception.QBResponseException, an error answer
// of the calling server with its HTTP status code.
package com.quickblox.core.exception;

public class QBResponseException extends Exception {

    private final int httpStatusCode;

    public QBResponseException(int httpStatusCode, String message) {
        super(message);
        this.httpStatusCode = httpStatusCode;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }
}

/*
 * Stand-in for Fast Android Networking (com.androidnetworking), which no registry here serves: a request that
 * failed, with the server's status and answer where there was one.
 */
package com.androidnetworking.error;

public class ANError extends Exception {
    private final int errorCode;
    private final String errorBody;
    private final String errorDetail;

    public ANError(Throwable cause) {
        super(cause);
        errorCode = 0;
        errorBody = null;
        // The library's detail is just connectionError; this stub appends the cause.
        errorDetail = "connectionError: " + cause;
    }

    public ANError(int errorCode, String errorBody) {
        super("HTTP " + errorCode);
        this.errorCode = errorCode;
        this.errorBody = errorBody;
        errorDetail = "responseFromServerError";
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorBody() {
        return errorBody;
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}

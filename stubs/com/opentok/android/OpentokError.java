// Stand-in for the OpenTok video service SDK, whose core no registry serves: an error reported to a listener.
package com.opentok.android;

public final class OpentokError {

    public enum ErrorCode {
        /** Publishing or subscribing on a session that is not connected. */
        SessionDisconnected
    }

    private final ErrorCode errorCode;
    private final String message;

    public OpentokError(ErrorCode errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}

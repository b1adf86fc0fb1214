package com.gardafen.members.sdk.api;

/**
 * A failed request as GardafenAPI.makeApiCall hands it back: the HTTP status (500 when the call
 * itself failed) and the message to show. Errors listed in a successful reply's "errors" carry
 * code 0, since no HTTP failure came with them.
 */
public final class Error {

    public int code;

    public String errorString;

    public Error(int code, String errorString) {
        this.code = code;
        this.errorString = errorString;
    }

    @Override
    public String toString() {
        return "Error{" +
                "code=" + code +
                ", errorString='" + errorString + '\'' +
                '}';
    }
}

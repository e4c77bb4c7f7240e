/*
 * Checked exception for server-reported failures, carrying an optional numeric code next to the
 * message.
 */
package com.pribetro;

public class ServerException extends Exception {
    private static final long serialVersionUID = -1L;

    /**
     * Stays -1 unless the (code, message) constructor is used, so callers switching on getCode
     * fall to their default case.
     */
    private int mCode = -1;

    public ServerException() {
        super();
    }

    public ServerException(int code, String message) {
        super(message);
        mCode = code;
    }

    public ServerException(String message) {
        super(message);
    }

    public int getCode() {
        return mCode;
    }
}

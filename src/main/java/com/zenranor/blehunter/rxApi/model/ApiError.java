package com.zenranor.blehunter.rxApi.model;

/**
 * A failed server call: the server's own code and message ("ret" and "error" of its reply), an
 * HTTP status, or one of the codes below when no readable reply came.
 */
public class ApiError {
    /** No reply: no connection, refused, timed out. */
    public static final int NETWORK = -1;
    /** A reply that could not be read. */
    public static final int UNKNOWN = -2;
    /** The sign-in token was refused (expired or ended). */
    public static final int TOKEN_EXPIRED = 401;

    public final int errorCode;
    public final String errorMsg;

    public ApiError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public boolean isTokenExpired() {
        return errorCode == TOKEN_EXPIRED;
    }
}

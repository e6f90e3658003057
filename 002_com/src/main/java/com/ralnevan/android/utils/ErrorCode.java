/*
 * A fixed list of error codes, each pairing a number with an English description. 400 matches the
 * HTTP bad request status, while the SDK's own errors use 1001 to 1005.
 */
package com.ralnevan.android.utils;

/**
 * The SDK's error codes, as handed to callbacks in com.ralnevan.android.Error.
 */
public enum ErrorCode {
    BAD_REQUEST(400, "Bad request"),
    RALNEVAN_NOT_INITIALIZED(1001, "The SDK is not initialized"),
    NETWORK_UNAVAILABLE(1002, "Network unavailable"),
    SERVER_UNEXPECTED_RESPONSE(1003, "Unexpected response from the server"),
    INVALID_DATA(1004, "Invalid data"),
    COMMON_APIMETHOD_INVALID_ARGUMENT(1005, "Invalid argument");

    private final int code;
    private final String description;

    ErrorCode(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}

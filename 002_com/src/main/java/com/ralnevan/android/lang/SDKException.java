/*
 * Checked exception that carries only a message, thrown when an SDK call cannot proceed yet.
 */
package com.ralnevan.android.lang;

/**
 * Thrown when the SDK is not ready for a call.
 */
public class SDKException extends Exception {

    private static final long serialVersionUID = 1L;

    public SDKException(String message) {
        super(message);
    }
}

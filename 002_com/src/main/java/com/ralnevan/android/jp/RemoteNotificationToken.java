/*
 * Immutable; getToken returns the id exactly as it was given to the constructor.
 */
package com.ralnevan.android.jp;

/**
 * A push registration id, made for the device, package and push service given with it; only the
 * id itself is read.
 */
public final class RemoteNotificationToken {

    private final String token;

    public RemoteNotificationToken(String token, String hashedDeviceId, String packageName, String type) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}

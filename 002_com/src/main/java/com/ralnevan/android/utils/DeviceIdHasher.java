/*
 * Turns a string into the 64-character lower-case hex SHA-256 digest of its UTF-8 bytes; null maps
 * to null.
 */
package com.ralnevan.android.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes a device id (SHA-256, lower-case hex) so the raw IMEI or MAC address never leaves the
 * device.
 */
public final class DeviceIdHasher {

    private DeviceIdHasher() {
    }

    public static String hash(String deviceId) {
        if (deviceId == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(deviceId.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns negative bytes into 0 to 255, so each byte gives exactly
                // two hex digits; for example, -1 gives "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}

/*
 * A lazily created shared instance whose generate returns a fresh random UUID on each call; no
 * state is kept between calls.
 */
package com.ralnevan.android.utils;

import java.util.UUID;

/**
 * Makes random UUIDs for devices that have no other id.
 */
public final class UuidGenerator {

    private static UuidGenerator instance;

    public static synchronized UuidGenerator getInstance() {
        if (instance == null) {
            instance = new UuidGenerator();
        }
        return instance;
    }

    public UUID generate() {
        return UUID.randomUUID();
    }
}

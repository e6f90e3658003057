/*
 * Creates the CallbackRegistry and UuidGenerator singletons if they are absent, then logs the SDK
 * version and target at INFO. It uses getInstance, so an existing registry keeps its callbacks.
 */
package com.ralnevan.android.utils;

/**
 * Last step of the SDK's start: makes sure the registries the later calls use exist.
 */
public final class StartupInitializer {

    private StartupInitializer() {
    }

    public static void initialize() {
        CallbackRegistry.getInstance();
        UuidGenerator.getInstance();
        Logger.info("StartupInitializer", "SDK " + BuildInfo.getSdkVersion() + " (" + BuildInfo.getTarget() + ") started");
    }
}

/*
 * Caches whether the running application's manifest carries FLAG_DEBUGGABLE, reading it from
 * ActivityThread's current application the first time it is asked.
 */
package com.ralnevan.android.utils;

import android.app.ActivityThread;
import android.app.Application;
import android.content.pm.ApplicationInfo;

/**
 * Whether the host app is a debug build (its manifest is debuggable).
 */
public final class BuildEnvironment {

    /**
     * Stays null while no application is running; isDebugBuild then reports false and tries again
     * on its next call.
     */
    private static Boolean debugBuild;

    private BuildEnvironment() {
    }

    /** Reads the flag from the running application; works before initialize(). */
    public static boolean isDebugBuild() {
        if (debugBuild == null) {
            initialize();
        }
        return debugBuild != null && debugBuild;
    }

    public static void initialize() {
        Application app = ActivityThread.currentApplication();
        if (app != null) {
            debugBuild = (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
    }
}

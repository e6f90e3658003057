/*
 * Gives the fixed SDK version and target of this build, plus a build hash read from the
 * Implementation-Version of the jar manifest.
 */
package com.ralnevan.android.utils;

/**
 * What this build of the SDK is.
 */
public final class BuildInfo {

    private static final String SDK_VERSION = "2.7.0";
    private static final String TARGET = "jp";

    private BuildInfo() {
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static String getTarget() {
        return TARGET;
    }

    /** The build's id from the jar manifest, or "dev" for classes built from the sources. */
    public static String getBuildHash() {
        Package p = BuildInfo.class.getPackage();
        // Either a missing package or a missing manifest value falls back to "dev".
        String v = p == null ? null : p.getImplementationVersion();
        return v == null ? "dev" : v;
    }
}

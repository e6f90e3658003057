/*
 * Joins BuildInfo's target with "_android"; with the target "jp" the server sees "jp_android".
 */
package com.ralnevan.android.utils;

/**
 * The client type the SDK reports to the server.
 */
public final class TargetInfo {

    private TargetInfo() {
    }

    /** The build target followed by the OS, e.g. "jp_android". */
    public static String getTargetWithOs() {
        return BuildInfo.getTarget() + "_android";
    }
}

/*
 * Looks texts up through one static Localizer. getString returns its answer, or the Japanese text
 * itself when no localizer is installed or it returns null. Setting null turns localization off.
 */
package com.ralnevan.android.utils;

/**
 * The texts the SDK shows, written in Japanese in the code and turned into the region's language by
 * the installed localizer.
 */
public final class ResourceStrings {

    public interface Localizer {
        String localize(String japaneseText);
    }

    private static Localizer localizer;

    private ResourceStrings() {
    }

    public static void setLocalizer(Localizer newLocalizer) {
        localizer = newLocalizer;
    }

    public static String getString(String japaneseText) {
        String text = localizer == null ? null : localizer.localize(japaneseText);
        return text == null ? japaneseText : text;
    }
}

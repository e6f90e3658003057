/*
 * Implements the localizer as the identity: each text passed to localize comes back unchanged,
 * through one shared instance.
 */
package com.ralnevan.android.jp;

import com.ralnevan.android.utils.ResourceStrings;

/**
 * The JP texts are the ones written in the code.
 */
public final class JpStringLocalizer implements ResourceStrings.Localizer {

    private static final JpStringLocalizer instance = new JpStringLocalizer();

    public static JpStringLocalizer getInstance() {
        return instance;
    }

    @Override
    public String localize(String japaneseText) {
        return japaneseText;
    }
}

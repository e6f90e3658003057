/*
 * Gives read access to the badge setting stored in a private shared preferences file. init must
 * run once, or getInstance returns null.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's JP platform settings, kept in the app's shared preferences and set up at start-up.
 */
public final class JpSettings {

    static final String PREFERENCES = "com.ralnevan.android.jp.settings";
    static final String KEY_BADGE = "badge_setting";

    private static JpSettings instance = null;

    private final SharedPreferences preferences;

    private JpSettings(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static synchronized void init(Activity activity) {
        // The application context is kept rather than the activity, so the singleton does not keep
        // the activity alive.
        instance = new JpSettings(activity.getApplicationContext());
    }

    public static synchronized JpSettings getInstance() {
        return instance;
    }

    /**
     * 0 (the default) means the notification badge is shown.
     */
    public int getBadgeSetting() {
        return preferences.getInt(KEY_BADGE, 0);
    }
}

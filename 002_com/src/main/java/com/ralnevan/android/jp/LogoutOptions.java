package com.ralnevan.android.jp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's JP platform settings, kept in the app's shared preferences and set up at start-up.
 * (Not the web view client base of the same name in com.ralnevan.android.)
 */
public final class LogoutOptions {

    static final String PREFERENCES = "com.ralnevan.android.jp.settings";
    static final String KEY_BADGE = "badge_setting";

    private static LogoutOptions instance = null;

    private final SharedPreferences preferences;

    private LogoutOptions(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static synchronized void init(Activity activity) {
        instance = new LogoutOptions(activity.getApplicationContext());
    }

    public static synchronized LogoutOptions getInstance() {
        return instance;
    }

    /**
     * 0 (the default) means the notification badge is shown.
     */
    public int getBadgeSetting() {
        return preferences.getInt(KEY_BADGE, 0);
    }
}

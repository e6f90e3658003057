/*
 * Singleton that keeps at most one CommunityButton attached. showButton first removes the old
 * button, then adds a new one as extra content of the activity, with the gravity of the chosen
 * corner.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralnevan.android.jp.widget.CommunityButton;

/**
 * Shows the one floating community button over an activity's content, at a corner. Call on the UI
 * thread.
 */
public final class JpWidgetManager {

    private static JpWidgetManager instance = null;

    private CommunityButton button = null;

    private JpWidgetManager() {
    }

    public static synchronized JpWidgetManager getInstance() {
        if (instance == null) {
            instance = new JpWidgetManager();
        }
        return instance;
    }

    /**
     * Replaces any button shown before.
     */
    public void showButton(Activity activity, CommunityButton.Position position, String theme) {
        // Because the old button is removed first, showing the button on a second activity takes
        // it off the first.
        hideButton();
        button = new CommunityButton(activity, theme);
        activity.addContentView(button, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                position.getGravity()));
    }

    public void hideButton() {
        // A button that has no parent is just forgotten.
        if (button != null && button.getParent() != null) {
            ((ViewGroup) button.getParent()).removeView(button);
        }
        button = null;
    }
}

/*
 * Singleton that holds the last partial view dialog it was given, so other code can ask whether it
 * is showing and close it.
 */
package com.ralnevan.android.partialview;

/**
 * Knows the partial view shown last, so it can tell whether one is open and close it.
 */
public final class PartialViewManager {

    private static PartialViewManager instance;

    private PartialViewDialog dialog;

    public static synchronized PartialViewManager getInstance() {
        if (instance == null) {
            instance = new PartialViewManager();
        }
        return instance;
    }

    void setDialog(PartialViewDialog dialog) {
        this.dialog = dialog;
    }

    public boolean isActive() {
        return dialog != null && dialog.isShowing();
    }

    public void hide() {
        if (isActive()) {
            dialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so isActive stays false until setDialog is
        // called again.
        dialog = null;
    }
}

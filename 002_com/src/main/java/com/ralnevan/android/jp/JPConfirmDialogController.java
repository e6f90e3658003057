/*
 * Shows modal confirmation dialogs on the UI thread of the activity that ActivityStateManager
 * reports as current. Each public show method reads that activity and posts a Runnable to it. The
 * Runnable calls the protected overload, which builds a KeyAwareAlertDialog and wires its buttons
 * to the listener's onOk or onCancel. A null listener is allowed; clicks then only log. Touches
 * outside the dialog never close either dialog.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.AlertDialogController;
import com.ralnevan.android.Platform;
import com.ralnevan.android.utils.Logger;

public final class JPConfirmDialogController extends AlertDialogController {

    private static final String TAG = "JPConfirmDialogController";

    /**
     * AlertDialog subclass that lets Platform.suppressLongPressMenu see every key event before the
     * normal dialog handling runs; both dialog builders below create this type instead of a plain
     * AlertDialog.
     */
    public final class KeyAwareAlertDialog extends AlertDialog {

        public KeyAwareAlertDialog(Context context) {
            super(context);
        }

        /**
         * Lets the platform swallow the key event first.
         * Otherwise operate the default behavior.
         * @see android.app.Dialog#dispatchKeyEvent(android.view.KeyEvent)
         */
        @Override
        public final boolean dispatchKeyEvent(KeyEvent event) {
            if (Platform.suppressLongPressMenu(event)) {
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Shows an alert dialog with one button (Ok button), that closes automatically by clicking the
     * OK button.
     */
    @Override
    public final void showOkDialog(final String title, final String message, final String okLabel,
            final AlertListener listener) {
        // The activity is read once here and captured by the Runnable, so the dialog attaches to
        // the activity that was current at call time; a null result fails at the runOnUiThread
        // call.
        final Activity activity = ActivityStateManager.getInstance().getCurrentActivity();
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                showOkDialog(activity, title, message, okLabel, listener);
            }
        });
    }

    /**
     * Builds and shows the dialog at once, so it must be called on the UI thread, as the public
     * overload arranges through runOnUiThread.
     */
    protected final void showOkDialog(Activity activity, final String title, final String message,
            final String okLabel, final AlertListener listener) {
        Logger.debug(TAG, title + " : " + message);
        AlertDialog dialog = new KeyAwareAlertDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        // Outside touches do not dismiss this dialog, but it stays cancelable by the back key, and
        // no cancel listener is set here, so the AlertListener hears only OK clicks.
        dialog.setCanceledOnTouchOutside(false);
        // AlertDialog dismisses itself after a button's onClick returns, so the listener never has
        // to close the dialog.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, okLabel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onOk();
                        } else {
                            Logger.debug(TAG, "Listener is not set.");
                        }
                    }
                });
        dialog.show();
    }

    /**
     * Shows an alert dialog with two buttons (Ok button and Cancel button).
     * Closing this alert dialog by back key is handled like the Cancel button.
     */
    @Override
    public final void showOkCancelDialog(final String title, final String message,
            final String okLabel, final String cancelLabel, final DialogCancelCallback listener) {
        // Same capture-then-post pattern as showOkDialog: the activity current at call time hosts
        // the dialog.
        final Activity activity = ActivityStateManager.getInstance().getCurrentActivity();
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                showOkCancelDialog(activity, title, message, okLabel, cancelLabel, listener);
            }
        });
    }

    protected final void showOkCancelDialog(Activity activity, final String title,
            final String message, final String okLabel, final String cancelLabel,
            final DialogCancelCallback listener) {
        Logger.debug(TAG, title + " : " + message);
        AlertDialog dialog = new KeyAwareAlertDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, okLabel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onOk();
                        } else {
                            Logger.debug(TAG, "Listener is not set.");
                        }
                    }
                });
        // Button clicks dismiss rather than cancel the dialog, so the cancel listener below does
        // not also fire and onCancel is reported once per Cancel click.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelLabel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onCancel();
                        } else {
                            Logger.debug(TAG, "Listener is not set.");
                        }
                    }
                });
        // Covers cancels that are not button clicks, such as the back key, so they reach the same
        // onCancel as the Cancel button.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onCancel();
                } else {
                    Logger.debug(TAG, "Listener is not set.");
                }
            }
        });

        // Only the release of the search key is handled; its DOWN event returns false and passes
        // on. dismiss is used instead of cancel so the OnCancelListener above does not report a
        // second onCancel.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_SEARCH
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    // when search button is released,
                    // call oncancel, and dismiss the dialog
                    if (listener != null) {
                        listener.onCancel();
                    } else {
                        Logger.debug(TAG, "Listener is not set.");
                    }
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        dialog.show();
    }
}

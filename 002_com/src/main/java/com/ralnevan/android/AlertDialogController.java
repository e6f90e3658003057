/*
 * A process-wide slot for the platform's dialog implementation: getInstance throws SDKException
 * until setInstance installs one. setInstance replaces any earlier controller and accepts null,
 * which puts the slot back in the uninitialized state. Subclasses implement the two show methods
 * and report the user's choice through the listener or callback they receive.
 */
package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

/**
 * Shows the SDK's alert and confirm dialogs; the region installs its implementation with setInstance.
 */
public abstract class AlertDialogController {

    private static AlertDialogController instance;

    public static AlertDialogController getInstance() throws SDKException {
        if (instance == null) {
            throw new SDKException("AlertDialogController is not initialized yet.");
        }
        return instance;
    }

    public static void setInstance(AlertDialogController controller) {
        instance = controller;
    }

    /** Called when the one button of an alert closes it. */
    public interface AlertListener {
        void onOk();
    }

    /** Called with the button that closed a confirm dialog; a cancel or back key is onCancel. */
    public interface DialogCancelCallback {
        void onOk();

        void onCancel();
    }

    public abstract void showOkDialog(String title, String message, String okLabel, AlertListener listener);

    public abstract void showOkCancelDialog(String title, String message, String okLabel, String cancelLabel,
            DialogCancelCallback callback);
}

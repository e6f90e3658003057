/*
 * Holds the process-wide web dialog controller in the same way as the login controller.
 * getInstance throws until setInstance has installed a concrete subclass. The subclass implements
 * nickname registration, the purchase flows and the handlers for dialog errors, dismissal and page
 * completion.
 */
package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

import java.util.HashMap;

public abstract class WebDialogController {
    
    private static WebDialogController instance = null;
    
    public static WebDialogController getInstance() throws SDKException {
        if (instance == null) {
            throw new SDKException("WebDialogController is not initialized yet.");
        }
        return instance;
    }
    
    public static void setInstance(WebDialogController l) {
        instance = l;
    }

    /**
     * Callbacks for a dialog's result event and its key/value data, for a page load error and for
     * a finished page URL.
     */
    public interface WebDialogListener {
        public void onDialogResult(String eventName, HashMap<String, String> data);
        public void onPageError();
        public void onPageFinished(String url);
    }
    
    public abstract void registerNickname(String userId, Ralnevan.OnNicknameRegistrationComplete onNicknameRegistrationComplete);
    public abstract void startIabPurchase(String url);
    public abstract void startTstorePurchase(String url);
    public abstract void startOllehPurchase(String url);
    public abstract void handleOnNgCommand(String command, HashMap<String, String> params);

    public abstract void handleOnError(Error error);
    public abstract void handleOnDismiss();
    public abstract void handleOnPageFinished(String url);
    public abstract void reset();
}

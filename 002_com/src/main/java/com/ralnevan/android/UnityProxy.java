/*
 * Static entry points that a Unity plugin calls, each forwarding to the SDK's singletons. The
 * login dialog calls work only on the Japan or Korea platforms. There they cast the installed
 * login controller to JPLoginController; on other platforms they only log an error. Failures such
 * as an uninitialized controller are logged instead of being passed back to the caller.
 */
package com.ralnevan.android;

import android.app.Activity;

import com.ralnevan.android.jp.JPLoginController;
import com.ralnevan.android.jp.JpBalanceManager;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.utils.Logger;

/**
 * Static entry points used by the Unity plugin.
 * @exclude
 */
public class UnityProxy {

    public static void setupLoginDialog() {
        if (Platform.isJapan() || Platform.isKorea()) {
            try {
                // The cast assumes the installed controller is a JPLoginController; only
                // SDKException is caught here, so a different subclass would cause an uncaught
                // ClassCastException.
                JPLoginController controller = (JPLoginController)JPLoginController.getInstance();
                // The dialogs are attached to whatever Ralnevan reports as the current Activity at
                // the time of this call.
                controller.setupDialogs(Ralnevan.getCurrentActivity());
            } catch (SDKException e) {
                Logger.warn("UnityProxy", "Could not setup login dialog", e);
            }
        } else {
            Logger.error("UnityProxy", "Not implemented yet:setupLoginDialog");
        }
        Logger.verbose("UnityProxy", "setup login dialog called");
    }

    public static void dismissLoginDialog() {
        if (Platform.isJapan() || Platform.isKorea()) {
            try {
                JPLoginController controller = (JPLoginController)LoginController.getInstance();
                controller.dismissLoginDialog();
            } catch (SDKException e) {
                Logger.warn("UnityProxy", "Could not dismiss login dialog", e);
            }
        } else {
            Logger.error("UnityProxy", "Not implemented yet:dismissLoginDialog");
        }
        Logger.verbose("UnityProxy", "dismiss login dialog called");
    }


    public static void addBalanceButton(BalanceButton balanceButton) {
        try {
            // If this throws IllegalStateException, the button is not added and only an error is
            // logged.
            JpBalanceManager.getInstance().addBalanceButton(balanceButton);
        } catch (IllegalStateException e) {
            Logger.error("UnityProxy", "Ralnevan system is not ready.");
        }
    }

    /**
     * Forwards the Unity arguments unchanged to Ralnevan.initializeSdk, always passing false as
     * the last argument.
     */
    public static void initialize(Ralnevan.Region region, Ralnevan.ServerMode serverMode, String consumerKey,
            String consumerSecret, String appId, Activity rootActivity) {
        Ralnevan.initializeSdk(region, serverMode, consumerKey, consumerSecret, appId, rootActivity, false);
    }

    public static void onSplashComplete() {
        Platform.getInstance().notifySplashComplete();
    }

    public static boolean isKR() {
        return Platform.isKorea();
    }
}

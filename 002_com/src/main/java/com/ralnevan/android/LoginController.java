/*
 * Holds the one process-wide login controller and exposes the abstract login, session and
 * lifecycle operations that a concrete subclass implements. Callers must install that subclass
 * with setInstance before calling getInstance. registerReceiver lets subclasses keep exactly one
 * local broadcast receiver registered at a time.
 */
package com.ralnevan.android;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;

public abstract class LoginController {
    
    /**
     * Shared by every subclass, since it is static; set only through setInstance.
     */
    private static LoginController instance = null;
    /**
     * The receiver most recently registered through registerReceiver, kept so the next call can
     * unregister it before registering a new one.
     */
    private static BroadcastReceiver receiver = null;
    
    /**
     * Throws rather than returning null, so any call made before setInstance fails with an
     * SDKException.
     */
    public static LoginController getInstance() throws SDKException {
        if (instance == null) {
            throw new SDKException("LoginController is not initialized yet.");
        }
        return instance;
    }
    
    /**
     * Replaces any earlier controller without further checks, and passing null makes getInstance
     * throw again.
     */
    public static void setInstance(LoginController l) {
        instance = l;
    }

    public abstract void authenticate() throws SDKException;

    public abstract void showLoginDialog(boolean cancelable) throws SDKException;
    public abstract void handleSessionCallback(String url) throws SDKException;
    public abstract void handleLoginSession(String url) throws SDKException;
    public abstract void cancelLoginDialog() throws SDKException;
    public abstract void handleOauthCallback(String url);
    public abstract void handleOutCommand(String url);
    public abstract void handleLoginSdkOutCallback(String url);
    public abstract void refreshSession();
    public abstract boolean isSdkHost(String host);
    public abstract void loginWithIdAndPassword(String id, String password);
    public abstract void hideSplashScreen();
    public abstract void logout(Ralnevan.OnLogoutComplete listener);
    public abstract void logoutWithOptions(Ralnevan.OnLogoutComplete listener, ReportingWebViewClient client);
    public abstract void onPause();
    public abstract void onResume();
    public abstract void onStop();
    public abstract void completeLogin();
    public abstract void cancelLogin();
    public abstract void onAuthError(Error e);
    public abstract void notifyLoginRequired();

    /**
     * Registers the given receiver, replacing the previously registered one.
     */
    protected static void registerReceiver(BroadcastReceiver r, IntentFilter filter) {
        // Requires that the ActivityStateManager singleton exists and has a main Activity set;
        // otherwise this chained call throws a NullPointerException. Using the application context
        // ties the manager to the process rather than to one Activity.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(
                ActivityStateManager.getInstance().getMainActivity().getApplicationContext());
        Logger.verbose("LoginController", "Set receiver: " + manager);

        // Unregistering the old receiver first means a second call swaps the receiver instead of
        // leaving two registered.
        if (receiver != null) {
            manager.unregisterReceiver(receiver);
        }
        receiver = r;
        manager.registerReceiver(receiver, filter);
    }
}

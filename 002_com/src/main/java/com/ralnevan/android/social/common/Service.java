package com.ralnevan.android.social.common;

import android.graphics.Rect;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.bridge.social.ServiceBridge;
import com.ralnevan.android.social.BalanceButton;

import java.util.ArrayList;

/**
 * Provides access to service level controls for commerce as well as invitations and game related information.
 *
 */
public final class Service {

	/**
	 * Display a user's profile.
	 *
	 * @param userId the ID of the user
	 * @param callback the callback handler
	 */
	public static void openUserProfile(String userId, OnDialogComplete callback)
	{
		// Outside Japan and Korea no profile is shown and onDismiss never fires.
		if (Platform.isJapan()) {
			ServiceBridge.openUserProfile(userId, callback);
		}
		else if (Platform.isKorea()) {
			ServiceBridge.openUserProfile(userId, callback);
		}
	}

	/**
	 * Opens a friend picker dialog allowing player to select (invite) friends.
	 *
	 * @param maxFriendsToSelect maximum number of friends to select
	 * @param callback the callback handler
	 */
	public static void openFriendPicker(final int maxFriendsToSelect, final OnFriendPickerComplete callback)
	{
        // The whole call, including the platform check, is posted to the main activity's UI
        // thread, so this returns before the picker opens. getMainActivity must return an activity
        // at this point.
        ActivityStateManager.getInstance().getMainActivity().runOnUiThread(new Runnable() {
            public void run() {

        		if (Platform.isJapan()) {
        			ServiceBridge.openFriendPicker(maxFriendsToSelect, callback);
        		}
        		else if (Platform.isKorea()) {
        			ServiceBridge.openFriendPicker(maxFriendsToSelect, callback);
        		}

            }
        });
	}

	/**
	 * Opens the bank of the currently logged in player.
	 *
	 * @param callback the callback handler
	 */
	public static void showBankUi(OnDialogComplete callback)
	{
		if (Platform.isJapan()) {
			ServiceBridge.showBankUi(callback);
		}
		else if (Platform.isKorea()) {
			ServiceBridge.showBankUi(callback);
		}
	}

	/**
	 * Get a balance button.
	 *
	 * @param rect the rect to place it on
	 */
	public static BalanceButton getBalanceButton(Rect rect)
	{
		// Stays null outside Japan and Korea; callers must check before adding the button.
		BalanceButton button = null;
		if (Platform.isJapan()) {
			button = ServiceBridge.getBalanceButton(rect);
		}
		else if (Platform.isKorea()) {
			button = ServiceBridge.getBalanceButton(rect);
		}
		return button;
	}

	/**
	 * Get a balance button.
	 *
	 * @param width the button width
	 * @param height the button height
	 */
	public static BalanceButton getBalanceButton(int width, int height)
	{
		// Same rule as the Rect overload: null on any other platform.
		BalanceButton button = null;
		if (Platform.isJapan()) {
			button = ServiceBridge.getBalanceButton(width, height);
		}
		else if (Platform.isKorea()) {
			button = ServiceBridge.getBalanceButton(width, height);
		}
		return button;
	}

	/**
	 * Tells the platform to launch the portal app.
	 *
	 * @param callback the callback handler
	 */
	public static void launchPortalApp(OnDialogComplete callback)
	{
		if (Platform.isJapan()) {
			ServiceBridge.launchPortalApp(callback);
		}
		else if (Platform.isKorea()) {
			ServiceBridge.launchPortalApp(callback);
		}
	}

	/**
	 * Tells the platform to launch the community UI.
	 *
	 * @param callback the callback handler
	 */
	public static void showCommunityUI(Service.OnDialogComplete callback)
	{
		// Unlike the other methods this has no platform check. It behaves exactly like
		// launchPortalApp on Japan and Korea, and it still calls the bridge on every other
		// platform.
		ServiceBridge.launchPortalApp(callback);
	}

    /** This interface defines the callback handler that the application should implement in
    * order to receive notification of the friend picker
    * operation that was requested by the application.
    */
    public interface OnFriendPickerComplete {
        void onPicked(ArrayList<String> ids);
        void onInviteSent(ArrayList<String> ids);
        void onDismiss();
    }

    /**
     * This interface defines the callback handler that the application should implement in
     * order to receive notification of closing the dialog.
     */
    public interface OnDialogComplete {
        void onDismiss();
    }
}

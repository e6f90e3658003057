package com.ralnevan.android.social.common;

import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.bridge.social.RemoteNotificationBridge;

/**
 * Provides the remote (push) notifications functionality.
 * Use this to send/receive and display remote notifications.
 */
public class RemoteNotification {

	/**
	 * Private so the class is used only through its static methods.
	 */
	private RemoteNotification() {}

	/**
	 * Set the generic listener which can monitor the onRemoteNotification calls.
	 * Execute this in your notification-receiver class.
	 *
	 * @param _listener listener
	 */
	public static void setListener(final RemoteNotificationListener _listener) {
		// The listener is registered with C2DMBaseReceiver only on Japan or Korea; on any other
		// platform this call has no effect.
		if (Platform.isJapan()) {
			C2DMBaseReceiver.setListener(_listener);
		}
		else if (Platform.isKorea()) {
			C2DMBaseReceiver.setListener(_listener);
		}

	}

	/**
	 * Extracts the payload data (contained within the standard Intent object).
	 *
	 * @param message intented message
	 * @return RemoteNotificationPayload payload
	 */
	public static RemoteNotificationPayload extractPayloadFromIntent(Intent message) {
		// Stays null on any platform other than Japan or Korea, so callers must handle a null
		// payload.
		RemoteNotificationPayload payload = null;
		if (Platform.isJapan()) {
			payload = C2DMBaseReceiver.parsePayload(message);
		}
		else if (Platform.isKorea()) {
			payload = C2DMBaseReceiver.parsePayload(message);
		}

		return payload;
	}

    /**
     * Accepts a message and will display the appropriate status bar notification.
     *
     */
    public static void displayStatusBarNotification(Context context, Intent message) {
        // No notification is shown outside Japan and Korea.
        if (Platform.isJapan()) {
            C2DMBaseReceiver.showNotification(context, message);
        }
        else if (Platform.isKorea()) {
            C2DMBaseReceiver.showNotification(context, message);
        }
    }

	/**
	 * Send a remote notification.
	 *
	 * @param recipientId the target user id
	 * @param payload the RemoteNotificationPayload payload object to deliver
	 * @param callback the callback handler
	 */
	public static void send(String recipientId, RemoteNotificationPayload payload, OnSendComplete callback) {
		// Outside Japan and Korea nothing is sent and OnSendComplete is never called.
		if (Platform.isJapan()) {
			RemoteNotificationBridge.send(recipientId, payload, callback);
		}
		else if (Platform.isKorea()) {
			RemoteNotificationBridge.send(recipientId, payload, callback);
		}
	}

	/**
	 * Check whether sending remote notifications is enabled for this application.
	 *
	 * @param callback the callback handler
	 */
	public static void getRemoteNotificationsEnabled(OnGetRemoteNotificationsEnabledComplete callback) {
		// On other platforms the callback never fires, so the enabled state stays unknown rather
		// than false.
		if (Platform.isJapan()) {
			RemoteNotificationBridge.getRemoteNotificationsEnabled(callback);
		}
		else if (Platform.isKorea()) {
			RemoteNotificationBridge.getRemoteNotificationsEnabled(callback);
		}
	}

	/**
	 * Enables/disables the usage of remote notifications.
	 *
	 * @param enabled boolean value
	 * @param callback the callback handler
	 */
	public static void setRemoteNotificationsEnabled(boolean enabled, OnSetRemoteNotificationsEnabledComplete callback) {
		// The setting is passed on only for Japan and Korea; elsewhere it is dropped and no
		// callback follows.
		if (Platform.isJapan()) {
			RemoteNotificationBridge.setRemoteNotificationsEnabled(enabled, callback);
		}
		else if (Platform.isKorea()) {
			RemoteNotificationBridge.setRemoteNotificationsEnabled(enabled, callback);
		}
	}

    /**
     * Listener interface method for handling Remote Notifications
     *
     */
	public interface RemoteNotificationListener {
		/**
		 * Main event-handling method.
		 * @param _cn context
		 * @param intentReceived intent containing payload data
		 */
		void handleReceive(Context _cn, final Intent intentReceived);
	}

    /**
     * Listener interface used in sending remote notifications
     *
     * @see RemoteNotification#send(String, RemoteNotificationPayload, RemoteNotification.OnSendComplete)
     */
	public interface OnSendComplete {
        void onSuccess(RemoteNotificationResponse rnr);
        void onError(com.ralnevan.android.Error error);
    }

    /**
     * Listener interface used in getting the remoteNotificationsEnabled state for the app
     *
     * @see RemoteNotification#getRemoteNotificationsEnabled(RemoteNotification.OnGetRemoteNotificationsEnabledComplete)
     */
	public interface OnGetRemoteNotificationsEnabledComplete {
        void onSuccess(boolean enabled);
        void onError(com.ralnevan.android.Error error);
    }

    /**
     * Listener interface used in setting the remoteNotificationsEnabled state for the app
     *
     * @see RemoteNotification#setRemoteNotificationsEnabled(boolean, RemoteNotification.OnSetRemoteNotificationsEnabledComplete)
     */
	public interface OnSetRemoteNotificationsEnabledComplete {
        void onSuccess();
        void onError(com.ralnevan.android.Error error);
    }
}

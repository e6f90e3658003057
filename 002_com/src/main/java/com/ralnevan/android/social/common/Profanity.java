package com.ralnevan.android.social.common;

import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.bridge.social.ProfanityBridge;

/**
 * Forwards profanity checks to the platform bridge.
 *
 */
public final class Profanity {

	/**
	 * Check whether the specified text contains profanity.
	 *
	 * @param text the text to check
	 * @param callback the callback handler
	 */
	public static void checkProfanity(String text, OnCheckProfanityComplete callback) {
		// Only Japan and Korea reach the bridge, both through the same call. Elsewhere the text is
		// not checked and neither callback fires, so a missing answer must not be read as
		// containsProfanity being false.
		if (Platform.isJapan()) {
			ProfanityBridge.checkProfanity( text, callback);
		}
		else if (Platform.isKorea()) {
			ProfanityBridge.checkProfanity( text, callback);
		}
	}

	/**
	 * Called on success or error of checking for profanity
	 */
	public interface OnCheckProfanityComplete {
	    /**
	     * Return whether or not the specified text contained profanity.
	     * This method is called once the checkProfanity operation has completed successfully.
	     *
	     * @param containsProfanity true if containsProfanity
	     */
	    void onSuccess(boolean containsProfanity);

	    /**
	     * A problem occurred preventing completion of the requested checkProfanity operation
	     *
	     * @param error  error
	     */
	    void onError(com.ralnevan.android.Error error);
	}
}

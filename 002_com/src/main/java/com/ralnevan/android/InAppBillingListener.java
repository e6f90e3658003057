/*
 * The one method a market's billing controller must provide; initialize receives the activity the
 * controller works with.
 */
package com.ralnevan.android;

import android.app.Activity;

/**
 * A market's billing controller, as JPPlatform holds them. JPPlatform also calls the controllers'
 * public lifecycle methods (onResume, onStop, ...) by name when they have them.
 */
public interface InAppBillingListener {
	void initialize(Activity activity);
}

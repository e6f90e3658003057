// Stand-in for the Adobe AIR runtime's com.adobe.fre.FREContext (AIR SDK, Android
// runtime-extensions jar). The runtime side (attach) lets a host or a test act as the AIR runtime.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext {

	/** The ActionScript side: receives the status events a context dispatches. */
	public interface StatusEventListener {
		void onStatusEvent(FREContext context, String code, String level);
	}

	private Activity activity;
	private StatusEventListener listener;

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	/** Runtime side: binds the context to the application's activity and its ActionScript side. */
	public void attach(Activity activity, StatusEventListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public Activity getActivity() {
		return activity;
	}

	/** Hands the event to the ActionScript side; dropped while none is attached. */
	public void dispatchStatusEventAsync(String code, String level) {
		if (listener != null) {
			listener.onStatusEvent(this, code, level);
		}
	}
}

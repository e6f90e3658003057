/*
 * Routes every event to dispatchStatusEventAsync, with the event name as code and extra text as
 * level. The two-argument form sends an empty level. exception logs the throwable, then sends its
 * toString as level under the code "exception".
 */
package com.obtarel.googleplay.services.air;

import android.util.Log;

import com.adobe.fre.FREContext;

/**
 * Sends status events to the ActionScript side. Events for a missing context are logged and
 * dropped.
 */
public class Dispatcher {

	public static void dispatch(FREContext context, String code) {
		dispatch(context, code, "");
	}

	public static void dispatch(FREContext context, String code, String level) {
		if (context == null) {
			Log.w(DenaFREExtension.TAG, "no context for " + code);
			return;
		}
		context.dispatchStatusEventAsync(code, level);
	}

	public static void exception(FREContext context, Throwable e) {
		Log.e(DenaFREExtension.TAG, "exception", e);
		dispatch(context, "exception", e.toString());
	}

}

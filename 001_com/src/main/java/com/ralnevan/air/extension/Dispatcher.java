/*
 * Every event path ends in send, which puts the callback id into the status event code and the
 * serialized argument array into the level. The Error overload wraps the error's JSON in a
 * one-element array, so id "x" with an error sends level "[{...}]" under code "x".
 */
package com.ralnevan.air.extension;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.ralnevan.android.Error;

import org.json.JSONArray;

/**
 * Sends status events to the ActionScript side: the code is the callback id, the level the JSON
 * array of the handler's arguments ("" for none). Events for a missing context are logged and
 * dropped.
 */
public class Dispatcher {

	public static void dispatch(FREContext context, String id) {
		send(context, id, "");
	}

	public static void dispatch(FREContext context, String id, JSONArray args) {
		// args must not be null; its toString is the compact JSON text the handler parses.
		send(context, id, args.toString());
	}

	/** The error id's handler receives the SDK error, {code, description}, as its one argument. */
	public static void dispatch(FREContext context, String id, Error error) {
		dispatch(context, id, new JSONArray().put(error.toJson()));
	}

	public static void exception(FREContext context, Throwable e) {
		Log.e(RalnevanFREExtension.TAG, "exception", e);
		// Unlike the dispatch methods, this sends the exception's text as a raw string, not a JSON
		// array, under the fixed code "exception".
		send(context, "exception", e.toString());
	}

	private static void send(FREContext context, String code, String level) {
		if (context == null) {
			Log.w(RalnevanFREExtension.TAG, "no context for " + code);
			return;
		}
		context.dispatchStatusEventAsync(code, level);
	}

}

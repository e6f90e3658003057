/*
 * Returns a new RalnevanFREContext on every createContext call and ignores contextType. It keeps
 * no reference to the contexts, so each context's own dispose does the cleanup, and initialize and
 * dispose here only log.
 */
package com.ralnevan.air.extension;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The extension class the AIR runtime loads for the SDK functions.
 */
public class RalnevanFREExtension implements FREExtension {
	public static final String TAG = "RalnevanFREExtension";

	@Override
	public FREContext createContext(String contextType) {
		return new RalnevanFREContext();
	}

	@Override
	public void initialize() {
		Log.i(TAG, "RalnevanFREExtension#initialize()");
	}

	@Override
	public void dispose() {
		Log.i(TAG, "RalnevanFREExtension#dispose()");
	}

}

/*
 * Entry point the AIR runtime instantiates. Each createContext call replaces the static context,
 * so only the latest context receives events sent through that field. dispose clears the field,
 * and after that Dispatcher drops those events with a warning.
 */
package com.obtarel.googleplay.services.air;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The extension class the AIR runtime loads. The context it creates is also kept in the static
 * context field, where the functions and GameHelperActivity send their GHelper events.
 */
public class DenaFREExtension implements FREExtension {
	public static final String TAG = "DenaFREExtension";

	public static FREContext context;

	/**
	 * The name a function is registered under: the class name without its package.
	 */
	public static String name(String className) {
		// Example: "a.b.AlertDialog_show" gives "AlertDialog_show"; a name with no dot gives -1 +
		// 1 = 0, which keeps the whole string.
		return className.substring(className.lastIndexOf('.') + 1);
	}

	@Override
	public FREContext createContext(String contextType) {
		context = new DenaFREContext();
		return context;
	}

	@Override
	public void initialize() {
		Log.i(TAG, "DenaFREExtension#initialize()");
	}

	@Override
	public void dispose() {
		Log.i(TAG, "DenaFREExtension#dispose()");
		context = null;
	}

}

/*
 * Builds the table of native functions that the AIR runtime can call through this context. The
 * constructor creates one instance of each listed function class and stores it under a name
 * derived from its class name. getFunctions hands that table to the runtime, and dispose only
 * writes a log line.
 */
package com.obtarel.googleplay.services.air;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.obtarel.googleplay.services.air.helper.GooglePlayServices_connect;
import com.obtarel.googleplay.services.air.helper.GooglePlayServices_disconnect;
import com.obtarel.googleplay.services.air.helper.GooglePlayServices_incrementAchievement;
import com.obtarel.googleplay.services.air.helper.GooglePlayServices_isConnected;
import com.obtarel.googleplay.services.air.helper.GooglePlayServices_isConnecting;
import com.obtarel.googleplay.services.air.helper.GooglePlayServices_openAchievementUI;
import com.obtarel.googleplay.services.air.helper.GooglePlayServices_openAllLeaderboardsUI;
import com.obtarel.googleplay.services.air.helper.GooglePlayServices_openLeaderboardUI;
import com.obtarel.googleplay.services.air.helper.GooglePlayServices_submitScore;
import com.obtarel.googleplay.services.air.helper.GooglePlayServices_unlockAchievement;

import java.util.HashMap;
import java.util.Map;

public class DenaFREContext extends FREContext {
	/**
	 * Keyed by the derived name, so a second class that maps to the same name would replace the
	 * first one's entry.
	 */
	private Map<String, FREFunction> map = new HashMap<String, FREFunction>();

	public DenaFREContext() {
		register(GooglePlayServices_connect.class);
		register(GooglePlayServices_disconnect.class);
		register(GooglePlayServices_incrementAchievement.class);
		register(GooglePlayServices_isConnected.class);
		register(GooglePlayServices_isConnecting.class);
		register(GooglePlayServices_openAchievementUI.class);
		register(GooglePlayServices_openAllLeaderboardsUI.class);
		register(GooglePlayServices_openLeaderboardUI.class);
		register(GooglePlayServices_submitScore.class);
		register(GooglePlayServices_unlockAchievement.class);
		register(AlertDialog_show.class);
	}

	@Override
	public void dispose() {
		Log.i(DenaFREExtension.TAG, "DenaFREContext#dispose()");
	}

	@Override
	public Map<String, FREFunction> getFunctions() {
		// Returns the live map held in the field, not a copy.
		return map;
	}

	/**
	 * Each class needs a public no-argument constructor. If newInstance fails, the error goes to
	 * Dispatcher.exception and no entry is stored, but the name is still logged as registered.
	 */
	private void register(Class<? extends FREFunction> klass) {
		String name = DenaFREExtension.name(klass.getName());
		try {
			map.put(name, klass.newInstance());
		} catch (Exception e) {
			Dispatcher.exception(this, e);
		}
		Log.i(DenaFREExtension.TAG, "register: " + name);
	}

}

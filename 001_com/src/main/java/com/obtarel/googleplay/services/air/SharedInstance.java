/*
 * Lazily created, process-wide holder for the GHelper flags and the current GamesClientHelper.
 * Callers read and write the public fields directly, with no locking.
 */
package com.obtarel.googleplay.services.air;

import com.obtarel.googleplay.services.game.helper.GamesClientHelper;

/**
 * State shared by the functions and GameHelperActivity. Created once; getInstance creates it when
 * needed.
 */
public class SharedInstance {
	private static SharedInstance instance;

	public boolean isGHelperActive;
	public boolean isGooglePlayServicesConnected;
	public GamesClientHelper helper;

	public static void initInstance() {
		if (instance == null) {
			instance = new SharedInstance();
		}
	}

	public static SharedInstance getInstance() {
		initInstance();
		return instance;
	}

}

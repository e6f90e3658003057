/*
 * Lazily created, process-wide holder whose public fields the functions read and write directly:
 * the dashboard observer kept in mObserver, and the pause flag written by the listener in
 * RalnevanFREContext.
 */
package com.ralnevan.air.extension;

import com.ralnevan.android.notification.RalnevanDashboardObserver;

/**
 * State shared by the functions. Created once; getInstance creates it when needed. isPaused
 * follows the host activity (see RalnevanFREContext).
 */
public class SharedInstance {
	private static SharedInstance instance;

	public RalnevanDashboardObserver mObserver;
	public boolean isPaused;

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

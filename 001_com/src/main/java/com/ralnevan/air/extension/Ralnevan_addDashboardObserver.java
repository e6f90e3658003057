/*
 * Sets up one dashboard observer and reports each dashboard open or dismiss to the AIR side by
 * dispatching a fixed id string. The observer is kept in the shared instance and registered with
 * NotificationCenter once, so its dispatches always use the context from the first call.
 */
package com.ralnevan.air.extension;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.ralnevan.android.notification.RalnevanDashboardObserver;
import com.ralnevan.android.notification.NotificationCenter;

public class Ralnevan_addDashboardObserver implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		SharedInstance.initInstance();
		try {
			// A later call finds the stored observer and skips creating and registering another
			// one.
			if (SharedInstance.getInstance().mObserver == null) {
				SharedInstance.getInstance().mObserver = new RalnevanDashboardObserver() {
					@Override
					public void onDashboardDismiss() {
						Dispatcher.dispatch(context, "PlatformListener.DashboardDismiss");
					}

					@Override
					public void onDashboardOpen() {
						Dispatcher.dispatch(context, "PlatformListener.DashboardLanched");
					}
				};
				NotificationCenter.addObserver(SharedInstance.getInstance().mObserver);
			}
		} catch (Exception e) {
			// Failures in setup are reported through Dispatcher.exception, and the function still
			// returns null.
			Dispatcher.exception(context, e);
		}
		return null;
	}
}

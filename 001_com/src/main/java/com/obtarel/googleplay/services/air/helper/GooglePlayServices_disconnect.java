/*
 * Disconnects the shared helper right away and clears the connected flag, but only when that flag
 * is set; otherwise it does nothing. Returns null and starts no activity.
 */
package com.obtarel.googleplay.services.air.helper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.obtarel.googleplay.services.air.SharedInstance;

public class GooglePlayServices_disconnect implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		SharedInstance.initInstance();

		if (SharedInstance.getInstance().isGooglePlayServicesConnected) {
			SharedInstance.getInstance().helper.disconnect();
			SharedInstance.getInstance().isGooglePlayServicesConnected = false;
		}
		return null;
	}

}

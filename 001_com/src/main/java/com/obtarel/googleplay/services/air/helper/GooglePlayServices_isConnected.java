/*
 * Returns the shared connected flag to AIR as a Boolean FREObject; any error goes to
 * Dispatcher.exception.
 */
package com.obtarel.googleplay.services.air.helper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.obtarel.googleplay.services.air.Dispatcher;
import com.obtarel.googleplay.services.air.SharedInstance;

public class GooglePlayServices_isConnected implements FREFunction {

	/**
	 * Kept across calls, so after a failed newObject the previous call's result is returned, or
	 * null on the first call.
	 */
	private FREObject result;

	@Override
	public FREObject call(FREContext context, FREObject[] args) {

		SharedInstance.initInstance();

		try {
			result = FREObject.newObject(SharedInstance.getInstance().isGooglePlayServicesConnected);
		} catch (FREWrongThreadException e) {
			Dispatcher.exception(context, e);
		} catch (Exception e) {
			Dispatcher.exception(context, e);
		}
		return result;
	}
}

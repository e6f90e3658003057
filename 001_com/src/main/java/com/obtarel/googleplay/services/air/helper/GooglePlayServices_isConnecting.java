/*
 * Returns to AIR, as a Boolean FREObject, whether the shared helper is still trying to connect;
 * any error goes to Dispatcher.exception.
 */
package com.obtarel.googleplay.services.air.helper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.obtarel.googleplay.services.air.Dispatcher;
import com.obtarel.googleplay.services.air.SharedInstance;

public class GooglePlayServices_isConnecting implements FREFunction {

	/**
	 * Kept across calls, so after a failed newObject the call returns the previous result, or null
	 * if no earlier call succeeded.
	 */
	private FREObject result;

	@Override
	public FREObject call(FREContext context, FREObject[] args) {

		SharedInstance.initInstance();

		try {
			// Reports false while no helper exists. Otherwise the helper is asked.
			if(SharedInstance.getInstance().helper != null) {
				result = FREObject.newObject(SharedInstance.getInstance().helper.isConnecting());
			} else {
				result = FREObject.newObject(false);
			}
		} catch (FREWrongThreadException e) {
			Dispatcher.exception(context, e);
		} catch (Exception e) {
			Dispatcher.exception(context, e);
		}
		return result;
	}

}

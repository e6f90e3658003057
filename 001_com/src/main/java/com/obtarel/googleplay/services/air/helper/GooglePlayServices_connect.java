/*
 * Starts GameHelperActivity with run code EXECUTE_CONNECT; that activity connects and reports
 * GHelper.onConnected or GHelper.onError to AIR. If the activity is already active, the call does
 * nothing. Returns null.
 */
package com.obtarel.googleplay.services.air.helper;

import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.obtarel.googleplay.services.air.SharedInstance;

public class GooglePlayServices_connect implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {

		SharedInstance.initInstance();

		if (!SharedInstance.getInstance().isGHelperActive) {
			Intent gameHelperIntent = new Intent(context.getActivity(),
					GameHelperActivity.class);
			gameHelperIntent.putExtra("run", GameHelperActivity.EXECUTE_CONNECT);
			context.getActivity().startActivity(gameHelperIntent);
		}
		return null;
	}
}

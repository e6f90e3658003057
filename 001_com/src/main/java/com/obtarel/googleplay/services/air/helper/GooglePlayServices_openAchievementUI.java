/*
 * Opens the achievements screen by starting GameHelperActivity with run code OPEN_ACHIEVEMENT;
 * that activity connects and then shows the screen. Returns null.
 */
package com.obtarel.googleplay.services.air.helper;

import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.obtarel.googleplay.services.air.DenaFREExtension;
import com.obtarel.googleplay.services.air.Dispatcher;
import com.obtarel.googleplay.services.air.SharedInstance;

public class GooglePlayServices_openAchievementUI implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {

		// Needs both that no helper activity is active and that the connected flag is set. If
		// either check fails, including when the activity is merely busy, AIR gets
		// GHelper.reconnectRequired instead.
		if (!SharedInstance.getInstance().isGHelperActive && SharedInstance.getInstance().isGooglePlayServicesConnected) {
			Intent uiIntent = new Intent(context.getActivity(),
					GameHelperActivity.class);
			uiIntent.putExtra("run", GameHelperActivity.OPEN_ACHIEVEMENT);
			context.getActivity().startActivity(uiIntent);
		} else {
			Dispatcher.dispatch(DenaFREExtension.context, "GHelper.reconnectRequired");
		}

		return null;
	}

}

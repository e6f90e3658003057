/*
 * Opens the all-leaderboards screen by starting GameHelperActivity with run code
 * OPEN_ALLLEADERBOARDS. Returns null.
 */
package com.obtarel.googleplay.services.air.helper;

import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.obtarel.googleplay.services.air.DenaFREExtension;
import com.obtarel.googleplay.services.air.Dispatcher;
import com.obtarel.googleplay.services.air.SharedInstance;

public class GooglePlayServices_openAllLeaderboardsUI implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {

		// Unlike the achievements call, this does not check the connected flag; the activity
		// connects before it opens the screen. Only an already active activity leads to
		// GHelper.reconnectRequired.
		if (!SharedInstance.getInstance().isGHelperActive) {
			Intent uiIntent = new Intent(context.getActivity(),
					GameHelperActivity.class);
			uiIntent.putExtra("run", GameHelperActivity.OPEN_ALLLEADERBOARDS);
			context.getActivity().startActivity(uiIntent);
		} else {
			Dispatcher.dispatch(DenaFREExtension.context,
					"GHelper.reconnectRequired");
		}
		
		return null;
	}

}

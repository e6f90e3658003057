/*
 * Opens one leaderboard's screen. The single string argument is passed as the "leaderboardId"
 * extra to GameHelperActivity under run code OPEN_LEADERBOARD, which connects and then opens that
 * leaderboard. Parsing errors go to Dispatcher.exception, and the function returns null.
 */
package com.obtarel.googleplay.services.air.helper;

import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.obtarel.googleplay.services.air.ArgsParser;
import com.obtarel.googleplay.services.air.DenaFREExtension;
import com.obtarel.googleplay.services.air.Dispatcher;
import com.obtarel.googleplay.services.air.SharedInstance;

public class GooglePlayServices_openLeaderboardUI implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {

		SharedInstance.initInstance();

		try {
			ArgsParser parser = new ArgsParser(args);
			String leaderboardID = parser.nextString();
			parser.finish();

			// Only the active-activity flag is checked, not the connected flag; a busy activity
			// yields GHelper.reconnectRequired.
			if (!SharedInstance.getInstance().isGHelperActive) {
				Intent gameHelperIntent = new Intent(context.getActivity(),
						GameHelperActivity.class);
				gameHelperIntent.putExtra("run",
						GameHelperActivity.OPEN_LEADERBOARD);
				// This key must match the one that GameHelperActivity.openLeaderboard reads from
				// the extras.
				gameHelperIntent.putExtra("leaderboardId", leaderboardID);
				context.getActivity().startActivity(gameHelperIntent);
			} else {
				Dispatcher.dispatch(DenaFREExtension.context,
						"GHelper.reconnectRequired");
			}
		} catch (Exception e) {
			Dispatcher.exception(context, e);
		}
		return null;
	}

}

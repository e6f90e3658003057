/*
 * Reads a leaderboard ID and an integer score from the AIR arguments. When the connected flag is
 * set, it submits the score through the shared helper; otherwise it sends
 * GHelper.reconnectRequired. Errors go to Dispatcher.exception, and the function returns null.
 */
package com.obtarel.googleplay.services.air.helper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.obtarel.googleplay.services.air.ArgsParser;
import com.obtarel.googleplay.services.air.DenaFREExtension;
import com.obtarel.googleplay.services.air.Dispatcher;
import com.obtarel.googleplay.services.air.SharedInstance;

public class GooglePlayServices_submitScore implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			ArgsParser parser = new ArgsParser(args);
			String leaderboardID = parser.nextString();
			int score = parser.nextInt();
			parser.finish();

			// Runs directly on the caller's thread; no helper activity is started.
			if (SharedInstance.getInstance().isGooglePlayServicesConnected) {
				SharedInstance.getInstance().helper.submitScore(leaderboardID,
						score);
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

/*
 * Reads an achievement ID and a step count from the AIR arguments. When the connected flag is set,
 * it increments that achievement through the shared helper; otherwise it sends
 * GHelper.reconnectRequired. Argument and call errors go to Dispatcher.exception, and the function
 * returns null.
 */
package com.obtarel.googleplay.services.air.helper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.obtarel.googleplay.services.air.ArgsParser;
import com.obtarel.googleplay.services.air.DenaFREExtension;
import com.obtarel.googleplay.services.air.Dispatcher;
import com.obtarel.googleplay.services.air.SharedInstance;

public class GooglePlayServices_incrementAchievement implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			ArgsParser parser = new ArgsParser(args);
			String achievementID = parser.nextString();
			int steps = parser.nextInt();
			parser.finish();

			if (SharedInstance.getInstance().isGooglePlayServicesConnected) {
				SharedInstance.getInstance().helper.incrementAchievement(
						achievementID, steps);
			} else {
				// Nothing reconnects here; the event is the only response, and no activity is
				// started.
				Dispatcher.dispatch(DenaFREExtension.context,
						"GHelper.reconnectRequired");
			}
		} catch (Exception e) {
			Dispatcher.exception(context, e);
		}
		return null;
	}

}

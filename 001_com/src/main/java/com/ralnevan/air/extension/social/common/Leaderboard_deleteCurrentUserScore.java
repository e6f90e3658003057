/*
 * Deletes the current user's score on a leaderboard chosen by an id from the AIR arguments.
 * Success dispatches a bare id with no payload; failure dispatches the error id with the Error
 * object. Parsing failures go to Dispatcher.exception.
 */
package com.ralnevan.air.extension.social.common;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.ralnevan.air.extension.ArgsParser;
import com.ralnevan.air.extension.Dispatcher;
import com.ralnevan.android.social.common.Leaderboard;

public class Leaderboard_deleteCurrentUserScore implements FREFunction {
	@Override
	public FREObject call(final FREContext context, FREObject[] args) {
		try {
			// Reads the leaderboard id first, then the success id and the error id.
			final ArgsParser parser = new ArgsParser(args);
			String leaderboardId = parser.nextString();
			final String onDeleteCurrentUserSuccessId = parser.nextString();
			final String onErrorId = parser.nextString();
			parser.finish();
			Leaderboard.OnDeleteCurrentUserScoreComplete callback = new Leaderboard.OnDeleteCurrentUserScoreComplete() {
				@Override
				public void onError(com.ralnevan.android.Error e) {
					Dispatcher.dispatch(context, onErrorId, e);
				}

				@Override
				public void onSuccess() {
					Dispatcher.dispatch(context, onDeleteCurrentUserSuccessId);
					
				}
			};
			Leaderboard.deleteCurrentUserScore(leaderboardId, callback);
		} catch (Exception e) {
            Dispatcher.exception(context, e);
        }
		return null;
	}
}

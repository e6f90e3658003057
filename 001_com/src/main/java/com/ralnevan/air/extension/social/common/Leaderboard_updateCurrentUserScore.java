/*
 * Exposes a leaderboard score update to the AIR runtime as a native function. call reads the
 * leaderboard id, the score and two callback ids from the arguments in that order, then passes a
 * completion callback to Leaderboard.updateCurrentUserScore. On success the returned top score is
 * converted to JSON and dispatched under the success id. On failure the error is dispatched under
 * the error id. call returns null, so the caller learns the outcome only from those dispatches.
 */
package com.ralnevan.air.extension.social.common;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.ralnevan.air.extension.ArgsParser;
import com.ralnevan.air.extension.Convert;
import com.ralnevan.air.extension.Dispatcher;
import com.ralnevan.android.social.common.Leaderboard;
import com.ralnevan.android.social.common.LeaderboardTopScore;

import org.json.JSONArray;

public class Leaderboard_updateCurrentUserScore implements FREFunction {

    @Override
    public FREObject call(final FREContext context, FREObject[] args) {
        try {
            ArgsParser parser = new ArgsParser(args);
            String leaderboadId = parser.nextString();
            double score = parser.nextDouble();
            final String onUpdateUserScoreSuccessId = parser.nextString();
            final String onErrorId = parser.nextString();
            // finish comes after the last read, so the order of the reads above must match the
            // order in which the caller passes the arguments.
            parser.finish();

            Leaderboard.OnUpdateCurrentUserScoreComplete cb = new Leaderboard.OnUpdateCurrentUserScoreComplete() {
                @Override
                public void onSuccess(LeaderboardTopScore leaderTopScore) {
                    try {
                        JSONArray args = new JSONArray();
                        args.put(Convert.leaderTopToJSON(leaderTopScore));
                        Dispatcher.dispatch(context, onUpdateUserScoreSuccessId, args);
                    } catch (Exception e) {
                        Dispatcher.exception(context, e);
                    }
                }

                @Override
                public void onError(com.ralnevan.android.Error error) {
                    Dispatcher.dispatch(context, onErrorId, error);
                }
            };

            Leaderboard.updateCurrentUserScore(leaderboadId, score, cb);
        } catch (Exception e) {
            Dispatcher.exception(context, e);
        }

        return null;
    }

}

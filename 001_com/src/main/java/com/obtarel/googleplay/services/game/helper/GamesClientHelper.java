/*
 * Contract between the extension's functions and a games-service connection. Callers connect, then
 * learn the outcome through GamesClientHelperListener: onConnected with the service's hint bundle,
 * or onError with the failing ConnectionResult. After that they issue achievement, score and UI
 * calls.
 */
package com.obtarel.googleplay.services.game.helper;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

/**
 * Connects to the games service for an activity and runs the achievement and leaderboard calls.
 */
public interface GamesClientHelper {

	interface GamesClientHelperListener {
		void onConnected(Bundle connectionHint);

		void onError(ConnectionResult result);
	}

	void connect();

	void disconnect();

	boolean isConnecting();

	boolean isConnected();

	void incrementAchievement(String achievementId, int steps);

	void submitScore(String leaderboardId, long score);

	void unlockAchievement(String achievementId);

	void openAchievementUI();

	void openAllLeaderboardsUI();

	void openLeaderboardUI(String leaderboardId);

}

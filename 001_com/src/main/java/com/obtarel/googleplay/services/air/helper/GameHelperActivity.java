/*
 * Runs one Google Play games request inside a short-lived activity. The AIR functions start it
 * with a "run" code and arguments as intent extras. onCreate swaps a fresh helper into
 * SharedInstance, onStart connects it, and onConnected performs the requested action and then
 * finishes. The shared flags isGHelperActive and isGooglePlayServicesConnected are kept here and
 * read by those functions. Actions that open a Play Games screen keep the activity open until
 * onActivityResult reports back to AIR through Dispatcher.
 */
package com.obtarel.googleplay.services.air.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obtarel.googleplay.services.air.DenaFREExtension;
import com.obtarel.googleplay.services.air.Dispatcher;
import com.obtarel.googleplay.services.air.SharedInstance;
import com.obtarel.googleplay.services.game.helper.GamesClientHelper;
import com.obtarel.googleplay.services.game.helper.impl.GamesClientHelperImpl;
import com.google.android.gms.common.ConnectionResult;

public class GameHelperActivity extends Activity implements
		GamesClientHelper.GamesClientHelperListener {

	// Execution types
	public static final int EXECUTE_CONNECT = 0;
	/**
	 * Codes for the "run" extra. onConnected switches on them and simply finishes for any other
	 * value.
	 */
	public static final int EXECUTE_DISCONNECT = 1;
	public static final int INCREMENT = 2;
	public static final int SUBMITSCORE = 3;
	public static final int UNLOCKACHIEVEMENT = 4;
	public static final int OPEN_ACHIEVEMENT = 5;
	public static final int OPEN_ALLLEADERBOARDS = 6;
	public static final int OPEN_LEADERBOARD = 7;

	// Extras
	private static Bundle extras;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedInstance.initInstance();
		// Stays true until onDestroy or a back press. While it is set, the AIR connect and UI
		// functions do not start a second copy of this activity.
		SharedInstance.getInstance().isGHelperActive = true;

		// Kept in a static field so that onConnected and the action methods read the extras of the
		// latest start.
		extras = getIntent().getExtras();

		// A new helper replaces the shared one on every create; the one it replaces is disconnected
		// first.
		if (SharedInstance.getInstance().helper != null) {
			SharedInstance.getInstance().helper.disconnect();
			SharedInstance.getInstance().isGooglePlayServicesConnected = false;
		}
		SharedInstance.getInstance().helper = new GamesClientHelperImpl(this,
				this);

	}

	private void executeConnect() {
		SharedInstance.getInstance().helper.connect();
	}

	private void executeDisconnect() {
		SharedInstance.getInstance().helper.disconnect();
		SharedInstance.getInstance().isGooglePlayServicesConnected = false;
		removeActivity();
	}

	private void increment() {
		// Reads the "achievementID" and "steps" extras and finishes right after sending the
		// request.
		SharedInstance.getInstance().helper.incrementAchievement(
				extras.getString("achievementID"), extras.getInt("steps"));
		removeActivity();
	}

	private void submitScore() {
		SharedInstance.getInstance().helper.submitScore(
				extras.getString("leaderboardId"), extras.getInt("score"));
		removeActivity();
	}

	private void unlockAchievement() {
		SharedInstance.getInstance().helper.unlockAchievement(
				extras.getString("achievementID"));
		removeActivity();
	}

	private void openAchievement() {
		// UI actions do not finish here; the activity stays open until onActivityResult receives
		// the screen's request code.
		SharedInstance.getInstance().helper.openAchievementUI();
	}

	private void openAllLeaderboards() {
		SharedInstance.getInstance().helper.openAllLeaderboardsUI();
	}

	private void openLeaderboard() {
		SharedInstance.getInstance().helper.openLeaderboardUI(
				extras.getString("leaderboardId"));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Connects on every start; the requested action runs later, in onConnected.
		SharedInstance.getInstance().helper.connect();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Only an attempt that is still in progress is stopped; an established connection survives
		// the activity stopping.
		if (SharedInstance.getInstance().helper.isConnecting()) {
			SharedInstance.getInstance().helper.disconnect();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the flag lets the next AIR call start this activity again.
		SharedInstance.getInstance().isGHelperActive = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(getClass().getSimpleName(), "onActivityResult: requestCode="
				+ requestCode + ",resultCode=" + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// Result of a resolution screen: success retries the connection. Any other code is sent to
		// AIR as GHelper.onError, and the activity finishes.
		if (requestCode == GamesClientHelperImpl.REQUEST_RESOLVE) {
			if (resultCode == RESULT_OK) {
				SharedInstance.getInstance().helper.connect();
			} else {
				Dispatcher.dispatch(DenaFREExtension.context,
						"GHelper.onError", Integer.toString(resultCode));
				removeActivity();
			}
		}
		if (requestCode == GamesClientHelperImpl.REQUEST_ACHIEVEMENTS) {
			Dispatcher.dispatch(DenaFREExtension.context,
					"GHelper.requestAchievements");
			removeActivity();
		}
		if (requestCode == GamesClientHelperImpl.REQUEST_LEADERBOARDS) {
			Dispatcher.dispatch(DenaFREExtension.context,
					"GHelper.requestLeaderBoards");
			removeActivity();
		}
		// Checked after the blocks above, so for result code 10001 AIR first gets the request
		// event and then GHelper.reconnectRequired. By then the helper is disconnected and the
		// flag is cleared.
		if ((requestCode == GamesClientHelperImpl.REQUEST_ACHIEVEMENTS || requestCode == GamesClientHelperImpl.REQUEST_LEADERBOARDS)
				&& resultCode == 10001) {
			if (SharedInstance.getInstance().helper.isConnected()) {
				SharedInstance.getInstance().helper.disconnect();
			}
			SharedInstance.getInstance().isGooglePlayServicesConnected = false;
			Dispatcher.dispatch(DenaFREExtension.context,
					"GHelper.reconnectRequired");
			removeActivity();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Set before the switch so that the action methods and the AIR functions already see a
		// connection.
		SharedInstance.getInstance().isGooglePlayServicesConnected = true;
		// Bundle.getInt returns 0 for a missing "run" key, so a start without a run code behaves
		// as EXECUTE_CONNECT.
		switch (extras.getInt("run")) {

		case EXECUTE_CONNECT:
			Dispatcher.dispatch(DenaFREExtension.context,
					"GHelper.onConnected");
			removeActivity();
			break;

		// A disconnect request still connects first, then disconnects at once and finishes.
		case EXECUTE_DISCONNECT:
			executeDisconnect();
			break;

		case INCREMENT:
			increment();
			break;

		case SUBMITSCORE:
			submitScore();
			break;

		case UNLOCKACHIEVEMENT:
			unlockAchievement();
			break;

		case OPEN_ACHIEVEMENT:
			openAchievement();
			break;

		case OPEN_ALLLEADERBOARDS:
			openAllLeaderboards();
			break;

		case OPEN_LEADERBOARD:
			openLeaderboard();
			break;
		default:
			removeActivity();
			break;
		}
	}

	@Override
	public void onError(ConnectionResult result) {
		// The connection error code is sent to AIR as a decimal string.
		Dispatcher.dispatch(DenaFREExtension.context, "GHelper.onError",
				Integer.toString(result.getErrorCode()));
		removeActivity();
	}

	@Override
	public void onBackPressed() {
		// Cleared here as well as in onDestroy, so AIR calls work again before destruction
		// completes.
		SharedInstance.getInstance().isGHelperActive = false;
		removeActivity();
	}

	public void removeActivity() {
		finish();
	}
}

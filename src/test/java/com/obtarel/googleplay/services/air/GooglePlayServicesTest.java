/*
 * Acts as the AIR runtime for the Google Play services extension, and plays Android's part around
 * it. Each test calls the context's registered functions, then launches the GameHelperActivity the
 * call started. It idles the main looper so the games client answers, and feeds back results of
 * any UI the helper opens. Status events are recorded into events. SharedInstance and GamesClient
 * hold static state that outlives a test, so setUp resets it. GamesClient.status decides how a
 * connect attempt ends.
 */
package com.obtarel.googleplay.services.air;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.GamesClient;
import com.obtarel.googleplay.services.air.helper.GameHelperActivity;
import com.ralnevan.air.extension.RalnevanExtensionTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Acts as the AIR runtime: creates the extension's context on a host activity and calls its functions. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayServicesTest {
	/**
	 * Each status event as code and level separated by a space, or the code alone when the level
	 * is empty.
	 */
	private final List<String> events = new ArrayList<String>();
	private Activity host;
	private FREContext context;

	@Before
	public void setUp() {
		// The singleton's helper and flags are reset so a connection made in an earlier test does
		// not carry over into this one.
		SharedInstance.getInstance().isGHelperActive = false;
		SharedInstance.getInstance().isGooglePlayServicesConnected = false;
		SharedInstance.getInstance().helper = null;
		// SUCCESS lets connect attempts succeed unless a test sets another status. The cleared
		// maps and set are where game calls leave their records.
		GamesClient.status = ConnectionResult.SUCCESS;
		GamesClient.achievementSteps.clear();
		GamesClient.unlockedAchievements.clear();
		GamesClient.bestScores.clear();
		host = Robolectric.buildActivity(Activity.class).setup().get();
		// createContext gets null as its type argument; attach ties the context to the host
		// activity and to the recording listener.
		context = new DenaFREExtension().createContext(null);
		context.attach(host, new FREContext.StatusEventListener() {
			@Override
			public void onStatusEvent(FREContext ctx, String code, String level) {
				events.add(level.isEmpty() ? code : code + " " + level);
			}
		});
	}

	/**
	 * Looks the function up by its registered name and converts the Java arguments with the shared
	 * objects helper.
	 */
	private FREObject call(String name, Object... args) throws Exception {
		return context.getFunctions().get(name).call(context, RalnevanExtensionTest.objects(args));
	}

	/** Launches the helper activity the last call started, as Android would; it begins to connect. */
	private ActivityController<GameHelperActivity> launchHelper() {
		// Takes the intent of the last startActivityForResult on the host and builds a real helper
		// from it. Create, start and resume begin its connect attempt.
		Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(GameHelperActivity.class, intent).create().start().resume();
	}

	/** Lets the games service answer, then ends the helper activity as Android does once it finishes. */
	private ShadowActivity.IntentForResult runHelper(ActivityController<GameHelperActivity> helper) {
		// Idling runs the queued games-service callbacks. The UI the helper then started is
		// returned, or null when it started none.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult started = shadowOf(helper.get()).getNextStartedActivityForResult();
		// Only a finishing helper is torn down; one that launched a UI stays alive to receive its
		// result.
		if (helper.get().isFinishing()) {
			helper.pause().stop().destroy();
		}
		return started;
	}

	private void returnFromUi(ActivityController<GameHelperActivity> helper, ShadowActivity.IntentForResult ui, int resultCode) {
		// Delivers the UI's result to the helper as Android would, then runs the helper again so
		// the outcome is dispatched.
		shadowOf(helper.get()).receiveResult(ui.intent, resultCode, null);
		runHelper(helper);
	}

	private boolean isConnected() throws Exception {
		return call("GooglePlayServices_isConnected").getAsBool();
	}

	/**
	 * Brings the extension to the connected state and clears events, so later assertions see only
	 * what follows.
	 */
	private void connect() throws Exception {
		call("GooglePlayServices_connect");
		runHelper(launchHelper());
		events.clear();
	}

	@Test
	public void connectEndsInOnConnected() throws Exception {
		call("GooglePlayServices_connect");
		ActivityController<GameHelperActivity> helper = launchHelper();
		assertTrue(call("GooglePlayServices_isConnecting").getAsBool());
		runHelper(helper);
		assertEquals(Arrays.asList("GHelper.onConnected"), events);
		assertTrue(isConnected());
		assertFalse(call("GooglePlayServices_isConnecting").getAsBool());
	}

	@Test
	public void connectionErrorEndsInOnError() throws Exception {
		GamesClient.status = 1;
		call("GooglePlayServices_connect");
		assertEquals(null, runHelper(launchHelper()));
		// SIGN_IN_REQUIRED makes the helper start a sign-in UI with request 10001. Cancelling it
		// gives onError 0, after the first attempt's onError 1.
		GamesClient.status = ConnectionResult.SIGN_IN_REQUIRED;
		call("GooglePlayServices_connect");
		ActivityController<GameHelperActivity> helper = launchHelper();
		ShadowActivity.IntentForResult signIn = runHelper(helper);
		assertEquals(10001, signIn.requestCode);
		returnFromUi(helper, signIn, Activity.RESULT_CANCELED);
		assertEquals(Arrays.asList("GHelper.onError 1", "GHelper.onError 0"), events);
		assertFalse(isConnected());
	}

	@Test
	public void disconnectEndsTheConnection() throws Exception {
		connect();
		call("GooglePlayServices_disconnect");
		assertFalse(isConnected());
		assertFalse(SharedInstance.getInstance().helper.isConnected());
	}

	@Test
	public void gamesCallsReachTheServiceOnlyWhileConnected() throws Exception {
		call("GooglePlayServices_submitScore", "board", 120);
		call("GooglePlayServices_unlockAchievement", "first");
		call("GooglePlayServices_incrementAchievement", "steps", 2);
		// Before connect, each games call only emits reconnectRequired and leaves no record in
		// GamesClient.
		assertEquals(Arrays.asList("GHelper.reconnectRequired", "GHelper.reconnectRequired", "GHelper.reconnectRequired"), events);
		assertTrue(GamesClient.bestScores.isEmpty() && GamesClient.unlockedAchievements.isEmpty() && GamesClient.achievementSteps.isEmpty());
		connect();
		call("GooglePlayServices_submitScore", "board", 120);
		call("GooglePlayServices_unlockAchievement", "first");
		call("GooglePlayServices_incrementAchievement", "steps", 2);
		assertEquals(Long.valueOf(120), GamesClient.bestScores.get("board"));
		assertTrue(GamesClient.unlockedAchievements.contains("first"));
		assertEquals(Integer.valueOf(2), GamesClient.achievementSteps.get("steps"));
		assertTrue(events.isEmpty());
	}

	@Test
	public void gamesUiReturnDispatchesItsRequest() throws Exception {
		call("GooglePlayServices_openAchievementUI");
		assertEquals(Arrays.asList("GHelper.reconnectRequired"), events);
		// RESULT_OK from the achievements UI (request 10004) emits requestAchievements; either
		// leaderboard UI (10003) emits requestLeaderBoards.
		connect();
		call("GooglePlayServices_openAchievementUI");
		ActivityController<GameHelperActivity> helper = launchHelper();
		ShadowActivity.IntentForResult ui = runHelper(helper);
		assertEquals(10004, ui.requestCode);
		returnFromUi(helper, ui, Activity.RESULT_OK);
		call("GooglePlayServices_openAllLeaderboardsUI");
		helper = launchHelper();
		ui = runHelper(helper);
		assertEquals(10003, ui.requestCode);
		returnFromUi(helper, ui, Activity.RESULT_OK);
		call("GooglePlayServices_openLeaderboardUI", "board");
		helper = launchHelper();
		ui = runHelper(helper);
		assertEquals("board", ui.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
		// Returning 10001 instead of RESULT_OK makes the helper emit reconnectRequired and drop
		// the connection, as the last assertion shows.
		returnFromUi(helper, ui, 10001);
		assertEquals(Arrays.asList("GHelper.requestAchievements", "GHelper.requestLeaderBoards",
				"GHelper.requestLeaderBoards", "GHelper.reconnectRequired"), events);
		assertFalse(isConnected());
	}

	@Test
	public void alertDialogReportsItsClose() throws Exception {
		call("AlertDialog_show", "Title", "Message", "OK");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Message", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The close is reported only once the main looper runs the queued work after the click.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("AlertDialog.onClose"), events);
	}

	@Test
	public void wrongArgumentGoesToException() throws Exception {
		// A wrong type, an extra argument and a missing argument each give one exception event,
		// and no activity is started.
		call("GooglePlayServices_submitScore", "board", "many");
		call("GooglePlayServices_unlockAchievement", "first", "extra");
		call("GooglePlayServices_openLeaderboardUI");
		assertEquals(3, events.size());
		for (String event : events) {
			assertTrue(event, event.startsWith("exception "));
		}
		assertEquals(null, shadowOf(host).getNextStartedActivityForResult());
	}
}

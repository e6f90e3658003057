/*
 * Drives the extension's registered functions as the AIR runtime would, against a signed-in SDK
 * that SignIn starts before each test and stops after it. Most functions take a success id and an
 * error id among their arguments. Results come back as status events whose code is the id and
 * whose level is a JSON array of arguments. next and args take these off the events list in
 * dispatch order. Tests check both the dispatched JSON and the server's data, read through
 * sdk.social() and sdk.server.data. objects converts Java values into ActionScript ones and is
 * also used by GooglePlayServicesTest.
 */
package com.ralnevan.air.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.android.vending.billing.InAppBillingStore;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.jp.Browser;
import com.ralnevan.android.jp.SignIn;
import com.ralnevan.android.social.common.RemoteNotification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Acts as the AIR runtime: creates the extension's context on the host activity of a signed-in SDK
 * (alice, 1001, against the stand-in server) and calls its functions by their registered names.
 */
@RunWith(RobolectricTestRunner.class)
public class RalnevanExtensionTest {
	/**
	 * Events as code and level separated by a space, or the code alone when the level is empty, in
	 * the order they were dispatched.
	 */
	private final List<String> events = new ArrayList<String>();
	private SignIn sdk;
	private FREContext context;
	/**
	 * Kept in a field so a test can attach the context to another activity with the same recorder.
	 */
	private final FREContext.StatusEventListener listener = new FREContext.StatusEventListener() {
		@Override
		public void onStatusEvent(FREContext ctx, String code, String level) {
			events.add(level.isEmpty() ? code : code + " " + level);
		}
	};

	@Before
	public void setUp() throws Exception {
		// Each test gets a fresh server and a freshly signed-in SDK; the sign-in must give user id
		// 1001, which the later assertions rely on.
		sdk = SignIn.start();
		assertEquals("1001", sdk.signIn("alice", "alice-pass"));
		context = new RalnevanFREExtension().createContext(null);
		context.attach(sdk.activity, listener);
	}

	@After
	public void tearDown() throws Exception {
		// The notification listener is set through a static call, so it is cleared here or it
		// would survive into the next test.
		RemoteNotification.setListener(null);
		sdk.stop();
	}

	/** The ActionScript values of the arguments: String, Double (Number), Integer (int), String[] (Array). */
	public static FREObject[] objects(Object... args) throws Exception {
		FREObject[] objects = new FREObject[args.length];
		for (int i = 0; i < args.length; i++) {
			// A String array becomes an FREArray of string objects. Otherwise Double maps to
			// Number and Integer to int. Any other value is cast to String, so an unsupported type
			// throws ClassCastException.
			if (args[i] instanceof String[]) {
				String[] items = (String[]) args[i];
				FREArray array = FREArray.newArray(items.length);
				for (int j = 0; j < items.length; j++) {
					array.setObjectAt(j, FREObject.newObject(items[j]));
				}
				objects[i] = array;
			} else {
				objects[i] = args[i] instanceof Double ? FREObject.newObject((Double) args[i])
						: args[i] instanceof Integer ? FREObject.newObject((Integer) args[i]) : FREObject.newObject((String) args[i]);
			}
		}
		return objects;
	}

	/** Calls the function with ActionScript values. */
	private void call(String name, Object... args) throws Exception {
		context.getFunctions().get(name).call(context, objects(args));
		// Lets queued work run before returning, so synchronous replies are already in events.
		SignIn.idle();
	}

	/** Waits for the next event dispatched back and takes it. */
	private String next() throws InterruptedException {
		// Waits through SignIn.await until an event exists, then removes the oldest, so each event
		// is taken exactly once.
		SignIn.await(() -> !events.isEmpty());
		return events.remove(0);
	}

	/** Takes the next event, which must be the given id's, and gives its arguments. */
	private JSONArray args(String id) throws Exception {
		String event = next();
		// For an event reading ok [..] and the id ok, the prefix ok plus a space matches and the
		// remainder [..] is parsed. A bare id with no arguments fails this check.
		assertTrue(event, event.startsWith(id + " "));
		return new JSONArray(event.substring(id.length() + 1));
	}

	@Test
	public void peopleFunctionsGiveTheServersUsersTaggedForActionScript() throws Exception {
		// Field names go in as a string array; each user comes back with a .class entry naming the
		// ActionScript class.
		call("People_getCurrentUser", new String[] {"ID", "NICKNAME"}, "ok", "err");
		JSONObject alice = args("ok").getJSONObject(0);
		assertEquals("1001 Alice com.ralnevan.air.social.User", alice.getString("id") + " " + alice.getString("nickname") + " " + alice.getString(".class"));
		call("People_getUser", "1003", new String[] {"NICKNAME"}, "ok", "err");
		assertEquals("Carol", args("ok").getJSONObject(0).getString("nickname"));
		call("People_getUsers", new String[] {"1004", "1002"}, new String[] {"ID"}, "ok", "err");
		JSONArray users = args("ok");
		// A list result has two arguments: the items array, then a paging object carrying total.
		assertEquals("1004 1002 com.ralnevan.air.social.User 2", users.getJSONArray(0).getJSONObject(0).getString("id") + " "
				+ users.getJSONArray(0).getJSONObject(1).getString("id") + " " + users.getJSONArray(0).getJSONObject(1).getString(".class")
				+ " " + users.getJSONObject(1).getInt("total"));
	}

	@Test
	public void profanityBlacklistAndTokenAuthorization() throws Exception {
		call("Profanity_checkProfanity", "Oh DARN, lost again", "ok", "err");
		assertEquals("ok [true]", next());
		// The paging options pass through as a JSON string; the reply's paging reports count 1 and
		// total 1 for the single match.
		call("Blacklist_checkBlacklist", "1001", "1003", "{\"start\":1,\"count\":10}", "ok", "err");
		assertEquals("ok [[\"1003\"],{\"start\":1,\"count\":1,\"total\":1}]", next());
		call("Auth_authorizeToken", "rt-12000-castle", "ok", "err");
		String verifier = args("ok").getString(0);
		JSONObject token = sdk.social().getJSONObject("requestTokens").getJSONObject("rt-12000-castle");
		// The returned verifier must equal the one the server stored for that request token, and
		// the token must now carry user 1001.
		assertEquals(token.getString("verifier") + " 1001", verifier + " " + token.getString("userId"));
	}

	@Test
	public void leaderboardFunctionsPostRankAndDeleteAScore() throws Exception {
		call("Leaderboard_getAllLeaderboards", new String[] {"ID", "TITLE"}, "ok", "err");
		JSONArray boards = args("ok");
		assertEquals("100 101 2", boards.getJSONArray(0).getJSONObject(0).getString("id") + " "
				+ boards.getJSONArray(0).getJSONObject(1).getString("id") + " " + boards.getJSONObject(1).getInt("total"));
		call("Leaderboard_getLeaderboard", "101", new String[] {"ID", "TITLE"}, "ok", "err");
		assertEquals("Fastest clear", args("ok").getJSONObject(0).getString("title"));

		// The score 850 is passed as an int. It becomes rank 2 on board 100, and the server stores
		// it under user 1001.
		call("Leaderboard_updateCurrentUserScore", "100", 850, "ok", "err");
		assertEquals("ok [{\"userId\":\"1001\",\"value\":850,\"displayValue\":\"850\",\"rank\":2}]", next());
		assertEquals(850, sdk.social().getJSONObject("scores").getJSONObject("100").getDouble("1001"), 0);
		call("Leaderboard_getScore", "100", "1001", new String[] {}, "ok", "err");
		assertEquals(2, args("ok").getJSONObject(0).getInt("rank"));
		// Start 1 with count 2 gives the top two of the board's three scores, the new one second.
		call("Leaderboard_getTopScoresList", "100", new String[] {}, "{\"start\":1,\"count\":2}", "ok", "err");
		JSONArray top = args("ok");
		assertEquals("1004 1001 3", top.getJSONArray(0).getJSONObject(0).getString("userId") + " "
				+ top.getJSONArray(0).getJSONObject(1).getString("userId") + " " + top.getJSONObject(1).getInt("total"));

		call("Leaderboard_deleteCurrentUserScore", "100", "ok", "err");
		// A delete succeeds with the bare id and no argument array, and the user's entry is gone
		// from the board.
		assertEquals("ok", next());
		assertFalse(sdk.social().getJSONObject("scores").getJSONObject("100").has("1001"));
	}

	@Test
	public void textdataUpdateAndCustomEventSucceedWithoutPayload() throws Exception {
		// Adds an entry written by user 1001 to the app's board group so that entry 2 exists to
		// update. It sits at index 1, after the entry already there.
		sdk.social().getJSONObject("textdata").getJSONObject("12000").getJSONArray("board").put(new JSONObject()
				.put("id", "2").put("groupName", "board").put("writerId", "1001").put("ownerId", "1001").put("data", "Count me in").put("status", 1));
		call("Textdata_updateEntry", "board", "2", "{\"data\":\"Full already\",\"status\":1}", "ok", "err");
		assertEquals("ok", next());
		assertEquals("Full already", sdk.social().getJSONObject("textdata").getJSONObject("12000").getJSONArray("board").getJSONObject(1).getString("data"));

		call("RalnevanAdEventReporter_sendCustomEvent", "tutorial_complete", "ok", "err");
		assertEquals("ok", next());
		// The custom event succeeds with the bare id and is stored by the server under event_key.
		assertEquals("tutorial_complete", sdk.server.data.getJSONObject("ads").getJSONArray("events").getJSONObject(0).getString("event_key"));
	}

	@Test
	public void logoutDialogCancelThenOk() throws Exception {
		call("Ralnevan_showLogoutDialog", "out", "stay");
		// The negative button dispatches the second id and keeps the session.
		SignIn.press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("stay", next());
		call("Ralnevan_showLogoutDialog", "out", "stay");
		SignIn.press(DialogInterface.BUTTON_POSITIVE);
		// After the positive button the browser is settled on the login views. The first id then
		// follows and the server has no sessions left.
		sdk.browser.settle(Browser.loginViews());
		assertEquals("out", next());
		assertEquals(0, sdk.server.data.getJSONObject("login").getJSONObject("sessions").length());
		assertTrue(events.isEmpty());
	}

	/** A push from the platform's push service to the app's receiver. */
	private static void push(Activity activity, String message) {
		// The push service's receive action, scoped by the app's package as category, carrying the
		// message extra; idle lets the receiver run.
		activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(activity.getPackageName()).putExtra("message", message));
		SignIn.idle();
	}

	@Test
	public void remoteNotificationsLaunchActiveAndWhilePausedTheStatusBar() throws Exception {
		// the AIR runtime's activity, opened from a notification
		Activity host = Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_MAIN)
				.putExtra("message", "Your turn").putExtra("extras", "{\"stage\":\"3\"}")).setup().get();
		// The context is re-attached to this host so notifications reach it with the same
		// recorder.
		context.attach(host, listener);
		// the game's launcher activity, which a status bar notification opens
		SignIn.addLauncher(new ComponentName(host, Activity.class));
		SignIn.bindStore("InAppBillingService", new InAppBillingStore(host));
		Ralnevan.onCreate(host);
		Ralnevan.onStart(host);
		Ralnevan.onResume(host);
		// Setting the listener reports the launching intent's message and extras with state
		// Launch. The push that follows, while the host is resumed, is Active.
		call("RemoteNotification_setListener");
		assertEquals("PlatformListener.handleReceive [{\"message\":\"Your turn\",\"style\":\"normal\",\"extras\":{\"stage\":\"3\"},\"state\":\"Launch\"}]", next());
		push(host, "Gift");
		assertEquals("PlatformListener.handleReceive [{\"message\":\"Gift\",\"style\":\"normal\",\"state\":\"Active\"}]", next());

		// the host pauses while another activity of the app comes to the front
		Ralnevan.onPause(host);
		Activity other = Robolectric.buildActivity(Activity.class).setup().get();
		Ralnevan.onCreate(other);
		Ralnevan.onStart(other);
		Ralnevan.onResume(other);
		push(host, "Later");
		// While the host is paused and another activity is in front, a push dispatches nothing. A
		// status bar notification is posted instead and awaited.
		assertTrue(events.toString(), events.isEmpty());
		NotificationManager notifications = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
		SignIn.await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
		assertEquals("Later", shadowOf(notifications).getAllNotifications().get(0).tickerText);
	}

	/** Launches the dashboard the SDK started, as Android would, plays its browser and follows the page's close link. */
	private String showDashboard() throws Exception {
		// openDashboard gives the page the started dashboard shows. closeDashboard then follows
		// its close link, which leads to the dismiss events.
		String page = sdk.openDashboard();
		SignIn.idle();
		sdk.closeDashboard(page);
		return page;
	}

	@Test
	public void dashboardPagesReportOpeningAndClosingAndEndInTheDismissId() throws Exception {
		// With the observer added, each dashboard call dispatches a launch event, its own id, then
		// a dismiss event.
		call("Ralnevan_addDashboardObserver");
		call("Ralnevan_openUpgradeDialog", "GRADE2", "upgraded");
		assertTrue(showDashboard().contains("Upgrade to grade 2"));
		call("Service_launchPortalApp", "portal");
		assertTrue(showDashboard().contains("Bob sent you a gift."));
		call("Service_openUserProfile", "1002", "profile");
		assertTrue(showDashboard().contains("Bob Baba"));
		call("Service_openDocument", "LEGAL", "document");
		assertTrue(showDashboard().contains("<h1>"));
		String[] ids = {"upgraded", "portal", "profile", "document"};
		for (String id : ids) {
			// Each of the four calls leaves three events, consumed group by group in call order.
			assertEquals(Arrays.asList("PlatformListener.DashboardLanched", id, "PlatformListener.DashboardDismiss"), events.subList(0, 3));
			events.subList(0, 3).clear();
		}
		assertTrue(events.toString(), events.isEmpty());
	}

	@Test
	public void shareMessageEndsInTheDismissIdWhenItsViewCloses() throws Exception {
		call("Service_shareMessage", "Stage 3 cleared!", "Castle", "http://img.example/s3.png", "shared");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(sdk.browser.open(Browser.webView(dialog)).contains("Stage 3 cleared!"));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		SignIn.idle();
		// Closing the share view with the back key dispatches only the given id, and no launch or
		// dismiss event.
		assertEquals("[shared]", events.toString());
	}

	@Test
	public void sdkErrorGoesToTheErrorId() throws Exception {
		call("RalnevanAdEventReporter_sendCustomEvent", "", "ok", "err");
		// An empty event key is refused by the server with 400; the code and description go to the
		// error id alone.
		assertEquals(Arrays.asList("err [{\"code\":400,\"description\":\"Bad request\"}]"), events);
	}

	@Test
	public void argumentErrorGoesToExceptionOnly() throws Exception {
		assertEquals(23, context.getFunctions().size());
		// An extra argument, a missing error id, a non-number score, a single string for an array,
		// and a number for a string each give exactly one exception event.
		call("RalnevanAdEventReporter_sendCustomEvent", "", "ok", "err", "extra");
		call("Profanity_checkProfanity", "text", "ok");
		call("Leaderboard_updateCurrentUserScore", "board", "many", "ok", "err");
		call("People_getUsers", "u1", "ok", "err");
		call("Ralnevan_openUpgradeDialog", 2.0, "dismissed");
		assertEquals(5, events.size());
		for (String event : events) {
			assertTrue(event, event.startsWith("exception "));
		}
	}
}

/*
 * Gives tests an SDK that is initialized and signed in against the platform server, plus
 * device-side helpers that other tests share. start runs the server, writes its development config
 * to external storage, builds an activity and initializes the SDK for JP and SANDBOX. It then
 * drains the main looper and registers a listener that records every login callback in events.
 * signIn, openDashboard and closeDashboard act through the SDK's own dialogs and activities, with
 * the shared Browser fetching their pages. The static helpers drain or poll the main looper, press
 * alert buttons, register bound services and launcher activities with Robolectric, and clear the
 * Platform singleton; stop must follow every start.
 */
package com.ralnevan.android.jp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.WebView;

import com.ralnevan.android.Error;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Platform;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.standin.PlatformServer;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A signed-in SDK for tests: starts the stand-in platform server, points the SDK at it, initializes
 * it (JP, SANDBOX) on an activity and signs a user of the server's seed data ("login" in
 * platform-data.json, e.g. alice / alice-pass, user 1001) in through the SDK's own login dialog,
 * playing the browser. Use:
 *
 *     SignIn signIn = SignIn.start();
 *     String userId = signIn.signIn("alice", "alice-pass");   // "1001"
 *     ... signed calls now carry the user's OAuth token ...
 *     signIn.stop();   // in @After
 *
 * Its static members do the device's part for the other tests too (waiting, the store app, the
 * launcher activity).
 */
public final class SignIn {

    public static final String KEY = "example-consumer-key";
    public static final String SECRET = "example-consumer-secret";
    /**
     * The app id passed to initialize; it also appears in the proxy deep-link scheme and in the
     * app_id of the server's remember-me token records.
     */
    public static final String APP = "12000";

    public final PlatformServer server;
    public final Activity activity;
    /**
     * One Browser per SignIn, so its record of fetched URLs spans every sign-in and dashboard in a
     * test.
     */
    public final Browser browser = new Browser();
    /** The PlatformListener calls, in order: "complete:<user id>", "required", "cancel", "error:<code>". */
    public final List<String> events = new ArrayList<String>();
    /** The dashboard activity openDashboard launched last. */
    public ActivityController<RalnevanDashboardActivity> dashboard;

    /** Listens to the SDK, already initialized on the activity and pointed at the server. */
    public SignIn(PlatformServer server, Activity activity) {
        this.server = server;
        this.activity = activity;
        // The listener is added after the idle in start, so anything the initialization reported
        // before that point is not in events.
        Ralnevan.addPlatformListener(activity, new Ralnevan.PlatformListener() {
            // Splash completion is not recorded.
            public void onSplashComplete() {
            }

            public void onLoginComplete(String userId) {
                events.add("complete:" + userId);
            }

            public void onLoginError(Error error) {
                events.add("error:" + error.getCode());
            }

            public void onLoginCancel() {
                events.add("cancel");
            }

            public void onLoginRequired() {
                events.add("required");
            }
        });
    }

    /** Starts the server and points the SDK's development setting at it. */
    public static PlatformServer startServer() throws Exception {
        PlatformServer server = PlatformServer.start();
        // The config file is written before initialize is called, which is how the SDK's
        // development setting comes to name this server.
        server.writeDevelopmentConfig(Environment.getExternalStorageDirectory());
        return server;
    }

    /** Starts the server and initializes the SDK on a new activity. */
    public static SignIn start() throws Exception {
        PlatformServer server = startServer();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Ralnevan.initialize(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, KEY, SECRET, APP, activity);
        // Runs the work that initialize posted before the constructor adds the listener.
        idle();
        return new SignIn(server, activity);
    }

    /**
     * Signs the user in through the login dialog: the sign-in form, then the token fetch. Returns
     * the user id onLoginComplete gave, or null when the sign-in did not complete.
     */
    public String signIn(String loginId, String password) throws Exception {
        Ralnevan.showLoginDialog();
        idle();
        WebView[] views = Browser.loginViews();
        // A null first page means the fetch failed or the client took it, so the form is not
        // submitted and only settle runs.
        if (browser.open(views[0]) != null) {
            // The login id and password are URL-encoded, so characters such as & or a space stay
            // inside their own parameter.
            browser.load(views[0], server.getUrl() + "/_lg?login_id=" + URLEncoder.encode(loginId, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8"));
        }
        browser.settle(views);
        // Only the newest event decides: for example, events [complete:1001, required] give null,
        // even though a completion happened earlier.
        String last = events.isEmpty() ? "" : events.get(events.size() - 1);
        return last.startsWith("complete:") ? last.substring("complete:".length()) : null;
    }

    /** Launches the dashboard the SDK started, as Android would; returns the page it shows. */
    public String openDashboard() throws Exception {
        idle();
        // The SDK asked the activity to start the dashboard; Robolectric recorded that intent, and
        // the dashboard activity is built and set up from it.
        dashboard = Robolectric.buildActivity(RalnevanDashboardActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        return browser.open(Browser.webView(dashboard.get()));
    }

    /** Follows the page's close link; the finished dashboard goes away. */
    public void closeDashboard(String page) throws Exception {
        browser.follow(Browser.webView(dashboard.get()), Browser.command(page, "dismiss_window"));
        // Following dismiss_window must have finished the dashboard; its controller then goes
        // through pause, stop and destroy.
        assertTrue(dashboard.get().isFinishing());
        dashboard.pause().stop().destroy();
        idle();
    }

    /** Runs what the SDK posted to the main thread. */
    public static void idle() {
        // Runs the tasks already due on the main looper, including those posted by the tasks it
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what the SDK posts to the main thread until the condition holds; fails after some 8 seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 800 rounds with a 10 ms sleep make about 8 seconds; each round first drains the looper,
        // so work handed over from other threads gets run.
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        // The condition is tested once more after the loop, so a condition that turns true during
        // the last round still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The alert the SDK shows, once it shows. */
    public static AlertDialog awaitAlert() throws InterruptedException {
        // Waits until an alert exists and is showing; an older alert that was dismissed does not
        // satisfy the wait.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses the button (DialogInterface.BUTTON_POSITIVE, ...) of the alert the SDK shows. */
    public static void press(int button) throws InterruptedException {
        // Clicks the button view itself, then idles so the work its handler posted runs.
        awaitAlert().getButton(button).performClick();
        idle();
    }

    /** The user's coins at the server. */
    public int balance(String userId) throws Exception {
        synchronized (server.data) {
            // An unknown user id makes getJSONObject throw a JSONException instead of returning a
            // balance.
            return server.data.getJSONObject("balances").getJSONObject(userId).getInt("balance");
        }
    }

    /** The server's social data (scores, app data, text data, request tokens). */
    public JSONObject social() throws Exception {
        return server.data.getJSONObject("social");
    }

    /** Makes the binder the device's store app service ("InAppBillingService" or "MarketBillingService") that billing binds to. */
    public static void bindStore(String service, IBinder store) {
        // Robolectric will hand the given binder to a bindService for the billing BIND intent of
        // that service, addressed to the store package.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing." + service + ".BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", service), store);
    }

    /** Makes the activity the app's launcher activity, which a notification or a relayed intent opens. */
    public static void addLauncher(ComponentName launcher) {
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        // Both the activity and its MAIN/LAUNCHER filter are registered, so a lookup of the
        // package's launcher activity resolves to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcher, main);
    }

    /** Drops the SDK's platform, as before any initialize. */
    public static void resetPlatform() throws Exception {
        Field instance = Platform.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting Platform's static instance field to null means the next initialize starts with
        // no platform.
        instance.set(null, null);
    }

    /** Stops the token refresh the sign-in started, and the server. */
    public void stop() throws Exception {
        // onPause on the login controller stops the token refresh; the server is stopped after it.
        LoginController.getInstance().onPause();
        server.stop();
    }
}

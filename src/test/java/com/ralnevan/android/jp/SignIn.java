package com.ralnevan.android.jp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import com.ralnevan.android.Error;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.standin.PlatformServer;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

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
 */
public final class SignIn {

    public static final String KEY = "example-consumer-key";
    public static final String SECRET = "example-consumer-secret";
    public static final String APP = "12000";

    public final PlatformServer server;
    public final Activity activity;
    public final Browser browser = new Browser();
    /** The PlatformListener calls, in order: "complete:<user id>", "required", "cancel", "error:<code>". */
    public final List<String> events = new ArrayList<String>();

    /** Listens to the SDK, already initialized on the activity and pointed at the server. */
    public SignIn(PlatformServer server, Activity activity) {
        this.server = server;
        this.activity = activity;
        Ralnevan.addPlatformListener(activity, new Ralnevan.PlatformListener() {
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

    /** Starts the server and initializes the SDK on a new activity. */
    public static SignIn start() throws Exception {
        PlatformServer server = PlatformServer.start();
        server.writeDevelopmentConfig(Environment.getExternalStorageDirectory());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Ralnevan.initialize(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, KEY, SECRET, APP, activity);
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
        if (browser.open(views[0]) != null) {
            browser.load(views[0], server.getUrl() + "/_lg?login_id=" + URLEncoder.encode(loginId, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8"));
        }
        browser.settle(views);
        String last = events.isEmpty() ? "" : events.get(events.size() - 1);
        return last.startsWith("complete:") ? last.substring("complete:".length()) : null;
    }

    /** Runs what the SDK posted to the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stops the token refresh the sign-in started, and the server. */
    public void stop() throws Exception {
        LoginController.getInstance().clearSession();
        server.stop();
    }
}

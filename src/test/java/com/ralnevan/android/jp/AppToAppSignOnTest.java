/*
 * Checks two ways a sign-on reaches this app from another app. In the first, the login dialog
 * reuses the remember-me token that a recent app serves through a bound key-value store service.
 * In the second, a sign-on response arrives as a VIEW intent to the proxy activity. Each test gets
 * a fresh SignIn and the login dialog's two web views in setUp. A step is an SDK call, then
 * SignIn.idle for posted main-thread work, then Browser.settle until no view has a page pending.
 * The asserts read the recorded listener events and the server's logged requests and data.
 */
package com.ralnevan.android.jp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.IInterface;
import android.webkit.WebView;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.utils.apptoappsso.RecentAppsStore;
import com.ralnevan.android.utils.apptoappsso.Token;
import com.ralnevan.android.utils.apptoappsso.TokenManager;
import com.ralnevan.android.utils.sharedkeyvaluestore.SharedKeyValueStore;
import com.ralnevan.android.utils.sharedkeyvaluestore.SharedKeyValueStoreService;
import com.ralnevan.android.utils.sharedkeyvaluestore.Value;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sign-on shared between apps: another app's remember-me token, and the sign-on return. */
@RunWith(RobolectricTestRunner.class)
public class AppToAppSignOnTest {

    /**
     * Package of the other app, used both as the recent-app entry and as the package that the bind
     * intent and component name point to.
     */
    private static final String PORTAL = "com.example.portal";

    private SignIn sdk;
    private WebView[] views;

    @Before
    public void setUp() throws Exception {
        sdk = SignIn.start();
        views = Browser.loginViews();
    }

    @After
    public void tearDown() throws Exception {
        sdk.stop();
    }

    @Test
    public void theLoginDialogSignsInWithTheRememberMeTokenOfAnotherApp() throws Exception {
        // the portal app, signed in earlier, is a recent app and serves its token from its own process
        new RecentAppsStore().addRecentApp(PORTAL);
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric hands this binder to any bindService whose intent names the portal's
        // SharedKeyValueStoreService class, so the SDK reads the portal's token with no second
        // process.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setClassName(PORTAL, SharedKeyValueStoreService.class.getName()),
                new ComponentName(PORTAL, SharedKeyValueStoreService.class.getName()), new SharedKeyValueStore.Stub() {
                    @Override
                    public IInterface queryLocalInterface(String descriptor) {
                        // Returning null makes SharedKeyValueStore.Stub.asInterface wrap the
                        // binder in its proxy, so each call goes through transact and onTransact
                        // as it would across processes.
                        return null;
                    }

                    public Value get(String key) {
                        // Every key answers with the same token, whose origin is the portal
                        // package; the remember-me request below must carry exactly this token
                        // string.
                        return new Token("rm-10000-1001", PORTAL);
                    }

                    public void set(String key, Value value) {
                    }

                    public boolean has(String key) {
                        // Every key is reported present.
                        return true;
                    }
                });

        Ralnevan.showLoginDialog();
        SignIn.idle();
        sdk.browser.settle(views);
        // A single completion for user 1001, with no form submitted, shows that the borrowed token
        // alone signed the user in.
        assertEquals("[complete:1001]", sdk.events.toString());
        assertEquals("rm-10000-1001", sdk.server.requests("/_sdk_remember_me").get(0).query.get("remember_me_token"));
        // The app's own stored token is then checked at the server: it must be recorded there for
        // app 12000 (SignIn.APP), and its origin must be this app's package.
        Token own = (Token) new TokenManager(app).load("remember_me_token");
        // Exactly one auth request: the token fetch after the remember-me sign-in ran once.
        assertEquals(sdk.server.requests("/_sdk_auth").size(), 1);
        assertEquals("12000", sdk.server.data.getJSONObject("login").getJSONObject("remember_me_tokens")
                .getJSONObject(own.getToken()).getString("app_id"));
        assertEquals(sdk.activity.getPackageName(), own.getOrigin());
        // The recent-apps list now starts with this app, ahead of the portal that was added first.
        assertEquals(Arrays.asList(sdk.activity.getPackageName(), PORTAL), new RecentAppsStore().loadRecentApps());
    }

    @Test
    public void theSignOnReturnThroughTheProxyActivityEndsInALogin() throws Exception {
        // The status check runs with no session, which puts the required event first in the list
        // asserted below.
        Ralnevan.checkLoginStatus();
        SignIn.idle();
        sdk.browser.settle(views);

        // The response comes as a deep link on a scheme carrying the app id 12000, with the token
        // and provider as query parameters, just as another app would send it.
        Robolectric.buildActivity(RalnevanProxyActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("ralnevan-jp-12000://sso/sso_response?token=rm-10000-1001&provider=10000"))).setup();
        SignIn.idle();
        sdk.browser.settle(views);
        assertEquals("[required, complete:1001]", sdk.events.toString());
        // The return leads to a login request whose sso parameter is end, and the login completes
        // for the same user.
        assertEquals("end", sdk.server.requests("/_lg").get(0).query.get("sso"));
    }
}

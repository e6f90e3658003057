/*
 * Tests the account flows against the platform server's login data, which lives under "login" as
 * sessions, oauth_tokens and users. The SignIn helper records login events in sdk.events, and
 * logout callbacks add entries to results. browser.settle drives the login web views until they
 * finish. The tests cover logout with OK or cancel, the session check on a second resume, the
 * debug login with an id and password, and nickname registration.
 */
package com.ralnevan.android.jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.SessionManager;
import com.ralnevan.android.utils.apptoappsso.TokenManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Logout, the session check on resume, the debug login and nickname registration. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private SignIn sdk;
    /**
     * The login dialog's web views that browser.settle drives.
     */
    private WebView[] views;
    private final List<String> results = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        sdk = SignIn.start();
        views = Browser.loginViews();
    }

    @After
    public void tearDown() throws Exception {
        sdk.stop();
    }

    /**
     * The server's login data, which holds sessions, oauth_tokens and users.
     */
    private JSONObject login() throws Exception {
        return sdk.server.data.getJSONObject("login");
    }

    private Ralnevan.OnLogoutComplete logoutResult() {
        return new Ralnevan.OnLogoutComplete() {
            public void onSuccess() {
                results.add("success");
            }

            public void onCancel() {
                results.add("cancel");
            }
        };
    }

    @Test
    public void logoutOkEndsTheSessionAndForgetsTheUser() throws Exception {
        sdk.signIn("alice", "alice-pass");
        // Signing in stores a valid remember_me_token.
        assertTrue(new TokenManager(RuntimeEnvironment.getApplication()).load("remember_me_token").isValid());

        Ralnevan.showLogoutDialog(logoutResult());
        SignIn.press(DialogInterface.BUTTON_POSITIVE);
        sdk.browser.settle(views);
        assertEquals("[success]", results.toString());
        // Logout adds required after the sign-in's complete.
        assertEquals("[complete:1001, required]", sdk.events.toString());
        assertEquals(0, login().getJSONObject("sessions").length());
        // The session store keeps an empty OAuth token after logout.
        assertEquals("", SessionManager.getInstance().getStore().getOAuthToken());
        assertFalse(new TokenManager(RuntimeEnvironment.getApplication()).load("remember_me_token").isValid());

        Ralnevan.showLoginDialog();
        sdk.browser.settle(views);
        // Request 0 came from the sign-in; the one after logout carries no remember_me_token.
        assertFalse(sdk.server.requests("/_sdk_remember_me").get(1).query.containsKey("remember_me_token"));
    }

    @Test
    public void logoutCancelOrBeforeTheSdkIsReadyCancels() throws Exception {
        Ralnevan.showLogoutDialog(logoutResult());
        // Cancel on the confirm reports cancel.
        SignIn.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("[cancel]", results.toString());

        // After the reset the SDK isn't ready, so logout cancels at once without any request.
        SignIn.resetPlatform();
        Ralnevan.showLogoutDialog(logoutResult());
        assertEquals("[cancel, cancel]", results.toString());
        assertTrue(sdk.server.requests("/_logout").isEmpty());
    }

    @Test
    public void theSecondResumeChecksTheSessionWithItsToken() throws Exception {
        sdk.signIn("alice", "alice-pass");
        Ralnevan.onCreate(sdk.activity);
        Ralnevan.onStart(sdk.activity);
        Ralnevan.onResume(sdk.activity);
        Ralnevan.onPause(sdk.activity);
        // Only the second resume sends the session check, with the current token.
        Ralnevan.onResume(sdk.activity);
        sdk.browser.settle(views);
        assertEquals("[complete:1001]", sdk.events.toString());
        String token = SessionManager.getInstance().getStore().getOAuthToken();
        assertEquals(token, sdk.server.requests("/_sdk_chk2").get(0).query.get("oauth_token"));

        // The token's session and the token itself are removed from the server, so the next check
        // fails and reports required.
        login().getJSONObject("sessions").remove(login().getJSONObject("oauth_tokens").getJSONObject(token).getString("sid"));
        login().getJSONObject("oauth_tokens").remove(token);
        Ralnevan.onPause(sdk.activity);
        Ralnevan.onResume(sdk.activity);
        sdk.browser.settle(views);
        assertEquals("[complete:1001, required]", sdk.events.toString());
    }

    @Test
    public void theDebugLoginSignsAKnownUserIn() throws Exception {
        // The unknown user gets no login; only bob's completes, as user 1002.
        LoginController.getInstance().loginWithIdAndPassword("mallory", "x");
        LoginController.getInstance().loginWithIdAndPassword("bob", "bob-pass");
        SignIn.await(() -> !sdk.events.isEmpty());
        assertEquals("[complete:1002]", sdk.events.toString());
        // The server holds one token, and it is the one the session store kept.
        assertEquals(login().getJSONObject("oauth_tokens").keys().next(), SessionManager.getInstance().getStore().getOAuthToken());
    }

    @Test
    public void nicknameRegistrationSendsTheNicknameAndReportsTheServersAnswer() throws Exception {
        sdk.signIn("bob", "bob-pass");
        Ralnevan.showNicknameRegistrationDialog("Bobby", new Ralnevan.OnNicknameRegistrationComplete() {
            public void onSuccess(boolean alreadyRegistered) {
                results.add("registered:" + alreadyRegistered);
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView view = Browser.dialogView();
        // The registration page comes prefilled with the given nickname.
        assertTrue(sdk.browser.open(view).contains("value=\"Bobby\""));

        sdk.browser.load(view, sdk.server.getUrl() + "/_sdk_nm_reg?nickname=Bobby");
        // The first registration reports false, saves the nickname and closes the dialog.
        assertEquals("[registered:false]", results.toString());
        assertEquals("Bobby", login().getJSONObject("users").getJSONObject("1002").getString("nickname"));
        assertFalse(dialog.isShowing());

        Ralnevan.showNicknameRegistrationDialog("Bob", new Ralnevan.OnNicknameRegistrationComplete() {
            public void onSuccess(boolean alreadyRegistered) {
                results.add("registered:" + alreadyRegistered);
            }
        });
        // bob already has a nickname, so the second call reports true; it still sends its own
        // request to the server.
        assertEquals("[registered:false, registered:true]", results.toString());
        assertEquals(2, sdk.server.requests("/_sdk_nm_reg").size());
    }
}

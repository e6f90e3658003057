/*
 * Checks the push calls of a signed-in user against the push state that the SignIn harness's
 * server keeps. Each test starts a fresh harness in setUp and stops it in tearDown. Asynchronous
 * calls report through a Result, which appends to results, and next() waits on that list. push()
 * reads one user's server JSON under the lock on the server's data. The registration test sends
 * its broadcast before signing in, then polls the server, because the token can arrive after
 * signIn has returned.
 */
package com.ralnevan.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.ralnevan.android.Error;
import com.ralnevan.android.jp.SignIn;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.social.common.RemoteNotificationResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The push calls of a signed-in user (alice, 1001) against the stand-in server's push state. */
@RunWith(RobolectricTestRunner.class)
public class SignedInPushTest {

    private SignIn sdk;
    /**
     * Outcomes in arrival order: each Result callback appends one entry and next() removes the
     * oldest.
     */
    private final List<Object> results = new ArrayList<Object>();

    @Before
    public void setUp() throws Exception {
        sdk = SignIn.start();
    }

    @After
    public void tearDown() throws Exception {
        sdk.stop();
    }

    private JSONObject push(String userId) throws Exception {
        // Reads under the data object's monitor. optJSONObject gives null for a user with no push
        // entry yet, and the polling loop relies on that.
        synchronized (sdk.server.data) {
            return sdk.server.data.getJSONObject("push").optJSONObject(userId);
        }
    }

    /** Waits for the next callback result of an asynchronous call. */
    private Object next() throws Exception {
        // SignIn.await returns only once the list is non-empty, so remove(0) always has an entry
        // to take.
        SignIn.await(() -> !results.isEmpty());
        return results.remove(0);
    }

    /**
     * Turns each callback kind into its own value: the response, a Boolean, the string "set", or
     * "error:" plus the code. A test can then tell which callback ran by comparing next() with a
     * single value.
     */
    private final class Result implements RemoteNotification.OnSendComplete,
            RemoteNotification.OnGetRemoteNotificationsEnabledComplete,
            RemoteNotification.OnSetRemoteNotificationsEnabledComplete {
        public void onSuccess(RemoteNotificationResponse response) {
            results.add(response);
        }

        public void onSuccess(boolean enabled) {
            results.add(enabled);
        }

        public void onSuccess() {
            results.add("set");
        }

        public void onError(Error error) {
            results.add("error:" + error.getCode());
        }
    }

    @Test
    public void afterLoginTheDevicesRegistrationIdGoesToTheServer() throws Exception {
        // The REGISTRATION broadcast carries the registration id, with the app's package as its
        // category. idle() lets it be handled before signIn starts the session.
        sdk.activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .addCategory(sdk.activity.getPackageName()).putExtra("registration_id", "device-of-alice"));
        SignIn.idle();
        assertEquals("1001", sdk.signIn("alice", "alice-pass"));

        // Up to 200 checks 20 ms apart, about 4 s in all. The loop stops as soon as an entry for
        // 1001 exists.
        for (int i = 0; i < 200 && push("1001") == null; i++) {
            Thread.sleep(20);
        }
        assertNotNull("the session did not ask for the token", push("1001"));
        assertEquals("device-of-alice", push("1001").getString("token"));
    }

    @Test
    public void sendStoresTheNotificationForTheRecipient() throws Exception {
        sdk.signIn("alice", "alice-pass");
        RemoteNotificationPayload payload = new RemoteNotificationPayload("Your turn");
        payload.getExtras().put("stage", "3");
        RemoteNotification.send("1002", payload, new Result());

        // The response's id is the sender (1001), not the recipient 1002, and the extras come back
        // as sent.
        RemoteNotificationResponse response = (RemoteNotificationResponse) next();
        assertEquals("1001", response.getId());
        assertEquals("3", response.getPayload().getExtras().get("stage"));
        // The notification is stored under the recipient 1002. Its published field must equal the
        // timestamp the sender got back.
        JSONObject stored = push("1002").getJSONArray("notifications").getJSONObject(0);
        assertEquals(response.getPublishedTimestamp(), stored.getString("published"));
        assertEquals("Your turn", stored.getJSONObject("payload").getString("message"));
    }

    @Test
    public void theEnabledFlagFollowsTheServerAndAUserWhoTurnedItOffGetsNothing() throws Exception {
        sdk.signIn("alice", "alice-pass");
        RemoteNotification.getRemoteNotificationsEnabled(new Result());
        // The boolean callback's value is autoboxed, so it is compared with true as a Boolean.
        assertEquals(true, next());

        RemoteNotification.setRemoteNotificationsEnabled(false, new Result());
        assertEquals("set", next());
        // Turning the flag off is written to alice's own push entry.
        assertFalse(push("1001").getBoolean("enabled"));

        // Alice sends to herself while her flag is off. The send fails with 403 and her
        // notifications array stays empty.
        RemoteNotification.send("1001", new RemoteNotificationPayload("Hello"), new Result());
        assertEquals("error:403", next());
        assertEquals(0, push("1001").getJSONArray("notifications").length());
    }
}

/*
 * Tests the push path. On initialize the app registers with the sender, and a registration id
 * broadcast follows. A received message becomes either a status-bar notification or a listener
 * call. setUp starts the server, builds an activity, registers that activity as the launcher and
 * initializes the SDK; tearDown clears the static listener and stops the server. deliver sends
 * each push intent as a broadcast and drains the main looper, and notifications are read back from
 * the shadow NotificationManager by tag and id.
 */
package com.ralnevan.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.android.vending.billing.InAppBillingStore;
import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.R;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Ralnevan.Region;
import com.ralnevan.android.Ralnevan.ServerMode;
import com.ralnevan.android.jp.SignIn;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.standin.PlatformServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Action prefix of the push intents; the tests append REGISTER, REGISTRATION or RECEIVE to it.
     */
    private static final String C2DM = "com.google.android.c2dm.intent.";

    private PlatformServer server;
    private Activity activity;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        server = SignIn.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The game's launcher activity, which the notification opens.
        SignIn.addLauncher(new ComponentName(activity, Activity.class));
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Ralnevan.initialize(Region.JP, ServerMode.SANDBOX, "example-consumer-key", "example-consumer-secret", "12000", activity);
    }

    @After
    public void tearDown() {
        RemoteNotification.setListener(null);
        server.stop();
    }

    /** Sends a C2DM intent to the app's receiver, as the platform's push service does. */
    private void deliver(Intent intent) {
        // The app's package is added as a category before the broadcast; draining the looper
        // afterwards means the receiver has run by the time deliver returns.
        activity.sendBroadcast(intent.addCategory(activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initializeRegistersWithTheSenderIdAndTheRegistrationIdIsStoredAndAnnounced() {
        // initialize started the REGISTER service as its first started service; the sender extra
        // names the sender id, and the app extra is a PendingIntent.
        Intent register = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(C2DM + "REGISTER", register.getAction());
        assertEquals("ralnevan-push-sender", register.getStringExtra("sender"));
        assertTrue(register.getParcelableExtra("app") instanceof PendingIntent);

        final List<String> events = new ArrayList<String>();
        // Result broadcasts go through LocalBroadcastManager on the action that C2DMBaseReceiver
        // names, each with an event_type extra.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getStringExtra("event_type"));
            }
        }, new IntentFilter(C2DMBaseReceiver.getResultAction()));
        deliver(new Intent(C2DM + "REGISTRATION").putExtra("registration_id", "device-token-1"));

        assertEquals("[REGISTRATION]", events.toString());
        // The registration id is also stored, and the static getter reads it back.
        assertEquals("device-token-1", C2DMBaseReceiver.getStoredRegistrationId());
    }

    @Test
    public void aPushWhileNoActivityIsInFrontGoesToTheStatusBarAndItsLaunchIntentCarriesThePayload() throws Exception {
        // With no activity in front, the push goes to the status bar. The collapseKey becomes the
        // notification tag, looked up below with id 1, and the largeIcon style picks the
        // large-icon layout.
        deliver(new Intent(C2DM + "RECEIVE").putExtra("message", "Your turn").putExtra("style", "largeIcon")
                .putExtra("collapseKey", "turn").putExtra("extras", "{\"stage\":\"3\"}"));
        // Polled with SignIn.await, because the notification may not exist yet when deliver
        // returns.
        SignIn.await(() -> shadowOf(notifications).getNotification("turn", 1) != null);

        Notification notification = shadowOf(notifications).getNotification("turn", 1);
        assertEquals("Your turn", notification.tickerText);
        assertEquals(R.layout.notification_largeicon, notification.contentView.getLayoutId());
        assertEquals(R.drawable.icon, notification.icon);

        // The content intent saves the launch intent; the payload read from it gives the message
        // back and turns the extras JSON into a map.
        Intent launch = shadowOf(notification.contentIntent).getSavedIntent();
        RemoteNotificationPayload payload = RemoteNotification.extractPayloadFromIntent(launch);
        assertEquals("Your turn", payload.getMessage());
        assertEquals("3", payload.getExtras().get("stage"));
    }

    @Test
    public void aPushWhileTheGameIsInFrontGoesToTheListenerAndDeletedMessagesAreDropped() {
        final List<Intent> received = new ArrayList<Intent>();
        RemoteNotification.setListener(new RemoteNotification.RemoteNotificationListener() {
            @Override
            public void handleReceive(Context context, Intent intent) {
                received.add(intent);
            }
        });
        // the device's store app, which the game's lifecycle binds the billing controller to
        SignIn.bindStore("InAppBillingService", new InAppBillingStore(activity));
        // onCreate, onStart and onResume put the game in front, which routes pushes to the
        // listener instead of the status bar.
        Ralnevan.onCreate(activity);
        Ralnevan.onStart(activity);
        Ralnevan.onResume(activity);

        deliver(new Intent(C2DM + "RECEIVE").putExtra("message_type", "deleted_messages"));
        deliver(new Intent(C2DM + "RECEIVE").putExtra("message", "Gift"));

        // Of the two deliveries, only the Gift message reaches the listener; the deleted_messages
        // notice is dropped.
        assertEquals(1, received.size());
        assertEquals("Gift", RemoteNotification.extractPayloadFromIntent(received.get(0)).getMessage());
        // Nothing reaches the status bar while the game is in front.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void anEmptyPayloadIsShownWithTheStandardLayout() {
        Intent push = new Intent(C2DM + "RECEIVE").putExtra("from", "ralnevan-push-sender");
        // A push with only a from extra gives an empty message and the normal style.
        RemoteNotificationPayload payload = RemoteNotification.extractPayloadFromIntent(push);
        assertEquals("", payload.getMessage());
        assertEquals("normal", payload.getStyle());

        RemoteNotification.displayStatusBarNotification(activity, push);
        // With no collapseKey, the notification is looked up under the empty tag and id 1. The
        // standard layout leaves contentView null, while a content intent is still set.
        Notification notification = shadowOf(notifications).getNotification("", 1);
        assertNull(notification.contentView);
        assertNotNull(notification.contentIntent);
    }
}

/*
 * Checks that RalnevanActivity relays the intent it was started with. The intent goes to the main
 * activity registered with ActivityStateManager when there is one, and otherwise to a launcher
 * added through SignIn.addLauncher. Both tests start the relay with the same link intent and
 * inspect the next activity it started.
 */
package jp.obtarel.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.jp.SignIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RalnevanActivityTest {

    /**
     * A view link with one extra that holds a value and one whose value is null.
     */
    private static final Intent LINK = new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?item=7")).putExtra("from", "mail").putExtra("ref", (String) null);

    @Test
    public void handsTheIntentToTheRunningMainActivity() {
        Activity main = Robolectric.buildActivity(Activity.class).create().get();
        // Each test calls createInstance first. Only this test sets a main activity on the
        // instance.
        ActivityStateManager.createInstance().setMainActivity(main);

        RalnevanActivity relay = Robolectric.buildActivity(RalnevanActivity.class, LINK).create().get();

        // The relay starts main's class with the link's data and extras, sets that same Intent
        // object on main, and finishes itself.
        Intent started = shadowOf(relay).getNextStartedActivity();
        assertEquals(new ComponentName(main, Activity.class), started.getComponent());
        assertEquals("game://open?item=7", started.getDataString());
        assertEquals("mail", started.getStringExtra("from"));
        assertSame(started, main.getIntent());
        assertTrue(relay.isFinishing());
    }

    @Test
    public void handsTheIntentToTheLauncherWhenNoneRuns() {
        ActivityStateManager.createInstance();
        ComponentName launcher = new ComponentName(RuntimeEnvironment.getApplication(), "com.example.Launcher");
        // With no main activity set, the added launcher component receives the link instead.
        SignIn.addLauncher(launcher);

        RalnevanActivity relay = Robolectric.buildActivity(RalnevanActivity.class, LINK).create().get();

        Intent started = shadowOf(relay).getNextStartedActivity();
        assertEquals(launcher, started.getComponent());
        assertEquals("game://open?item=7", started.getDataString());
    }
}

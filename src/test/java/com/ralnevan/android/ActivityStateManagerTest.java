/*
 * Feeds one activity through a full lifecycle into a fresh ActivityStateManager and checks its
 * screen state and listener callbacks. setMainActivity makes the activity current before any
 * lifecycle call. isAnyoneOnScreen is true only between onResume and onPause, not after onStart
 * alone. The activity comes to the front twice, once for each start and resume round, and
 * destroying the only activity gives allDestroyed.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityStateManagerTest {

    @Test
    public void followsActivitiesThroughTheirLifecycle() {
        ActivityStateManager manager = ActivityStateManager.createInstance();
        final List<String> events = new ArrayList<String>();
        manager.addListener(new ActivityStateManager.ActivityListenerAdapter() {
            @Override
            public void onFrontActivityChanged(Activity activity) {
                events.add("front");
            }

            @Override
            public void onAllDestroyed() {
                events.add("allDestroyed");
            }
        });
        Activity main = Robolectric.buildActivity(Activity.class).get();
        manager.setMainActivity(main);
        assertSame(main, manager.getCurrentActivity());

        manager.onCreate(main);
        manager.onStart(main);
        assertFalse(manager.isAnyoneOnScreen());
        manager.onResume(main);
        assertTrue(manager.isAnyoneOnScreen());
        manager.onPause(main);
        assertFalse(manager.isAnyoneOnScreen());
        manager.onStop(main);
        manager.onRestart(main);
        manager.onStart(main);
        manager.onResume(main);
        assertTrue(manager.isAnyoneOnScreen());
        manager.onPause(main);
        manager.onStop(main);
        manager.onDestroy(main);
        assertEquals("[front, front, allDestroyed]", events.toString());
    }
}

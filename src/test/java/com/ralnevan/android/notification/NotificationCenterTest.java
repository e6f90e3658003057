/*
 * Checks that NotificationCenter delivers posted codes to registered observers only once the main
 * looper runs: 0 arrives as dashboard open and 1 as dismiss. Nothing reaches an observer after
 * removeObserver. An observer added after a second initialize receives each later post exactly
 * once.
 */
package com.ralnevan.android.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {

    @Test
    public void deliversDashboardOpenAndDismiss() {
        final List<String> seen = new ArrayList<String>();
        RalnevanDashboardObserver observer = new RalnevanDashboardObserver() {
            @Override
            public void onDashboardOpen() {
                seen.add("open");
            }

            @Override
            public void onDashboardDismiss() {
                seen.add("dismiss");
            }
        };
        NotificationCenter.initialize();
        // Drains what initialize posted before any observer is added.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationCenter.addObserver(observer);
        NotificationCenter.postNotification(0);
        NotificationCenter.postNotification(1);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationCenter.removeObserver(observer);
        // Posted after the removal, so the idle below delivers nothing and the list stays at two
        // entries.
        NotificationCenter.postNotification(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[open, dismiss]", seen.toString());

        // A repeated initialize empties the list; what is registered and posted after it stays.
        NotificationCenter.initialize();
        NotificationCenter.addObserver(observer);
        NotificationCenter.postNotification(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one more dismiss: the observer, added once after the second initialize, is
        // called once.
        assertEquals("[open, dismiss, dismiss]", seen.toString());
    }
}

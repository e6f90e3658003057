/*
 * Singleton holding the unread count and weak references to badge views. Each change takes a
 * snapshot of the live views under the lock and posts one main-thread Runnable that sets the count
 * on them. Views drop out by themselves once they are collected, so no unregister is needed.
 */
package com.ralnevan.android.jp;

import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.jp.widget.NotificationBadgeView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the unread-notification count and shows it on every registered NotificationBadgeView.
 */
public final class BadgeManager {

    private static BadgeManager instance = null;

    private int unreadCount = 0;
    /**
     * Weak references let a badge view be garbage collected without being removed here; dead
     * entries are pruned on the next refresh.
     */
    private final List<WeakReference<NotificationBadgeView>> views =
            new ArrayList<WeakReference<NotificationBadgeView>>();

    private BadgeManager() {
    }

    public static synchronized BadgeManager getInstance() {
        if (instance == null) {
            instance = new BadgeManager();
        }
        return instance;
    }

    /**
     * Stores a new unread count (as reported by a notification_num_update page command) and shows
     * it.
     */
    public synchronized void setUnreadCount(int count) {
        unreadCount = count;
        refreshBadge();
    }

    public synchronized void addBadgeView(NotificationBadgeView view) {
        views.add(new WeakReference<NotificationBadgeView>(view));
        refreshBadge();
    }

    /**
     * Shows the current unread count on every badge view that still exists, on the main thread.
     */
    public synchronized void refreshBadge() {
        // Copied into a local so the posted Runnable shows the count as of this call, even if a
        // later setUnreadCount runs first.
        final int count = unreadCount;
        // Strong references to the live views are taken now, so none of them is collected before
        // the Runnable runs.
        final List<NotificationBadgeView> targets = new ArrayList<NotificationBadgeView>();
        for (Iterator<WeakReference<NotificationBadgeView>> it = views.iterator(); it.hasNext();) {
            NotificationBadgeView view = it.next().get();
            if (view == null) {
                it.remove();
            } else {
                targets.add(view);
            }
        }
        // Posting makes every caller safe to use from any thread, because views are touched only
        // on the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                for (NotificationBadgeView view : targets) {
                    view.setCount(count);
                }
            }
        });
    }
}

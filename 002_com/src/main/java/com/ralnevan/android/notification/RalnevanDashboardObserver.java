package com.ralnevan.android.notification;

import java.util.Map;

/**
 * Observer that dispatches dashboard open/dismiss notifications to the two callbacks below.
 */
public abstract class RalnevanDashboardObserver implements Observer {
    
    /**
     * Final so every subclass gets the same mapping. Any type other than 0 or 1 is ignored, and
     * userInfo is never read.
     */
    @Override
    public final void onNotification(int notificationType, Map<String, Object> userInfo) {
        // 0: dashboard opened, 1: dashboard dismissed
        if (notificationType == 0) {
            onDashboardOpen();
        } else if (notificationType == 1) {
            onDashboardDismiss();
        }
    }
    
    /**
     * This method will be invoked when the dashboard is opened.
     */
    public abstract void onDashboardOpen();
    
    /**
     * This method will be invoked when the dashboard is closed.
     */
    public abstract void onDashboardDismiss();

}

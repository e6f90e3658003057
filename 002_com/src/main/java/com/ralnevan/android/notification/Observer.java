/*
 * Callback for NotificationCenter posts: a type number and a detail map.
 */
package com.ralnevan.android.notification;

import java.util.Map;

/**
 * Receives the notifications posted through NotificationCenter.
 */
public interface Observer {
    void onNotification(int notificationType, Map<String, Object> userInfo);
}

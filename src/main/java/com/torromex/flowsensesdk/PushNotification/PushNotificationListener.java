/*
 * Callbacks for observing SDK notifications, registered through
 * NotificationChannelManager.setListener.
 */
package com.torromex.flowsensesdk.PushNotification;

public interface PushNotificationListener {
    void onNotificationReady(NotificationData notificationData);

    void onNotificationShown(NotificationData notificationData);

    void onNotificationClicked(NotificationData notificationData);
}

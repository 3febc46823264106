/*
 * Creates the SDK's two notification channels on Android O and later and holds a process-wide
 * PushNotificationListener. createNotificationChannels is static and creates each channel only if
 * its id is not registered yet, so repeated calls change nothing. The lazily created singleton
 * carries the listener that PushMessageHandler.showNotification calls before starting a
 * NotificationTask.
 */
package com.torromex.flowsensesdk.PushNotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationChannelManager {
    private static NotificationChannelManager instance = null;
    private PushNotificationListener listener;

    public static void createNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                String torromexChannelId = "com.torromex.flowsensesdk.notif_channel";
                // The default channel uses the same id, name and settings that
                // PushMessageHandler.ensureNotificationChannel falls back to, so whichever runs
                // first creates it.
                if (notificationManager.getNotificationChannel(torromexChannelId) == null) {
                    CharSequence channelName = "Default Channel";
                    int notificationImportance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel notificationChannel = new NotificationChannel(torromexChannelId, channelName, notificationImportance);
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    notificationChannel.enableVibration(true);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                String torromexCarouselChannelId = "com.torromex.flowsensesdk.carousel_channel";
                if (notificationManager.getNotificationChannel(torromexCarouselChannelId) == null) {
                    CharSequence channelNameCarousel = "Carousel Notifications";
                    // The carousel channel uses default importance, lower than the main channel.
                    // It is the id showNotification switches to for pushes with carousel images.
                    int notificationImportanceCarousel = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel carouselNotificationChannel = new NotificationChannel(torromexCarouselChannelId, channelNameCarousel, notificationImportanceCarousel);
                    carouselNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    carouselNotificationChannel.enableVibration(true);
                    notificationManager.createNotificationChannel(carouselNotificationChannel);
                }
            }
        }
    }

    /**
     * Synchronized so concurrent first calls create a single instance.
     */
    public static synchronized NotificationChannelManager getInstance() {
        if (instance == null) {
            instance = new NotificationChannelManager();
        }
        return instance;
    }

    public PushNotificationListener getListener() { return listener; }

    /**
     * Replaces any earlier listener; passing null stops callbacks from showNotification.
     */
    public void setListener(PushNotificationListener listener) {
        this.listener = listener;
    }
}

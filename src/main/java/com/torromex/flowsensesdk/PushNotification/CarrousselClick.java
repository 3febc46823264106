/*
 * Handles a tap on a carousel arrow. It reads the serialized notification from the broadcast,
 * moves its carousel index forward or back, and posts it again through a silent NotificationTask.
 */
package com.torromex.flowsensesdk.PushNotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CarrousselClick extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            NotificationData notification = (NotificationData) intent.getSerializableExtra("notification");
            // If the "increment" extra is missing, the tap counts as "next".
            boolean increase = intent.getBooleanExtra("increment", true);

            if (increase){
                notification.showNextCarousel();
            }
            else
            {
                notification.showPreviousCarousel();
            }

            // The copy keeps the original push id, so the new post replaces the notification on
            // screen. The silent flag stops the sound from replaying on devices older than O.
            NotificationTask pushNotification = new NotificationTask(notification, true, context);
            pushNotification.execute();

        } catch (Exception ex) {
            Log.e("NimbusSDK", ex.toString());
        }
    }
}

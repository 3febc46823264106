/*
 * Reports that a push notification was swiped away: the push uuid from the intent and the current
 * local time go to EventReporter as a "push_dismissed" event.
 */
package com.torromex.flowsensesdk.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.analytics.EventReporter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The delete intent of every notification NotificationTask posts. It carries the push uuid.
 */
public class NotificationDismissed extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Map<String, String> eventData = new HashMap<>();

            // A missing extra is not skipped: String.valueOf turns a null String into the text
            // "null", which is sent as the uuid.
            String pushUUID = String.valueOf(intent.getStringExtra("push_uuid"));
            eventData.put("push_uuid", pushUUID);
            eventData.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date()));

            // Any exception while building or reporting the event is only logged, so nothing
            // escapes onReceive.
            EventReporter eventReporter = new EventReporter();
            eventReporter.logPushEvent(context.getApplicationContext(), "push_dismissed", eventData);
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
        }
    }
}

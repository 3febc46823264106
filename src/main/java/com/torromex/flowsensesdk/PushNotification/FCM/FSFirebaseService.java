/*
 * Receives Firebase Cloud Messaging callbacks and hands them to the SDK. Each incoming message
 * goes straight to a new PushMessageHandler, whose constructor does all the dispatching. A token
 * refresh posts work to the main looper, which initialises Firebase through PushTokenManager,
 * makes sure the notification channels exist and then requests the push token.
 */
package com.torromex.flowsensesdk.PushNotification.FCM;

import android.os.Handler;
import android.util.Log;

import com.torromex.flowsensesdk.PushNotification.NotificationChannelManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.error.ErrorReporter;
import app.payload.PushTokenManager;

import java.io.IOException;

public class FSFirebaseService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The handler object is not kept, because its constructor broadcasts, tracks and acts on
        // the message.
        new PushMessageHandler(getApplicationContext(), remoteMessage.getData());
    }

    @Override
    public void onNewToken(String token) {
        try {
            // Posting to the main looper lets onNewToken return at once. The outer catch only
            // covers creating the handler and posting; failures inside run() go to the inner
            // catch.
            Handler handler = new Handler(getApplicationContext().getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i("TorromexSDK", "On New Token");
                    PushTokenManager.initFirebase(getApplicationContext());
                    try {
                        NotificationChannelManager.createNotificationChannels(getApplicationContext());
                        PushTokenManager.requestPushToken(getApplicationContext());
                    } catch (Exception e) {
                        // An undeclared IOException from the token request is logged; every failure is reported
                        if (e instanceof IOException) {
                            Log.e("TorromexSDK", "Could not get push token from FCM");
                        }
                        ErrorReporter.report(getApplicationContext(), e);
                    }
                }
            });
        } catch (Exception e) {
            ErrorReporter.report(getApplicationContext(), e);
            Log.e("TorromexSDK", "Error retrieving token" + e.toString());
            e.printStackTrace();
        }
    }

}

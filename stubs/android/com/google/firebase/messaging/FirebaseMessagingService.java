// Stand-in for Firebase Cloud Messaging's service, through which Firebase's push service hands an
// app its messages and new tokens. That service runs on a phone and on Google's servers and cannot
// be had here: a test or run calls onMessageReceived and onNewToken on the app's subclass itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

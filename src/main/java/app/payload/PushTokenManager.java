package app.payload;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.torromex.flowsensesdk.PushNotification.FCM.PushTokenUpdateTask;

/**
 * Gets the push token from Firebase Messaging and hands it to PushTokenUpdateTask, which sends it
 * when it changed.
 */
public class PushTokenManager {

    public static void initFirebase(Context context) {
        FirebaseApp.initializeApp(context);
    }

    /**
     * Asks for the token; the task runs when the answer arrives.
     */
    public static void requestPushToken(final Context context) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.e("TorromexSDK", "Could not get push token from FCM");
                    return;
                }
                new PushTokenUpdateTask(context, task.getResult()).execute();
            }
        });
    }

    public static void refreshPushTokenAsync(Context context) {
        initFirebase(context);
        requestPushToken(context);
    }
}

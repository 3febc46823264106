package com.torromex.flowsensesdk.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.core.SdkLog;
import app.tasks.FailedTaskResender;

/**
 * Replays the requests that failed earlier once the device is on Wi-Fi.
 */
public class ConnectedToWifiReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo net = null;

        if (cm != null) {
            net = cm.getActiveNetworkInfo();
        }

        // Only Wi-Fi counts; a change to mobile data or a disconnect does nothing.
        if (net != null && net.isConnected() && net.getType() == ConnectivityManager.TYPE_WIFI) {
            SdkLog.logByLevel(SdkLog.DEBUG, "Connected to Wi-Fi, resending failed requests");
            new FailedTaskResender().retryFailedRequests(context.getApplicationContext(), false);
        }
    }
}

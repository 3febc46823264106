package com.torromex.flowsensesdk.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.SdkLog;
import app.tasks.UpdateAppVersionTask;
import app.tasks.UpdateSdkVersionTask;

/**
 * After the host app is updated, its app version and the SDK version are sent again.
 */
public class AppUpgradeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            SdkLog.logByLevel(SdkLog.DEBUG, "App upgraded, updating versions");
            new UpdateAppVersionTask(context.getApplicationContext()).execute();
            new UpdateSdkVersionTask(context.getApplicationContext()).execute();
        }
    }
}

package com.torromex.flowsensesdk.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torromex.flowsensesdk.DailyJobs.DailyJobScheduler;

import app.core.SdkController;
import app.core.SdkLog;

/**
 * Alarms do not survive a reboot, so the periodic location request and the daily job are started
 * again here.
 */
public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            SdkLog.logByLevel(SdkLog.DEBUG, "Boot completed, restarting services");
            SdkController.checkLocationPermission(context.getApplicationContext());
            DailyJobScheduler.scheduleJobs(context.getApplicationContext());
        }
    }
}

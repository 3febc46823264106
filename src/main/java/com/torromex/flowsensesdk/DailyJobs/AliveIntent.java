package com.torromex.flowsensesdk.DailyJobs;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import app.core.SdkLog;
import app.state.SdkSettings;
import app.tasks.UpdateLastPingTask;

/**
 * Sends the daily ping on the job path; AliveAlarmIntent is the alarm path.
 */
public class AliveIntent extends JobIntentService {

    static void enqueueWork(Context context, Intent work) {
        // Job id 1020 must stay distinct from the other enqueueWork ids (0, 1001 and 1010).
        enqueueWork(context, AliveIntent.class, 1020, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        sendDailyPing(getApplicationContext());
    }

    static void sendDailyPing(Context context) {
        SdkSettings sdkSettings = SdkSettings.getInstance(context);
        // A null persona uuid counts as unregistered, and there is no device to ping for.
        if (sdkSettings.getPersonaUuid() == null) {
            SdkLog.logByLevel(SdkLog.DEBUG, "User not registered, no daily ping");
            return;
        }

        new UpdateLastPingTask().execute(sdkSettings.getDeviceUniqueId(), sdkSettings.getAuthToken());
    }
}

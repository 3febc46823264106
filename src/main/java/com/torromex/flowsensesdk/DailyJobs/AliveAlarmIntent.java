package com.torromex.flowsensesdk.DailyJobs;

import android.app.IntentService;
import android.content.Intent;

import app.core.SdkLog;
import app.state.SdkSettings;
import app.tasks.UpdateLastPingTask;

/**
 * Sends the daily ping. This is the alarm-driven path used below API 21; AliveIntent is the job
 * path.
 */
public class AliveAlarmIntent extends IntentService {
    public AliveAlarmIntent() {
        super("AliveAlarmIntent");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SdkSettings sdkSettings = SdkSettings.getInstance(getApplicationContext());
        // A null persona uuid counts as unregistered, and there is no device to ping for.
        if (sdkSettings.getPersonaUuid() == null) {
            SdkLog.logByLevel(1, "User not registered, no daily ping");
            return;
        }

        new UpdateLastPingTask().execute(sdkSettings.getDeviceUniqueId(), sdkSettings.getAuthToken());
    }
}

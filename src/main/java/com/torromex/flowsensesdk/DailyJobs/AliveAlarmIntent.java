package com.torromex.flowsensesdk.DailyJobs;

import android.app.IntentService;
import android.content.Intent;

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
        AliveIntent.sendDailyPing(getApplicationContext());
    }
}

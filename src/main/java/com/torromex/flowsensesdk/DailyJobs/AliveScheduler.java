package com.torromex.flowsensesdk.DailyJobs;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.util.Log;

/**
 * The daily job DailyJobScheduler registers from Lollipop on. The ping itself runs in AliveIntent.
 */
public class AliveScheduler extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        Intent intent = new Intent(getApplicationContext(), AliveIntent.class);
        try {
            AliveIntent.enqueueWork(getApplicationContext(), intent);
            Log.i("TorromexSDK", "Send daily ping");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TorromexSDK", "Could not enqueueWork");
        }
        // The work is handed off, so the job is finished here.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False means a stopped run is not rescheduled; the next period runs it again.
        return false;
    }
}

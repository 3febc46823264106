/*
 * Runs one location update through LocationFetcher when JobSchedulerService enqueues it.
 */
package com.torromex.flowsensesdk.LocationService;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import app.core.SdkLog;

public class JobIntent extends JobIntentService {

    static void enqueueWork(Context context, Intent work) {
        // Job id 0 is used for every enqueue of this class.
        JobIntentService.enqueueWork(context, JobIntent.class, 0, work);
    }

    @Override
    public boolean onStopCurrentWork() {
        // Returning false means work stopped midway is not rescheduled.
        return false;
    }

    @Override
    protected void onHandleWork(Intent intent) {
        SdkLog.logByLevel(SdkLog.DEBUG, "JobIntent");
        LocationFetcher.getInstance().updateLocation(getApplicationContext());
    }
}

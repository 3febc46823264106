/*
 * When the delayed job from GeofenceBroadcastReceiver starts, enqueues CheckInJobIntent and
 * returns false, ending the job at once because the work runs in that service.
 */
package com.torromex.flowsensesdk.LocationService;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.util.Log;

public class CheckInScheduler extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        Intent intent = new Intent(getApplicationContext(), CheckInJobIntent.class);
        CheckInJobIntent.enqueueWork(getApplicationContext(), intent);
        Log.i("GeoTrackKit", "Send Check In service");
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}

/*
 * Periodic job entry point. Before a persona is set it only starts registration and the permission
 * check. Once registered it queues the geofence refresh and a location update, each in its own try
 * so one failure does not skip the other, then checks location permission.
 */
package com.torromex.flowsensesdk.LocationService;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.core.SdkController;
import app.state.SdkSettings;
import app.tasks.RegisterDeviceTask;

public class JobSchedulerService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        // An unregistered device only runs registration and the permission check. Returning false
        // marks the job as finished; the registration runs on its own.
        if (!SdkSettings.getInstance(getApplicationContext()).isPersonaSet()) {
            //not registered yet
            new BackgroundSyncTask(getApplicationContext()).execute();
            SdkController.checkLocationPermission(getApplicationContext());
            return false;
        }

        final Intent intent = new Intent(getApplicationContext(), JobIntent.class);

        try {
            GetGeofencesJobIntent.enqueueWork(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GeoTrackKit", "Could not enqueueWork");
        }

        try {
            JobIntent.enqueueWork(getApplicationContext(), intent);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GeoTrackKit", "Could not enqueueWork");
        }

        SdkController.checkLocationPermission(getApplicationContext());

        // The queued services do the work, so the job is marked finished with no reschedule.
        jobFinished(params, false);

        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.e("GeoTrackKit", "Job Failed, retrying to start");
        // Returning true asks JobScheduler to reschedule a job stopped early, using its backoff
        // policy.
        return true;
    }

    /**
     * Adds no behaviour to RegisterDeviceTask.
     */
    private static class BackgroundSyncTask extends RegisterDeviceTask {
        public BackgroundSyncTask(Context context) {
            super(context);
        }
    }
}

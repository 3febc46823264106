/*
 * Checks the daily ping. Start-up schedules a periodic job with a one-day interval. When the job
 * runs it enqueues work for AliveIntent, and that work sends one ping to the back end. The older
 * alarm-driven service sends the same ping. Cancelling, rescheduling and the SDK's stop are
 * checked to remove and restore the pending job.
 */
package com.torromex.flowsensesdk.DailyJobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import app.SdkTestCase;
import app.core.SdkController;
import app.state.SdkSettings;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The daily ping. */
public class DailyJobsTest extends SdkTestCase {

    @Test
    public void theDailyJobPingsTheBackEndUntilItIsCancelled() {
        backend.addPartner("partner-key");
        SdkController.initialize("partner-key", app);
        drain();
        String deviceId = SdkSettings.getInstance(app).getDeviceUniqueId();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo daily = scheduler.getPendingJob(53455);
        assertEquals(AliveScheduler.class.getName(), daily.getService().getClassName());
        // The job repeats once a day, using the platform's day interval.
        assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMillis());

        // The system runs the job: it hands the ping to AliveIntent, whose work the system then runs.
        Robolectric.buildService(AliveScheduler.class).create().get().onStartJob(null);
        // Starting the job leaves a second pending job, under id 1020, for the AliveIntent work.
        JobInfo work = scheduler.getPendingJob(1020);
        assertEquals(AliveIntent.class.getName(), work.getService().getClassName());
        Robolectric.buildService(AliveIntent.class).create().get().onHandleWork(new Intent());
        drain();
        assertEquals(1, backend.getPings(deviceId).size());
        // The alarm path of older releases sends the same ping.
        Robolectric.buildService(AliveAlarmIntent.class).create().get().onHandleIntent(new Intent());
        drain();
        // Each path adds exactly one ping, so two in all.
        assertEquals(2, backend.getPings(deviceId).size());

        DailyJobScheduler.cancelJobs(app);
        assertNull(scheduler.getPendingJob(53455));
        DailyJobScheduler.scheduleJobs(app);
        assertNotNull(scheduler.getPendingJob(53455));
        SdkController.stopServices(app);
        // Stopping the SDK cancels the daily job just as cancelJobs does.
        assertNull(scheduler.getPendingJob(53455));
    }
}

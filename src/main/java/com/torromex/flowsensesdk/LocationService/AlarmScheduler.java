/*
 * Schedules and cancels the repeating wake-up that drives location requests. On Lollipop and later
 * it uses a persisted JobScheduler job aimed at JobSchedulerService. On older versions it uses a
 * repeating AlarmManager alarm that starts the LocationIntent service. startPeriodicRequest picks
 * the mechanism by API level and also schedules the daily jobs, while stopAll cancels both the job
 * (on Lollipop and later) and the alarm. One shared instance from getInstance holds the
 * application context, and the registration methods only launch a RegisterDeviceTask with it.
 */
package com.torromex.flowsensesdk.LocationService;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.torromex.flowsensesdk.DailyJobs.DailyJobScheduler;

import app.core.SdkLog;
import app.tasks.RegisterDeviceTask;

import java.util.Calendar;

/**
 * This Class is used to manage the location request every number of intervals.
 */
public class AlarmScheduler {

    /**
     * Public and mutable, 60000 ms. It is the alarm repeat interval, the job's minimum latency and
     * the base of its linear backoff. A change affects only schedules created afterwards.
     */
    public static long INTERVAL_MS = 1000 * 60; //60 sec
    private Context context;
    private static AlarmScheduler instance = null;

    public AlarmScheduler(Context context) {
        this.context = context;
    }

    /**
     * The application context is stored, so the shared instance does not keep an Activity alive. A
     * context passed on later calls is ignored. Because the constructor is public, other instances
     * can still be made with any context.
     */
    public static synchronized AlarmScheduler getInstance(Context c) {
        if (instance == null) {
            instance = new AlarmScheduler(c.getApplicationContext());
        }
        return instance;
    }

    private void cancelAlarm() {
        Intent intent = new Intent(context, LocationIntent.class);
        // The alarm matches only with the same component and request code as startAlarm.
        // sender.cancel() also discards the PendingIntent itself, so the FLAG_NO_CREATE test in
        // startAlarm sees null afterwards.
        PendingIntent sender = PendingIntent.getService(context, 53453, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
        sender.cancel();
        Log.i("TorromexSDK", "Alarm was canceled");
    }

    private void startAlarm() {

        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, and that null is read
        // as "no alarm scheduled". It depends on cancelAlarm having cancelled the PendingIntent.
        boolean alarmNotRunning = (PendingIntent.getService(context, 53453,
                new Intent(context, LocationIntent.class), PendingIntent.FLAG_NO_CREATE) == null);
        String message = "Starting new Alarm";

        if (alarmNotRunning) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(context, LocationIntent.class);
            PendingIntent sender = PendingIntent.getService(context, 53453, intent, 0);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // The first trigger is about 3 seconds from now. Because the repeat is inexact, the
            // system may batch it, so the real spacing can exceed INTERVAL_MS.
            calendar.add(Calendar.SECOND, 3);
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    INTERVAL_MS, sender);

        } else {
            message = "Alarm is already running";
        }
        Log.i("TorromexSDK", message);
    }

    private void startJobScheduler() {
        Log.i("TorromexSDK", "Starting scheduler");
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job id must match the one in cancelJob. Minimum latency makes this a one-shot job
        // run no sooner than INTERVAL_MS, not a periodic job. A persisted job needs the
        // boot-completed permission, or schedule throws into the catch below.
        JobInfo.Builder builder = new JobInfo.Builder(53454,
                new ComponentName(context.getPackageName(), JobSchedulerService.class.getName()));
        builder.setMinimumLatency(INTERVAL_MS);
        builder.setBackoffCriteria(INTERVAL_MS, JobInfo.BACKOFF_POLICY_LINEAR);
        builder.setPersisted(true);
        JobInfo jobInfo = builder.build();

        try {
            scheduler.schedule(jobInfo);

            // Scheduling with an id that is already pending replaces that job, so this second
            // call's result decides the log. The result is 1 for success and 0 for failure.
            if (scheduler.schedule(builder.build()) <= 0) {
                Log.e("TorromexSDK", "Failed to start Periodic Location Request");
            }
        } catch (Exception e) {
            Log.e("TorromexSDK", "Failed to run JobScheduler");
        }
    }

    private void cancelJob() {
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Cancelling an id that is not scheduled does nothing.
            scheduler.cancel(53454);
            Log.i("TorromexSDK", "Periodic Request was canceled");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TorromexSDK", "Could not stop periodic request");
        }
    }

    /**
     * The alarm is cancelled on every API level, whichever path started the requests.
     */
    public void stopAll() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //Cancel Job Scheduler
            cancelJob();

        }

        //Cancel Alarm Scheduler
        cancelAlarm();
    }

    public void registerDevice(String userId, boolean useFakeAdId) {
        new RegisterDeviceTask(context, userId, useFakeAdId).execute();
    }

    public void registerDevice() {
        new RegisterDeviceTask(context).execute();
    }

    /**
     * The job path is taken on API 21 and up, and the alarm path below that.
     */
    public void startPeriodicRequest() {
        SdkLog.logByLevel(SdkLog.DEBUG, "Checking Android version before starting periodic request");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SdkLog.logByLevel(SdkLog.DEBUG, "Android Version is >= Lollipop");
            startJobScheduler();
        } else {
            startAlarm();
        }
        // Daily jobs are scheduled on both paths.
        DailyJobScheduler.scheduleJobs(context);
    }
}

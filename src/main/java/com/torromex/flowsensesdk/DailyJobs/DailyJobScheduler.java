package com.torromex.flowsensesdk.DailyJobs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

/**
 * Schedules the daily ping. Lollipop and above use a periodic AliveScheduler job, and older
 * versions use a repeating alarm to AliveAlarmIntent.
 */
public class DailyJobScheduler {

    /**
     * Used as the job's period and as the alarm's repeat interval.
     */
    public static long INTERVAL_MS = AlarmManager.INTERVAL_DAY;

    /**
     * Called on every periodic location request, so a job or alarm already registered is left as
     * it is; replacing it would restart its period and the ping would never come due.
     */
    public static void scheduleJobs(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startJobScheduler(context);
        } else {
            startAlarm(context);
        }
    }

    /**
     * On Lollipop and above, the job is cancelled. The alarm is always cancelled, which also
     * covers one started on an older version.
     */
    public static void cancelJobs(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cancelJob(context);
        }
        cancelAlarm(context);
    }

    private static void startJobScheduler(Context context) {
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Job id 53455 must match the id that cancelJob cancels.
            for (JobInfo pendingJob : scheduler.getAllPendingJobs()) {
                if (pendingJob.getId() == 53455) {
                    Log.i("TorromexSDK", "Daily job is already scheduled");
                    return;
                }
            }

            JobInfo.Builder builder = new JobInfo.Builder(53455,
                    new ComponentName(context.getPackageName(), AliveScheduler.class.getName()));
            builder.setPeriodic(INTERVAL_MS);
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            // A persisted job survives reboot, which requires the RECEIVE_BOOT_COMPLETED permission.
            builder.setPersisted(true);

            if (scheduler.schedule(builder.build()) <= 0) {
                Log.e("TorromexSDK", "Failed to start daily job");
            }
        } catch (Exception e) {
            Log.e("TorromexSDK", "Failed to run daily JobScheduler");
        }
    }

    private static void cancelJob(Context context) {
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            scheduler.cancel(53455);
            Log.i("TorromexSDK", "Daily job was canceled");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TorromexSDK", "Could not stop daily job");
        }
    }

    private static void startAlarm(Context context) {
        // Request code 53456 and the AliveAlarmIntent target must match those in cancelAlarm.
        Intent intent = new Intent(context, AliveAlarmIntent.class);
        if (PendingIntent.getService(context, 53456, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null) {
            Log.i("TorromexSDK", "Daily alarm is already running");
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent sender = PendingIntent.getService(context, 53456, intent, PendingIntent.FLAG_IMMUTABLE);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, 3);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                INTERVAL_MS, sender);
        Log.i("TorromexSDK", "Starting daily alarm");
    }

    private static void cancelAlarm(Context context) {
        PendingIntent sender = PendingIntent.getService(context, 53456,
                new Intent(context, AliveAlarmIntent.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (sender != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(sender);
            sender.cancel();
            Log.i("TorromexSDK", "Daily alarm was canceled");
        }
    }
}

/*
 * Receives geofence transitions from Google Play services location and turns them into SDK work. A
 * dwell stores the triggering ids in GeofenceStore and schedules a delayed check-in. On Lollipop
 * and later this is the CheckInScheduler job; before that it is an alarm for CheckInAlarmIntent,
 * and both read the ids back from the store. An exit sends a departure only for the geofence
 * SdkSettings marks as currently inside, after resetting the check-in state. Events with errors
 * and other transitions are logged and dropped.
 */
package com.torromex.flowsensesdk.LocationService;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import app.core.SdkLog;
import app.geofence.db.GeofenceDao;
import app.geofence.db.GeofenceDbHelper;
import app.error.ErrorReporter;
import app.location.HomeWorkLocationTask;
import app.payload.EventJsonBuilder;
import app.state.GeofenceStore;
import app.state.SdkSettings;
import app.tasks.DepartureTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SdkLog.logByLevel(SdkLog.DEBUG, "Geofence Broadcast");

        String myPackageName = context.getPackageName();
        // Broadcasts whose packageName extra is missing or names another package are ignored. A
        // missing extra becomes empty so the comparison cannot throw.
        String packageName = intent.getStringExtra("packageName");
        if (packageName == null) {
            packageName = "";
        }

        if (!myPackageName.equals(packageName)) {
            return;
        }

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            Log.e("GeoTrackKit", "Error at reading geofencing event");
            return;
        }
        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        // Only dwell and exit are acted on; enter and any other transition just log an error.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            List<Geofence> geofences = geofencingEvent.getTriggeringGeofences();
            String description = describeTransition(geofenceTransition, geofences, context);
            SdkLog.logByLevel(SdkLog.DEBUG, description);
        } else {
            Log.e("GeoTrackKit", "Transition is not of interest");
        }
    }

    /**
     * Collects the request ids of the triggering fences, runs the dwell or exit side effects, and
     * returns a log line such as "Entering a, b". Callers pass only dwell or exit, so the prefix
     * is always set.
     */
    private String describeTransition(int geofenceTransition, List<Geofence> geofences, Context context) {
        String geofenceTransitionDetails = null;
        ArrayList<String> triggeringGeofencesIdsList = new ArrayList<>();
        for (Geofence geofence : geofences ) {
            triggeringGeofencesIdsList.add(geofence.getRequestId());
        }

        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
            GeofenceStore geofenceStore = GeofenceStore.getInstance();
            // Ids are saved before scheduling so the delayed check-in finds them in the store.
            geofenceStore.addGeofences(triggeringGeofencesIdsList, context);

            // JobScheduler exists from Lollipop on; older versions fall back to AlarmManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                SdkLog.logByLevel(SdkLog.DEBUG, "Android Version is >= Lollipop");
                scheduleJob(context);
            } else {
                scheduleAlarm(context);
            }

            geofenceTransitionDetails = "Entering ";
        }else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            sendDeparture(context, triggeringGeofencesIdsList);
            geofenceTransitionDetails = "Exiting ";
        }
        return geofenceTransitionDetails + TextUtils.join(", ", triggeringGeofencesIdsList);
    }

    /**
     * Wakes CheckInAlarmIntent about 33 seconds from now: 3 s added to the calendar plus the 30
     * 000 ms polling delay. Request code 1578 with FLAG_UPDATE_CURRENT reuses one PendingIntent,
     * so a later dwell replaces the pending alarm.
     */
    private void scheduleAlarm(Context context) {
        // Intent that starts the check-in service
        Intent intent = new Intent(context, CheckInAlarmIntent.class);
        // Create a PendingIntent to be triggered when the alarm goes off
        final PendingIntent pIntent = PendingIntent.getService(context, 1578,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, 3);

        int pollingDelay = 1000 * 30;

        // Alarm fires 3 s plus the polling delay from now
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + pollingDelay,
                pIntent);
        // From Marshmallow the same time is also set with setExactAndAllowWhileIdle, which may
        // fire while the device is idle in Doze.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + pollingDelay,
                    pIntent);
        }
    }

    /**
     * Sends a departure only when the device is marked inside a geofence and that id is among the
     * exited ones. For example, being inside "home" and exiting ["work", "home"] sends, while
     * exiting ["work"] alone returns.
     */
    private void sendDeparture(Context context, ArrayList<String> depGeofences) {
        SdkSettings sdkSettings = SdkSettings.getInstance(context.getApplicationContext());
        String insideGeofence = sdkSettings.getInsideGeofence();

        if (!sdkSettings.isInsideGeofence()) {
            return;
        }

        boolean isEqual = false;
        for (String geofence : depGeofences) {
            if (insideGeofence.equals(geofence)) {
                isEqual = true;
                break;
            }
        }

        if (!isEqual) {
            return;
        }

        // The check-in state is reset before any lookup, so it stays reset even if the departure
        // below fails.
        sdkSettings.resetCheckIn();

        try {
            GeofenceDao geofenceDao = GeofenceDao.getInstance(GeofenceDbHelper.getInstance(context.getApplicationContext()));
            // The centroid covers all exited ids, not only the matched one.
            MonitoringData monitoringData = geofenceDao.queryByIds(depGeofences);

            double[] center = GeoIntersections.centroid(monitoringData.getPoints());
            Date date = new Date(System.currentTimeMillis());
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
            format.setTimeZone(TimeZone.getDefault());
            // The round trip through the formatter drops milliseconds before the time is formatted
            // for the payload.
            date = format.parse(format.format(date));
            EventJsonBuilder eventJsonBuilder = new EventJsonBuilder();
            String payload = eventJsonBuilder.buildLocationJsonRaw(String.valueOf(center[0]), String.valueOf(center[1]), format.format(date));
            new DepartureTask(payload, context, false).execute();

            // The reserved ids "home" and "work" also tell HomeWorkLocationTask that the device
            // left that place.
            if (sdkSettings.getInsideGeofence().equals("home")) {
                new HomeWorkLocationTask(context).exitHome();
            } else if (sdkSettings.getInsideGeofence().equals("work")) {
                new HomeWorkLocationTask(context).exitWork();
            }
        } catch (Exception e) {
            // Lookup, formatting and sending failures are reported and logged here; the reset
            // above is not undone.
            ErrorReporter.report(context, e);
            Log.e("GeoTrackKit", "Could not send departure" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Schedules CheckInScheduler under job id 1578 to run no sooner than 30 s from now. Scheduling
     * under the same id replaces a pending job, so repeated dwells push the check-in back.
     */
    private void scheduleJob(Context context) {
        JobScheduler jobScheduler =
                (JobScheduler)context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo.Builder builder =
                new JobInfo.Builder(1578, new ComponentName(context.getPackageName(),
                        CheckInScheduler.class.getName()));

        builder.setMinimumLatency(30000L);
        // linear backoff, only used if the job fails
        builder.setBackoffCriteria(30000L, JobInfo.BACKOFF_POLICY_LINEAR);
        // Persisted jobs are kept across a device reboot.
        builder.setPersisted(true);
        jobScheduler.schedule(builder.build());

        // schedule returns RESULT_SUCCESS (1) or RESULT_FAILURE (0), so a result of 0 or less logs
        // the failure.
        if (jobScheduler.schedule(builder.build()) <= 0) {
            Log.e("GeoTrackKit", "Failed to start checkin job scheduler");
        }
    }
}

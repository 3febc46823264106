/*
 * Performs the check-in for dwelled geofences when run through JobIntentService. Ids from
 * GeofenceStore are trimmed to 50, looked up in the geofence database, reduced to a centroid and a
 * minimum duration, and sent with UpdateCheckInTask. CheckInScheduler enqueues this work once the
 * delayed job set by GeofenceBroadcastReceiver fires, and CheckInAlarmIntent holds the same steps
 * for alarm starts. GeofenceStore's cache is cleared only after a payload was handed to the task.
 */
package com.torromex.flowsensesdk.LocationService;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import app.core.SdkLog;
import app.geofence.db.GeofenceDao;
import app.geofence.db.GeofenceDbHelper;
import app.error.ErrorReporter;
import app.payload.EventJsonBuilder;
import app.state.GeofenceStore;
import app.state.SdkSettings;
import app.tasks.UpdateCheckInTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class CheckInJobIntent extends JobIntentService {

    /**
     * Every enqueue for this class uses job id 1010; JobIntentService expects one fixed id per
     * service class.
     */
    static void enqueueWork(Context context, Intent work) {
        JobIntentService.enqueueWork(context, CheckInJobIntent.class, 1010, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        GeofenceStore geofenceStore = GeofenceStore.getInstance();
        ArrayList<String> geofences = geofenceStore.getGeofences(getApplicationContext());

        // An empty store means no dwell has been recorded, so the run ends without touching the
        // database.
        if (geofences.isEmpty()) {
            return;
        }

        // Query at most 50 geofences
        if (geofences.size() > 50) {
            // Copies the first 50 ids out of the sublist view; for example, 120 ids leave ids 0 to
            // 49.
            geofences = new ArrayList<>(geofences.subList(0, 50));
        }

        MonitoringData monitoredData = null;
        try {
            GeofenceDao geofenceDao = GeofenceDao.getInstance(GeofenceDbHelper.getInstance(getApplicationContext()));
            // Query errors are logged and swallowed, leaving monitoredData null so the method
            // returns below.
            monitoredData = geofenceDao.queryByIds(geofences);
        } catch (Exception e) {
            Log.e("GeoTrackKit", e.toString());
        }

        if (monitoredData == null || monitoredData.getPoints().isEmpty()) {
            return;
        } else {
            double center[] = GeoIntersections.centroid(monitoredData.getPoints());
            SdkLog.logByLevel(SdkLog.DEBUG, "Should checkin for " + monitoredData.getPoints().size() + " fences with center: " + center[0] + ", " + center[1]);

            long rightNow = System.currentTimeMillis();
            // The minimum duration is taken as seconds: 45 gives a time 45 000 ms before now.
            long checkinFirst = rightNow - monitoredData.getMinDuration() * 1000;

            Date date = new Date(checkinFirst);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
            format.setTimeZone(TimeZone.getDefault());
            String formattedDate = "";
            try {
                // The format-parse-format round trip yields a second-precision string with the
                // zone offset. On failure the error is reported and the date stays empty.
                formattedDate = format.format(format.parse(format.format(date)));
            } catch (Exception e) {
                ErrorReporter.report(getApplicationContext(), e);
                Log.e("GeoTrackKit", e.toString());
            }

            SdkSettings sdkSettings = SdkSettings.getInstance(getApplicationContext());
            // The check-in time is stored before the payload is built and sent.
            sdkSettings.setCheckInFirst(checkinFirst);
            EventJsonBuilder eventJsonBuilder = new EventJsonBuilder();
            final String payload = eventJsonBuilder.buildCheckinJson(monitoredData.getGroups(), center[0], center[1], monitoredData.getMinDuration(), formattedDate, getApplicationContext());

            // Unlike the alarm variant, the task is started straight from onHandleWork's worker
            // thread.
            new UpdateCheckInTask(getApplicationContext(), false).execute(payload);

            // Only reached when a payload was built, so failed lookups keep the ids for a later
            // run.
            geofenceStore.clearCache();
        }
    }
}

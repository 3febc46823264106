/*
 * Runs one check-in on the service's worker thread. It reads the dwelled geofence ids held by
 * GeofenceStore, loads their stored data, and builds a check-in payload around the fences'
 * centroid and minimum duration. The alarm that GeofenceBroadcastReceiver sets on pre-Lollipop
 * devices starts it, while CheckInJobIntent repeats the same steps under JobScheduler. The store's
 * cache is cleared only after a payload has been handed off, so an early return leaves the ids in
 * place.
 */
package com.torromex.flowsensesdk.LocationService;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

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

public class CheckInAlarmIntent extends IntentService {
    public CheckInAlarmIntent() {
        super("CheckInAlarmIntent");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofenceStore geofenceStore = GeofenceStore.getInstance();
        ArrayList<String> geofences = geofenceStore.getGeofences(getApplicationContext());

        // No geofence has been dwelled in, so there is nothing to query or send.
        if (geofences.isEmpty()) {
            return;
        }

        // Query at most 50 geofences
        if (geofences.size() > 50) {
            // The sublist is copied into a new list rather than kept as a view; for example, 73
            // stored ids are cut to the first 50 in store order.
            geofences = new ArrayList<>(geofences.subList(0, 50));
        }

        MonitoringData monitoredData = null;
        try {
            GeofenceDao geofenceDao = GeofenceDao.getInstance(GeofenceDbHelper.getInstance(getApplicationContext()));
            // A database failure is only logged and leaves monitoredData null, which ends the run
            // below.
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
            // The minimum duration is subtracted as seconds, so 120 puts the first check-in two
            // minutes before now.
            long checkinFirst = rightNow - monitoredData.getMinDuration() * 1000;

            Date date = new Date(checkinFirst);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
            format.setTimeZone(TimeZone.getDefault());
            String formattedDate = "";
            try {
                // Formats, parses and formats again, giving a second-precision string with the
                // zone offset. If this throws, the payload carries an empty date.
                formattedDate = format.format(format.parse(format.format(date)));
            } catch (Exception e) {
                ErrorReporter.report(getApplicationContext(), e);
                Log.e("GeoTrackKit", e.toString());
            }

            SdkSettings sdkSettings = SdkSettings.getInstance(getApplicationContext());
            // The first check-in time is saved before the payload is built or sent.
            sdkSettings.setCheckInFirst(checkinFirst);
            EventJsonBuilder eventJsonBuilder = new EventJsonBuilder();
            final String payload = eventJsonBuilder.buildCheckinJson(monitoredData.getGroups(), center[0], center[1], monitoredData.getMinDuration(), formattedDate, getApplicationContext());

            // The task is executed from a new thread rather than from the service's worker thread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    new UpdateCheckInTask(getApplicationContext(), false).execute(payload);
                }
            });
            thread.start();

            // Clearing only now means the next dwell starts from an empty set of ids.
            geofenceStore.clearCache();
        }
    }
}

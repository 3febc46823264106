/*
 * Refreshes the stored geofences when the last recorded insert or delete is not from today, at a
 * randomly delayed time. Each run first compares today's date with the insert and delete days
 * saved in default preferences, then requires a persona UUID. It next picks, or reuses, an
 * FSMustUpdateAt time up to four hours ahead and returns until that time passes. Only on Wi-Fi
 * does it start the fetch and removal tasks for the stale side, retry failed requests, and zero
 * FSMustUpdateAt so the next cycle draws a new time.
 */
package com.torromex.flowsensesdk.LocationService;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.preference.PreferenceManager;

import app.core.SdkLog;
import app.state.SdkSettings;
import app.tasks.FailedTaskResender;
import app.tasks.FetchGeofencesTask;
import app.tasks.RemoveGeofencesTask;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GetGeofencesJobIntent extends JobIntentService {

    static void enqueueWork(Context context) {
        // Every enqueue uses job id 1001 and a fresh explicit intent with no extras.
        JobIntentService.enqueueWork(context, GetGeofencesJobIntent.class, 1001, new Intent(context, GetGeofencesJobIntent.class));
    }

    @Override
    protected void onHandleWork(Intent intent) {
        try {
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            final SharedPreferences.Editor editor = pref.edit();
            // Missing keys default to 0, the epoch, which never matches today's date, so a first
            // run goes on to the checks below.
            long lastModifiedDelete = pref.getLong("FSLastModifiedDelete", 0);
            long lastModifiedInsert = pref.getLong("FSLastModifiedInsert", 0);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date = new Date();
            Date insertDate = new Date(lastModifiedInsert);
            Date deleteDate = new Date(lastModifiedDelete);

            String currentDate = sdf.format(date);
            String lastInsertDate = sdf.format(insertDate);
            String lastDeleteDate = sdf.format(deleteDate);

            // Dates compare as yyyy-MM-dd strings in the default zone; when both sides were
            // refreshed today the run ends.
            if (currentDate.equals(lastInsertDate) && currentDate.equals(lastDeleteDate)) {
                return;
            }

            SdkSettings sdkSettings = SdkSettings.getInstance(getApplicationContext());

            if (sdkSettings.getPersonaUuid() == null) {
                return;
            }

            long mustUpdateAt = pref.getLong("FSMustUpdateAt", 0);

            if (mustUpdateAt == 0) {
                SdkLog.logByLevel(SdkLog.DEBUG, "Setting mustUpdateAt");
                // random delay of up to four hours
                mustUpdateAt = new Date().getTime() + (int) (Math.random() * 14400001);
                editor.putLong("FSMustUpdateAt", mustUpdateAt);
                editor.apply();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                String someDate = dateFormat.format(new Date(mustUpdateAt));
                SdkLog.logByLevel(SdkLog.DEBUG, "Must update Geofences at: " + someDate);
            }

            // Until mustUpdateAt passes, each run returns here and the stored time is kept.
            if (date.getTime() < mustUpdateAt) {
                return;
            }

            SdkLog.logByLevel(SdkLog.DEBUG, "Should update geofences, check Internet conn");

            ConnectivityManager cm =
                    (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo net = null;

            if (cm != null) {
                net = cm.getActiveNetworkInfo();
            }

            // Only an active Wi-Fi connection proceeds. Offline or on another network type the
            // time stays set, so a later run past it tries again.
            if (net != null && net.isConnected() && net.getType() == ConnectivityManager.TYPE_WIFI) {
                SdkLog.logByLevel(SdkLog.DEBUG, "Connected to Internet, update data");
                // Fetch and removal run independently; for example, an insert done today with an
                // older delete starts only RemoveGeofencesTask.
                if (!currentDate.equals(lastInsertDate)) {
                    new FetchGeofencesTask(getApplicationContext()).execute();
                }
                if (!currentDate.equals(lastDeleteDate)) {
                    new RemoveGeofencesTask(getApplicationContext()).execute();
                }

                new FailedTaskResender().retryFailedRequests(getApplicationContext(), true);
                //update mustUpdateAt to 0 to compute it for next reset
                editor.putLong("FSMustUpdateAt", 0);
                editor.apply();
            }
        } catch (Exception e) {
            // Any exception ends the run with a log line; a null message is logged as "null".
            Log.e("GeoTrackKit", String.valueOf(e.getMessage()));
        }
    }
}

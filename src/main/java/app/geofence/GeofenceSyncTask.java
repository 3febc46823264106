/*
 * Stores the geofence records sent by the server in the local database on a background thread,
 * then registers the fences the database reports as near the stored location. doInBackground turns
 * each map into a GeofenceRegion and inserts it. It then stamps FSLastModifiedInsert in the
 * default preferences, reads the stored latitude and longitude, and asks the database for nearby
 * fences. onPostExecute hands that list to GeofenceManager on the main thread.
 */
package app.geofence;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.android.gms.location.Geofence;
import com.torromex.flowsensesdk.LocationService.GeofenceManager;

import app.core.SdkLog;
import app.error.ErrorReporter;
import app.geofence.db.GeofenceDao;
import app.geofence.db.GeofenceDbHelper;
import app.state.GeofenceRegion;
import app.state.LocationStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Stores the fences received from the server and registers the ones nearest the stored location.
 */
public class GeofenceSyncTask extends AsyncTask<Void, Void, ArrayList<Geofence>> {

    private Context context;
    private List fences;

    public GeofenceSyncTask(Context context, List fences) {
        this.context = context;
        this.fences = fences;
    }

    @Override
    protected ArrayList<Geofence> doInBackground(Void... params) {
        GeofenceDao geofenceDao = GeofenceDao.getInstance(GeofenceDbHelper.getInstance(context));

        // A null list stores nothing and leaves the insert time unchanged.
        if (fences != null) {
            try {
                for (int i = 0; i < fences.size(); i++) {
                    // Each element must be a Map with numeric north, south, east, west, type and
                    // min_duration. A missing key or wrong type throws, and the catch below
                    // reports it and stops further inserts. Earlier inserts stay stored and the
                    // timestamp is left unchanged.
                    Map fence = (Map) fences.get(i);
                    GeofenceRegion region = new GeofenceRegion(
                            (String) fence.get("id"),
                            ((Number) fence.get("north")).floatValue(),
                            ((Number) fence.get("south")).floatValue(),
                            ((Number) fence.get("east")).floatValue(),
                            ((Number) fence.get("west")).floatValue(),
                            (String) fence.get("action"),
                            ((Number) fence.get("type")).intValue(),
                            ((Number) fence.get("min_duration")).intValue());
                    geofenceDao.insert(region);
                }

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                // GeofenceUpdater compares this time with the update interval. It is written only
                // after every insert succeeded, so a failed batch is fetched again.
                editor.putLong("FSLastModifiedInsert", new Date().getTime());
                editor.apply();
                SdkLog.logByLevel(SdkLog.DEBUG, "Stored " + fences.size() + " geofences");
            } catch (Exception e) {
                ErrorReporter.report(context, e);
                Log.e("TorromexSDK", "Could not store geofences: " + e.toString());
            }
        }

        LocationStore locationStore = LocationStore.getInstance();
        // This step runs even when fences is null or storing failed, so fences already in the
        // database are still registered. It sits outside the catch, so a stored coordinate that is
        // not a number throws NumberFormatException from the task.
        double latitude = Double.parseDouble(locationStore.getLatitude(context));
        double longitude = Double.parseDouble(locationStore.getLongitude(context));
        return geofenceDao.queryNearby(latitude, longitude);
    }

    @Override
    protected void onPostExecute(ArrayList<Geofence> nearbyGeofences) {
        new GeofenceManager(context).addGeofences(nearbyGeofences);
    }
}

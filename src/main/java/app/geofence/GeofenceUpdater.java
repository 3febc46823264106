package app.geofence;

import android.content.Context;

import androidx.preference.PreferenceManager;

import app.config.ConfigStore;
import app.core.SdkLog;
import app.tasks.FetchGeofencesTask;

import java.util.Date;

/**
 * Fetches geofences again once the last stored set is older than the server's update interval.
 */
public class GeofenceUpdater {

    public static void refreshGeofencesIfStale(Context context) {
        long lastModifiedInsert = PreferenceManager.getDefaultSharedPreferences(context).getLong("FSLastModifiedInsert", 0);
        // 12 hours when the server never sent an interval.
        long updateInterval = ConfigStore.getLong("FsGeofenceUpdateFreq", 12 * 3600 * 1000, context);

        if (new Date().getTime() - lastModifiedInsert > updateInterval) {
            SdkLog.logByLevel(SdkLog.DEBUG, "Geofences are stale, requesting new ones");
            new FetchGeofencesTask(context).execute();
        }
    }
}

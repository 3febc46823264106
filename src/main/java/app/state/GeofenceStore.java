package app.state;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.core.SdkLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Manages the Geofences storage.
 */
public class GeofenceStore {

    /**
     * In-memory cache of geofence strings. It is null until the first add or load, and again after
     * clearCache.
     */
    private ArrayList<String> geofences;
    private static GeofenceStore instance = null;

    /**
     * Append Geofences to already existing Geofences.
     *
     * @param geofences List of Geofences to be appended.
     */
    public void addGeofences(ArrayList<String> geofences, Context appContext) {
        // Appends to the cache and then persists the whole cache. Without a prior load, only what
        // was added in this process is saved.
        if (this.geofences == null) {
            this.geofences = new ArrayList<>();
            SdkLog.logByLevel(SdkLog.DEBUG, "Inside Geofences was null");
        }

        this.geofences.addAll(geofences);

        saveGeofences(appContext, this.geofences);
    }

    public ArrayList<String> getGeofences(Context appContext) {
        return loadGeofences(appContext);
    }

    /**
     * Loads geofences from stored SharedPreferences.
     *
     * @param appContext Application context.
     * @return List of stored geofence strings.
     */
    private ArrayList<String> loadGeofences(Context appContext) {
        // Replaces the cache with the stored entries. Returns the cache itself, not a copy.
        this.geofences = new ArrayList<>();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        // Gets the geofencesSet from SharedPreferences.
        final Set<String> geofencesSet = prefs.getStringSet("FSGeofenceSet", null);

        if (geofencesSet != null) {
            this.geofences.addAll(geofencesSet);
        }

        return this.geofences;
    }

    /**
     * Stores geofences in SharedPreferences.
     *
     * @param appContext Application context.
     * @param geofences  Gets the geofencesSet to be stored.
     */
    private void saveGeofences(Context appContext, ArrayList<String> geofences) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        final SharedPreferences.Editor editor = prefs.edit();

        // A HashSet is used because putStringSet takes a Set. Duplicates collapse and insertion
        // order is not kept.
        final Set<String> set = new HashSet<>();
        set.addAll(geofences);
        editor.putStringSet("FSGeofenceSet", set);

        editor.apply();
    }

    /**
     * Clears memory geofencesStore cache.
     */
    public void clearCache() {
        // Only drops the in-memory list. The stored set stays, and the next load rebuilds from it.
        this.geofences = null;
    }

    public static synchronized GeofenceStore getInstance() {
        if (instance == null) {
            instance = new GeofenceStore();
        }
        return instance;
    }
}

/*
 * Holds the last known location. Latitude, longitude, time in milliseconds and a formatted date
 * are saved in default shared preferences. Accuracy and copies of the last coordinates set live
 * only in the single instance. The getters read preferences, so they see values saved before a
 * restart, while accuracy and toString show only what was set in this process.
 */
package app.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import app.error.ErrorReporter;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LocationStore implements Serializable {

    private static LocationStore instance = null;

    /**
     * Set alongside the stored values and read only by toString; the coordinate getters ignore
     * these fields.
     */
    private String latitude;
    private String longitude;
    /**
     * Not persisted, so it is 0 again in each new process until set.
     */
    private float accuracy;

    public static synchronized LocationStore getInstance() {
        if (instance == null) {
            instance = new LocationStore();
        }
        return instance;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public String getLocationDate(Context appContext) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // The default is the epoch written in the same pattern setLocationDate uses, so callers
        // can parse either form the same way.
        return sharedPrefs.getString("FSLocationDate", "1970-01-01 00:00:00 Z");
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public void setUnusedCount(int count) {
    }

    public void setLongTime(long longTime, Context appContext) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("FSLocationLongTime", longTime);
        editor.apply();
    }

    public void logTime(Long time) {

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        String fixTime = timeFormat.format(time);

    }

    public void setLocationDate(Long locationDate, Context appContext) {
        // No locale is given, so the output follows the device's default locale.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        dateFormat.setTimeZone(TimeZone.getDefault());

        String currentDateTimeString;

        try {
            // locationDate is epoch milliseconds, formatted in the device zone to second
            // precision; a null value makes format throw, which lands in the catch.
            String date = dateFormat.format(locationDate);

            Date d = dateFormat.parse(date);

            currentDateTimeString = dateFormat.format(d);

        } catch (Exception e) {
            ErrorReporter.report(appContext, e);
            Log.e("GeoKit", e.toString());
            // On failure an empty string is stored over any earlier date, and getLocationDate then
            // returns that empty string instead of its default.
            currentDateTimeString = "";
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("FSLocationDate", currentDateTimeString);
        editor.apply();
    }

    public void setLatitude(String lat, Context appContext) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("FSLocationLat", lat);
        editor.apply();
        this.latitude = lat;
    }

    public String getLatitude(Context appContext) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Coordinates are kept as text; "0.0" is returned until a location has been saved.
        return sharedPrefs.getString("FSLocationLat", "0.0");
    }

    public void setLongitude(String longit, Context appContext) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("FSLocationLon", longit);
        editor.apply();
        this.longitude = longit;
    }

    public long getLongTime(Context appContext) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Returns 0 until a time has been stored.
        return sharedPrefs.getLong("FSLocationLongTime", 0);
    }

    public String getLongitude(Context appContext) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return sharedPrefs.getString("FSLocationLon", "0.0");
    }

    @Override
    public String toString() {
        // Uses the in-memory copies, so a coordinate not set in this process prints as null.
        return latitude + "\u00ba / " + longitude + "\u00ba";
    }
}

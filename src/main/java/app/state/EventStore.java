/*
 * Keeps the state of one tracked event in default shared preferences: start and end timestamps as
 * text, position and sigma as floats, a long time value, an ongoing flag and a points counter.
 * Each getter reads preferences afresh and each setter writes one key with apply, so a write is
 * visible to the next read in the same process. getEventDurationSeconds derives the event length
 * from the two stored timestamps. resetEvent clears only the ongoing flag and the points.
 */
package app.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import app.error.ErrorReporter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class EventStore {
    private static EventStore instance;
    private Context appContext;
    /**
     * Mirrors the last points value written through this instance; getEventPoints reads
     * preferences, not this field.
     */
    private int points = 0;

    private EventStore(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized EventStore getInstance(Context appContext) {
        if (instance == null) {
            instance = new EventStore(appContext.getApplicationContext());
        }
        return instance;
    }

    public long getEventDurationSeconds() {
        long seconds;

        try {
            // Both timestamps must be stored in exactly this pattern: year-month-day,
            // hours:minutes:seconds, then a numeric zone offset.
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
            // When the text carries an offset, that offset decides the parsed instant.
            dateFormat.setTimeZone(TimeZone.getDefault());

            // If either timestamp is unset, parse receives null and throws. The catch then reports
            // the error and returns -1, as it does for text that does not match the pattern.
            Date startParse = dateFormat.parse(getEventStart());
            Date endParse = dateFormat.parse(getEventEnd());
            Long diff = endParse.getTime() - startParse.getTime();
            // Integer division truncates: a start at 10:00:00 and an end at 10:01:30.5 differ by
            // 90500 ms, giving 90 seconds. An end earlier than the start gives a negative result.
            seconds = diff / 1000;
        } catch (Exception e) {
            ErrorReporter.report(appContext, e);
            Log.e("GeoKit", e.toString());
            seconds = -1;
        }

        return seconds;
    }

    public String getEventEnd() {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getString("FSEventEnd", null);
    }

    public double getEventLatitude() {
        // Coordinates are kept as float, so a double passed to the setter keeps only about seven
        // significant digits.
        return PreferenceManager.getDefaultSharedPreferences(appContext).getFloat("FSEventLatitude", 0.0f);
    }

    public long getEventLongTime() {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getLong("FSEventLongTime", 0);
    }

    public double getEventLongitude() {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getFloat("FSEventLongitude", 0.0f);
    }

    public int getEventPoints() {
        // Returns 0 until a value has been stored.
        return PreferenceManager.getDefaultSharedPreferences(appContext).getInt("EventPoints", 0);
    }

    public double getEventSigma() {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getFloat("FSEventSigma", 0.0f);
    }

    public String getEventStart() {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getString("FSEventStart", null);
    }

    public void incrementEventPoints() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Builds on the stored count rather than the field, so counting continues from the saved
        // value after a process restart.
        points = prefs.getInt("EventPoints", 0) + 1;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("EventPoints", points);
        // apply writes to disk in the background, but the new value is already visible in memory
        // to the next read.
        editor.apply();
    }

    public boolean isEventOngoing() {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("FSEventOngoing", false);
    }

    public void resetEvent() {
        this.setEventOngoing(false);
        // Start, end, position, sigma and long time keep their stored values.
        this.setEventPoints(0);
    }

    public void setEventEnd(String eventEnd) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        editor.putString("FSEventEnd", eventEnd);
        editor.apply();
    }

    public void setEventLatitude(double eventLatitude) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        editor.putFloat("FSEventLatitude", (float) eventLatitude);
        editor.apply();
    }

    public void setEventLongTime(long eventLongTime) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        editor.putLong("FSEventLongTime", eventLongTime);
        editor.apply();
    }

    public void setEventLongitude(double eventLongitude) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        editor.putFloat("FSEventLongitude", (float) eventLongitude);
        editor.apply();
    }

    public void setEventOngoing(boolean eventOngoing) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        editor.putBoolean("FSEventOngoing", eventOngoing);
        editor.apply();
    }

    public void setEventPoints(int eventPoints) {
        // Updates the in-memory copy as well as the stored value.
        points = eventPoints;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        editor.putInt("EventPoints", eventPoints);
        editor.apply();
    }

    public void setEventSigma(double eventSigma) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        editor.putFloat("FSEventSigma", (float) eventSigma);
        editor.apply();
    }

    public void setEventStart(String eventStart) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        editor.putString("FSEventStart", eventStart);
        editor.apply();
    }
}

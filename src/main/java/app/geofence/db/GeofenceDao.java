/*
 * Stores rectangular geofences in the SQLite table from GeofenceDbHelper and answers location
 * queries against them. Rows are added or replaced through insert, and handleLocation and
 * queryIdsAt find the rows whose N/S/E/W bounds strictly contain an event's coordinates.
 * handleLocation also drives check-ins and departures, updating the check-in start time, current
 * geofence and stop flag in SdkSettings and starting UpdateCheckInTask, DepartureTask or the home
 * and work hooks. queryNearby turns the closest qualifying rows into geofences, and queryByIds
 * gathers coordinates and actions for a set of ids into MonitoringData.
 */
package app.geofence.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torromex.flowsensesdk.LocationService.GeofenceManager;
import com.torromex.flowsensesdk.LocationService.MonitoringData;

import app.state.EventStore;
import app.state.GeofenceRegion;
import app.state.SdkSettings;
import app.tasks.DepartureTask;
import app.tasks.UpdateCheckInTask;
import app.core.SdkLog;
import app.payload.EventJsonBuilder;
import app.location.HomeWorkLocationTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class GeofenceDao {

    private final GeofenceDbHelper dbHelper;
    private static GeofenceDao instance;

    public GeofenceDao(GeofenceDbHelper helper) {
        dbHelper = helper;
    }

    /**
     * Returns one shared instance; the helper passed on later calls is ignored once the instance
     * exists.
     */
    public static synchronized GeofenceDao getInstance(GeofenceDbHelper helper) {
        if (instance == null)
            instance = new GeofenceDao(helper);
        return instance;
    }

    public void clearTable() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Deletes every row and closes the connection; SQLiteOpenHelper opens a new one on the
        // next get*Database call.
        db.execSQL("delete from " + GeofenceDbHelper.getTableName());
        db.close();
    }

    public long insert(GeofenceRegion region) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Rows are keyed by (id, action), so a region with an existing pair replaces that row,
        // while the same id with another action adds a second row. Returns the new row id, or -1
        // on error.
        return db.insertWithOnConflict(GeofenceDbHelper.getTableName(), null, toContentValues(region), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public ArrayList<String> queryIdsAt(EventStore eventStore) {
        ArrayList<String> geofencesFound = new ArrayList<>();

        float eventLat = (float) eventStore.getEventLatitude();
        float eventLon = (float) eventStore.getEventLongitude();

        // Only the exact point 0,0 counts as no location and returns an empty list; a 0 latitude
        // with a nonzero longitude is still queried.
        if (eventLat == 0.0f && eventLon == 0.0f)
            return geofencesFound;

        // The inequalities are strict: with N=10, S=9, E=5, W=4 an event at 9.5, 4.5 matches,
        // while one at latitude exactly 9.0 lies on the edge and does not.
        String selectQuery =
                "SELECT * FROM " + GeofenceDbHelper.getTableName() + " " +
                        "WHERE" +
                        " N > " + eventLat +
                        " AND S < " + eventLat +
                        " AND E > " + eventLon +
                        " AND W < " + eventLon + ";";

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                String id = cursor.getString(cursor.getColumnIndex("id"));

                geofencesFound.add(id);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return geofencesFound;
    }

    public boolean isEmpty() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // count(*) always yields one row, so moveToFirst needs no check; the table is empty when
        // that count is 0.
        Cursor mCursor = db.rawQuery("SELECT count(*) FROM " + GeofenceDbHelper.getTableName(), null);
        mCursor.moveToFirst();
        int count = mCursor.getInt(0);
        mCursor.close();
        return count <= 0;
    }

    /**
     * Matches the event location against the stored geofence bounds, sends check-ins
     * while inside a geofence and a departure once no stored geofence contains it.
     */
    public void handleLocation(EventStore eventStore, Context context) {
        boolean stopSendingCheckIn = SdkSettings.getInstance(context).isStopSendingCheckIn();
        // Read before the loop. stillInsideGeofence compares against the geofence stored by an
        // earlier event, not one set in this loop.
        String insideGeofence = SdkSettings.getInstance(context).getInsideGeofence();
        SdkSettings settings = SdkSettings.getInstance(context);

        // Unlike queryIdsAt, a 0,0 location is not skipped here and is matched like any other
        // point.
        float eventLat = (float) eventStore.getEventLatitude();
        float eventLon = (float) eventStore.getEventLongitude();

        // This is the same strict box test as queryIdsAt; an id stored with several actions
        // matches once per action.
        String selectQuery =
                "SELECT * FROM " + GeofenceDbHelper.getTableName() + " " +
                        "WHERE" +
                        " N > " + eventLat +
                        " AND S < " + eventLat +
                        " AND E > " + eventLon +
                        " AND W < " + eventLon + ";";

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        HashMap<String, ArrayList<String>> idsPerAction = new HashMap<>();

        if (cursor.moveToFirst()) {
            // Any match starts a check-in period; its start time is set from the event only if
            // none is stored yet (0).
            if (settings.getCheckInFirst() == 0)
                settings.setCheckInFirst(eventStore.getEventLongTime());
            boolean stillInsideGeofence = false;
            do {
                String id = cursor.getString(cursor.getColumnIndex("id"));
                String action = cursor.getString(cursor.getColumnIndex("action"));

                // Groups matched ids by their action, e.g. rows (a, x), (b, x), (c, y) give {x:
                // [a, b], y: [c]}, the map the check-in JSON is built from.
                ArrayList<String> ids = idsPerAction.get(action);
                if (ids == null) ids = new ArrayList<>();
                ids.add(id);
                idsPerAction.put(action, ids);

                if (insideGeofence.equals(id))
                    stillInsideGeofence = true;

                // Enter hooks fire only while settings report not being inside a geofence, and
                // each home or work row then becomes the stored current geofence, so with both
                // matched the later row wins.
                if (id.equals("home")) {
                    if (!settings.isInsideGeofence()) {
                        HomeWorkLocationTask homeWorkLocationTask = new HomeWorkLocationTask(context);
                        homeWorkLocationTask.enterHome();
                    }
                } else if (id.equals("work")) {
                    if (!settings.isInsideGeofence()) {
                        HomeWorkLocationTask homeWorkLocationTask = new HomeWorkLocationTask(context);
                        homeWorkLocationTask.enterWork();
                    }
                } else {
                    // only "home" and "work" are stored as the current geofence
                    continue;
                }
                settings.setInsideGeofence(id);
            }
            while (cursor.moveToNext());

            // With check-ins stopped, one is sent only when the earlier stored geofence is no
            // longer among the matches, which also clears the stop flag and restarts the period at
            // the event time; if it still matches, nothing is sent. With check-ins not stopped,
            // every matching event sends one.
            if (stopSendingCheckIn && !stillInsideGeofence) {
                settings.setStopSendingCheckIn(false);
                settings.setCheckInFirst(eventStore.getEventLongTime());
                String json = new EventJsonBuilder().buildCheckinJsonWithElapsed(idsPerAction, eventStore, context);
                UpdateCheckInTask updateCheckInTask = new UpdateCheckInTask(context, false);
                updateCheckInTask.execute(json);
            } else if (!stopSendingCheckIn) {
                SdkLog.logByLevel(SdkLog.DEBUG, "Stop sending check-ins is false");
                String json = new EventJsonBuilder().buildCheckinJsonWithElapsed(idsPerAction, eventStore, context);
                UpdateCheckInTask updateCheckInTask = new UpdateCheckInTask(context, false);
                updateCheckInTask.execute(json);
            }

        } else {

            SdkLog.logByLevel(SdkLog.DEBUG, "EVENT POINTS IS : " + EventStore.getInstance(context).getEventPoints());
            // No row contains the event, so a departure is sent only if settings report being
            // inside a geofence, after the check-in state is reset.
            if (settings.isInsideGeofence()) {
                settings.resetCheckIn();
                String json = new EventJsonBuilder().buildLocationJson(eventStore);
                DepartureTask checkTask = new DepartureTask(json, context, false);
                checkTask.execute();
                // The exit hook is chosen from the geofence id as read after resetCheckIn; any
                // other id runs no hook.
                if (settings.getInsideGeofence().equals("home")) {
                    HomeWorkLocationTask homeWorkLocationTask = new HomeWorkLocationTask(context);
                    homeWorkLocationTask.exitHome();
                } else if (settings.getInsideGeofence().equals("work")) {
                    HomeWorkLocationTask homeWorkLocationTask = new HomeWorkLocationTask(context);
                    homeWorkLocationTask.exitWork();
                }
            }
        }
        cursor.close();
    }

    /**
     * Removes every row with this id, whatever its action; errors are logged, not thrown.
     */
    public void deleteById(String id) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            int count = db.delete(GeofenceDbHelper.getTableName(), "id=?", new String[]{id});
            SdkLog.logByLevel(SdkLog.DEBUG, "Deleted entry " + count + " of database");
        } catch (Exception e) {
            Log.e("ExampleSDK", "Error when deleting entry from DB");
        }
    }

    public ArrayList<com.google.android.gms.location.Geofence> queryNearby(double locationLat, double locationLong) {
        ArrayList<com.google.android.gms.location.Geofence> geofencingList = null;

        // Orders rows by squared distance in degrees from the given point, e.g. a row 0.3 north
        // and 0.4 east scores 0.09 + 0.16 = 0.25; Locale.US keeps the decimal separator a dot in
        // the SQL.
        String distanceFunction = String.format(Locale.US, "((LAT-(%f))*(LAT-(%f))) + ((LON - (%f))*(LON - (%f)))", locationLat, locationLat, locationLong, locationLong);

        // Only rows whose type column is 0, with minDuration below 176 and RADIUS above 124,
        // qualify, and at most the 90 closest are returned.
        String selectQuery =
                "SELECT * FROM " + GeofenceDbHelper.getTableName() + " " +
                        " WHERE" +
                        " " +
                        "(torromex = 0 AND minDuration < 176 AND RADIUS > 124)" +
                        " ORDER BY " +
                        distanceFunction +
                        "  ASC LIMIT 90" +
                        ";";

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // Returns null, not an empty list, when no row qualifies; minDuration is scaled by 1000
        // before the geofence is built, e.g. 60 becomes 60000.
        if (cursor.moveToFirst()) {
            do {
                if (geofencingList == null) geofencingList = new ArrayList<>();

                String geofenceId = cursor.getString(cursor.getColumnIndex("id"));
                double geofenceLat = cursor.getDouble(cursor.getColumnIndex("LAT"));
                double geofenceLong = cursor.getDouble(cursor.getColumnIndex("LON"));
                int geofenceRadius = cursor.getInt(cursor.getColumnIndex("RADIUS"));
                int geofenceDuration = cursor.getInt(cursor.getColumnIndex("minDuration")) * 1000;

                geofencingList.add(GeofenceManager.buildGeofence(geofenceId, geofenceLat, geofenceLong, geofenceRadius, geofenceDuration));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return geofencingList;
    }

    public MonitoringData queryByIds(ArrayList<String> ids) {
        ArrayList<double[]> coordinates = new ArrayList<>();
        // An empty id list returns null; otherwise a MonitoringData is always built, with empty
        // collections if no row matches.
        if (ids.isEmpty()) return null;
        String selection = " id = ";

        String selectQuery =
                "SELECT * FROM " + GeofenceDbHelper.getTableName() + " " +
                        "WHERE" +
                        " (";

        // count marks the last id, which closes the parenthesis: ids a and b give WHERE ( id = 'a'
        // OR id = 'b');
        int count = 1;
        HashMap<String, ArrayList<String>> idsPerAction = new HashMap<>();
        // Starts at 60 and is overwritten by each row read, so the result carries the minDuration
        // of the last row, or 60 when none matches.
        int minDuration = 60;
        // ids are escaped as SQL string literals
        for (String id : ids) {
            if (count == ids.size())
                selectQuery += selection + DatabaseUtils.sqlEscapeString(String.valueOf(id)) + ");";
            else
                selectQuery += selection + DatabaseUtils.sqlEscapeString(String.valueOf(id)) + " OR";
            count++;
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                String id = cursor.getString(cursor.getColumnIndex("id"));
                String action = cursor.getString(cursor.getColumnIndex("action"));

                ArrayList<String> actionIds = idsPerAction.get(action);
                if (actionIds == null) actionIds = new ArrayList<>();
                actionIds.add(id);
                idsPerAction.put(action, actionIds);

                minDuration = cursor.getInt(cursor.getColumnIndex("minDuration"));

                double lat = cursor.getDouble(cursor.getColumnIndex("LAT"));
                double lon = cursor.getDouble(cursor.getColumnIndex("LON"));
                int radius = cursor.getInt(cursor.getColumnIndex("RADIUS"));

                double[] coordinateData = {lat, lon, radius};

                coordinates.add(coordinateData);
            } while (cursor.moveToNext());
        }
        MonitoringData monitoringData = new MonitoringData(coordinates, idsPerAction, minDuration);
        cursor.close();
        return monitoringData;
    }

    /**
     * latitude1 and latitude2 fill the N and S bounds and longitude1 and longitude2 the E and W
     * bounds used by the box queries; getType fills the column that queryNearby requires to be 0.
     */
    private ContentValues toContentValues(GeofenceRegion region) {
        ContentValues cv = new ContentValues();
        cv.put("id", region.getId());
        cv.put("N", region.getLatitude1());
        cv.put("S", region.getLatitude2());
        cv.put("E", region.getLongitude1());
        cv.put("W", region.getLongitude2());
        cv.put("action", region.getAction());
        cv.put("RADIUS", region.getRadius());
        cv.put("LAT", region.getCenterLatitude());
        cv.put("LON", region.getCenterLongitude());
        cv.put("torromex", region.getType());
        cv.put("minDuration", region.getMinDuration());
        return cv;
    }
}

/*
 * Creates the geofence table when the database is first opened and hands GeofenceDao its
 * connections.
 */
package app.geofence.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Singleton class that provides access to a SQLite database
 * where geofences are saved
 */
public class GeofenceDbHelper extends SQLiteOpenHelper {
    public static int DB_VERSION = 2;
    public static String DB_NAME = "TorromexGeofencesDB";
    private static String TABLE_NAME = "GeofencesTable";
    private static GeofenceDbHelper instance;

    public GeofenceDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Keeps the application context, so the shared helper does not hold on to the caller's
     * context.
     */
    public static synchronized GeofenceDbHelper getInstance(Context context) {
        if (instance == null)
            instance = new GeofenceDbHelper(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each row holds N/S/E/W bounds, a LAT/LON centre with RADIUS, an action, a type and
        // minDuration; the key is (id, action), so one id may appear once per action.
        String createTableQuery = "CREATE TABLE " + TABLE_NAME + " " +
                "(id TEXT, " +
                "N REAL, " +
                "S REAL, " +
                "E REAL, " +
                "W REAL, " +
                "action TEXT, " +
                "LAT REAL, " +
                "LON REAL, " +
                "RADIUS INTEGER, " +
                "torromex INTEGER, " +
                "minDuration INTEGER, " +
                "PRIMARY KEY(id, action)" +
                ");";
        db.execSQL(createTableQuery);
    }

    /**
     * Version 2 is passed to the open helper; opening an older database runs this method, which
     * leaves the existing table unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

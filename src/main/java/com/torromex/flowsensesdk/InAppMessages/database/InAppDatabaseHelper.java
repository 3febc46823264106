/*
 * Creates and upgrades the SQLite database that holds in-app messages and a log of their views.
 * The messages table has one row per message id, with JSON lists and objects stored as text and
 * view limits split into global, category and message columns. The usage table gets one
 * unconstrained row per logged view. getInstance shares one helper built on the application
 * context.
 */
package com.torromex.flowsensesdk.InAppMessages.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class InAppDatabaseHelper extends SQLiteOpenHelper {

    public static String databaseName = "TorromexInAppDB";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs. A new column
     * therefore needs both an entry in onCreate and an ALTER step in onUpgrade.
     */
    public static int databaseVersion = 4;
    private static InAppDatabaseHelper instance; // Singleton instance
    private static String messagesTableName = "InAppsTable";
    private static String usageTableName = "InAppsUsageTable";

    public InAppDatabaseHelper(Context context) {
        super(context, databaseName, null, databaseVersion);
    }

    public static synchronized InAppDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new InAppDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    public static String getUsageTableName() {
        return usageTableName;
    }

    public static String getMessagesTableName() { return messagesTableName; }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Fresh installs get every column here, including theme_color and close_button_position,
        // so onUpgrade only matters for databases created at an older version.
        String create_in_apps_table = "CREATE TABLE "
                + messagesTableName
                + " (id TEXT, name TEXT, type TEXT, must_validate INTEGER, startup INTEGER, " +
                "in_app_events TEXT, days_and_time TEXT, background_color TEXT, " +
                "theme_color TEXT, background_url TEXT, close_button_position TEXT, html_url TEXT, " +
                "start_sending REAL, stop_sending REAL, disallowed_views TEXT, poi_ids TEXT, " +
                "priority INTEGER, timeout INTEGER, in_app_content TEXT, category TEXT, " +
                "g_timedelta INTEGER, g_max_views_per_timedelta INTEGER, g_max_views_per_session INTEGER, " +
                "c_timedelta INTEGER, c_max_views_per_timedelta INTEGER, c_max_views_per_session INTEGER, " +
                "m_timedelta INTEGER, m_max_views_per_timedelta INTEGER, m_max_views_per_session INTEGER, " +
                "PRIMARY KEY(id));";

        // There is no key or unique constraint, so repeated views of the same message are stored
        // as separate rows.
        String create_in_apps_usage_table = "CREATE TABLE "
                + usageTableName + " (id TEXT, date_viewed REAL, category TEXT, session_id TEXT);";

        db.execSQL(create_in_apps_table);
        db.execSQL(create_in_apps_usage_table);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion <= 2 && newVersion > oldVersion) {
            // Versions up to 2 lack the theme_color column
            db.execSQL("ALTER TABLE " + messagesTableName + " ADD COLUMN theme_color TEXT");
        }

        // The two checks are not exclusive: from version 2 both ALTER statements run, and from
        // version 3 only this one does.
        if (oldVersion <= 3 && newVersion > oldVersion) {
            // Versions up to 3 lack the close_button_position column
            db.execSQL("ALTER TABLE " + messagesTableName + " ADD COLUMN close_button_position TEXT");
        }
    }
}

/*
 * Creates and opens the SQLite database behind the key/value settings. It hands out one shared
 * helper built on the application context, so every caller uses the same database. The table is
 * created once, when the database file is first made.
 */
package app.settings;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class KeyValueDbHelper extends SQLiteOpenHelper {
    public static int DB_VERSION = 2;
    public static String DB_NAME = "TorromexKeyValuesDB";
    private static KeyValueDbHelper instance = null;
    private static String TABLE_NAME = "KeyValuesTable";

    public KeyValueDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized KeyValueDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new KeyValueDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    public static String getTableName(){
        return TABLE_NAME;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // The primary key on key is what lets the store's replace-on-conflict insert overwrite the
        // existing row for that key instead of adding a second one.
        final String CREATE_KEY_VALUES_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (key TEXT PRIMARY KEY, value TEXT, type REAL, unsent REAL);";

        db.execSQL(CREATE_KEY_VALUES_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}

/*
 * Reads and writes rows of the key/value table through the shared database helper, keeping one
 * store instance for the process. Every insert replaces the row for its key and flags it unsent.
 * getUnsentEntries collects the flagged rows grouped by type code for upload, and markAllSent
 * clears the flag on all of them. A row's type code (0 string, 1 boolean, 2 number, 3 into
 * key_dates) decides how its text value is converted when grouped.
 */
package app.settings;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.core.SdkLog;

import java.util.HashMap;
import java.util.Map;

public class KeyValueStore {

    private static KeyValueStore instance = null;
    private final KeyValueDbHelper dbHelper;

    public KeyValueStore(KeyValueDbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }


    private ContentValues buildValues(String key, String value, int type, int unsent) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        values.put("type", type);
        values.put("unsent", unsent);
        return values;
    }

    /**
     * The helper passed on the first call is kept; later calls get that same instance whatever
     * helper they pass.
     */
    public static synchronized KeyValueStore getInstance(KeyValueDbHelper dbHelper) {
        if (instance == null) {
            instance = new KeyValueStore(dbHelper);
        }
        return instance;
    }

    public long insert(String key, String value, int type) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // unsent is always 1 here, so any write, even of an unchanged value, queues the key for
        // the next upload.
        final ContentValues values = buildValues(key, value, type, 1);

        // REPLACE removes the existing row with the same key and inserts the new one; the return
        // is the new row id, or -1 on error.
        return db.insertWithOnConflict(KeyValueDbHelper.getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public HashMap<String, Object> query(String key) {

        final String QUERY = "SELECT value, type, unsent FROM " + KeyValueDbHelper.getTableName() +

                " WHERE key = ?;";

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // String.valueOf turns a null key into the text "null", which is then bound as an ordinary
        // parameter.
        final Cursor cursor = db.rawQuery(QUERY, new String[]{String.valueOf(key)});

        HashMap<String, Object> keyValue = new HashMap<>();
        // key is the primary key, so at most one row matches. An unknown key leaves the map empty,
        // which callers test with isEmpty.
        if (cursor.moveToFirst()) {

            while (!cursor.isAfterLast()) {
                final String value = cursor.getString(cursor.getColumnIndex("value"));
                // type and unsent are read with getInt, so they land in the map as Integer
                // objects, matching the casts callers make.
                final int type = cursor.getInt(cursor.getColumnIndex("type"));
                final int unsent = cursor.getInt(cursor.getColumnIndex("unsent"));

                keyValue.put("value", value);
                keyValue.put("type", type);
                keyValue.put("unsent", unsent);

                cursor.moveToNext();

            }
        }
        cursor.close();

        return keyValue;
    }

    public HashMap<String, HashMap<String, Object>> getUnsentEntries() {

        final String QUERY = "SELECT * FROM " + KeyValueDbHelper.getTableName() + " WHERE unsent = 1;";

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        final Cursor cursor = db.rawQuery(QUERY, null);

        // Groups the unsent entries by their value type.
        HashMap<String, HashMap<String, Object>> dataMap = new HashMap<>();
        // The four group maps are only created when at least one unsent row exists; with none, the
        // result is an empty map with no groups at all.
        if (cursor.moveToFirst()) {

            dataMap.put("key_values", new HashMap<String, Object>());
            dataMap.put("key_booleans", new HashMap<String, Object>());
            dataMap.put("key_numbers", new HashMap<String, Object>());
            dataMap.put("key_dates", new HashMap<String, Object>());

            while (!cursor.isAfterLast()) {
                HashMap<String, Object> keyValue = new HashMap<>();

                final String key = cursor.getString(cursor.getColumnIndex("key"));

                Object value = cursor.getString(cursor.getColumnIndex("value"));
                final int type = cursor.getInt(cursor.getColumnIndex("type"));

                // A type code outside 0 to 3 matches no case, so that row is left out of the
                // result.
                switch (type) {
                    case 0:
                        Map<String, Object> tempMap = dataMap.get("key_values");
                        tempMap.put(key, value);
                        break;
                    case 1:
                        tempMap = dataMap.get("key_booleans");
                        value = Boolean.valueOf((String) value);
                        tempMap.put(key, value);
                        break;
                    case 2:
                        tempMap = dataMap.get("key_numbers");
                        // Number values are parsed from their text; text that is not a decimal
                        // number throws NumberFormatException out of this method.
                        value = Double.valueOf((String) value);
                        tempMap.put(key, value);
                        break;
                    case 3:
                        tempMap = dataMap.get("key_dates");
                        tempMap.put(key, value);
                        break;
                }
                cursor.moveToNext();
            }
        }
        cursor.close();

        return dataMap;
    }

    public void markAllSent() {
        String tableName = KeyValueDbHelper.getTableName();
        SQLiteDatabase db = dbHelper.getWritableDatabase(); // helper is object extends SQLiteOpenHelper
        ContentValues values = new ContentValues();
        values.put("unsent", 0);
        // One statement clears the flag on every unsent row; count is the number of rows changed.
        int count = db.update(tableName, values, "unsent = 1", null);
        // The helper reopens the database on the next getWritableDatabase or getReadableDatabase
        // call.
        db.close();

        SdkLog.logByLevel(SdkLog.DEBUG, count > 0 ? "Updated unsent to false for all entries" : "No entries found on Key Values DB");
    }
}

/*
 * Reads and writes in-app messages and their view history through InAppDatabaseHelper.
 * saveOrUpdateMessage flattens message records from the server into the messages table. The query
 * methods rebuild InAppMessage objects from rows whose sending window contains the current time,
 * ordered by descending priority. recordView logs each shown message, and the count methods return
 * how many logged views fall within a recent number of seconds or within a session, across all
 * messages, one category or one message id. All times are epoch milliseconds, and the delete
 * methods prune old views and expired or removed messages.
 */
package com.torromex.flowsensesdk.InAppMessages.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.core.SdkLog;

import com.torromex.flowsensesdk.InAppMessages.InAppMessage;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Main class to interact with the SQLite database where in-app messages
 * and the related usage is stored
 */

public class InAppMessageStore {

    /**
     * Set by the first getInstance call; later calls return it and ignore their argument.
     */
    private static InAppMessageStore instance; // Singleton: shared instance of InAppMessageStore
    private final InAppDatabaseHelper dbHelper;

    public InAppMessageStore(InAppDatabaseHelper dbHelperInstance) {
        this.dbHelper = dbHelperInstance;
    }

    public static synchronized InAppMessageStore getInstance(InAppDatabaseHelper dbHelperInstance) {
        if (instance == null)
            instance = new InAppMessageStore(dbHelperInstance);
        return instance;
    }

    /**
     * Stamps the view with the current time in epoch milliseconds, the unit every date_viewed
     * comparison in this class uses.
     */
    private ContentValues toViewUsageValues(InAppMessage message, String sessionId) {
        ContentValues values = new ContentValues();

        values.put("id", message.id);
        values.put("date_viewed", Calendar.getInstance().getTime().getTime());
        values.put("category", message.category);
        values.put("session_id", sessionId);

        return values;
    }

    /**
     * Every key read from m must be present. Gson's get returns null for a missing member, so a
     * missing limits, startup or similar key throws a NullPointerException that reaches the
     * caller.
     */
    private ContentValues toContentValues(MessageRecord message) {
        ContentValues values = new ContentValues();
        JsonObject limits = message.m.get("limits").getAsJsonObject();
        // Each limits array is read as [max views per timedelta, timedelta, max views per
        // session]. For example, "global": [3, 3600, 5] stores g_max_views_per_timedelta 3,
        // g_timedelta 3600 and g_max_views_per_session 5.
        JsonArray g_limits = limits.get("global").getAsJsonArray();
        JsonArray c_limits = limits.get("category").getAsJsonArray();
        JsonArray m_limits = limits.get("message").getAsJsonArray();

        values.put("id", message.a);
        values.put("name", message.b);
        values.put("type", message.c);
        values.put("category", message.d);
        // A Boolean is stored as 1 or 0, which the readers compare with 1.
        values.put("must_validate", message.l);
        values.put("startup", message.m.get("startup").getAsBoolean());
        values.put("in_app_events", message.m.get("in_app_events").toString());
        values.put("days_and_time", message.m.get("days_and_time").toString());

        values.put("background_url", message.g);
        values.put("background_color", message.f);
        values.put("close_button_position", message.i);
        values.put("theme_color", message.h);
        values.put("html_url", message.e);

        // These bound the sending window and are compared with the current epoch-millisecond time
        // by the queries and by deleteExpiredMessages.
        values.put("start_sending", message.j);
        values.put("stop_sending", message.k);

        values.put("disallowed_views", message.m.get("disallowed_views").toString());
        values.put("poi_ids", message.m.get("poi_ids").toString());
        values.put("priority", message.m.get("priority").getAsInt());
        values.put("timeout", message.m.get("timeout").getAsInt());
        values.put("g_max_views_per_timedelta", g_limits.get(0).getAsInt());
        values.put("g_timedelta", g_limits.get(1).getAsInt());
        values.put("g_max_views_per_session", g_limits.get(2).getAsInt());
        values.put("c_max_views_per_timedelta", c_limits.get(0).getAsInt());
        values.put("c_timedelta", c_limits.get(1).getAsInt());
        values.put("c_max_views_per_session", c_limits.get(2).getAsInt());
        values.put("m_max_views_per_timedelta", m_limits.get(0).getAsInt());
        values.put("m_timedelta", m_limits.get(1).getAsInt());
        values.put("m_max_views_per_session", m_limits.get(2).getAsInt());

        // Lists and objects are stored as their JSON text and parsed back with Gson when read.
        values.put("in_app_content", message.n.toString());

        return values;
    }

    // Return number of rows with date over timeframe
    public long countViewsWithinSeconds(int seconds) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();

        Calendar calendar = Calendar.getInstance();
        // The cutoff is now minus the given seconds. With seconds = 3600, a view logged 10 minutes
        // ago counts and one from two hours ago does not. The comparison is strict, so a view
        // exactly at the cutoff is left out.
        calendar.add(Calendar.SECOND, -seconds);

        String whereClause = "date_viewed > ?";
        String whereArgs[] = new String[]{String.valueOf(calendar.getTime().getTime())};

        return DatabaseUtils.queryNumEntries(db, InAppDatabaseHelper.getUsageTableName(), whereClause, whereArgs);
    }

    // Add new in-app message entry to usage table
    public long recordView(InAppMessage message, String sessionId) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        // The usage table has no unique constraint, so the replace policy never fires and every
        // call adds a row. The return value is the new row id, or -1 if the insert fails.
        return db.insertWithOnConflict(InAppDatabaseHelper.getUsageTableName(), null, toViewUsageValues(message, sessionId),
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    // Update in-app message entry, or add it to the database if not present
    public long saveOrUpdateMessage(MessageRecord message) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        // update returns the number of rows changed, not a row id. Since id is the primary key,
        // this is 1 when the message already existed and 0 otherwise.
        int rowID = db.update(InAppDatabaseHelper.getMessagesTableName(), toContentValues(message),
                "id = ?", new String[]{message.a});

        if (rowID == 0) {
            // Reached only for a new id, and then returns the inserted row id. The values are
            // built a second time because the first set went to update.
            return db.insertWithOnConflict(InAppDatabaseHelper.getMessagesTableName(), null, toContentValues(message),
                    SQLiteDatabase.CONFLICT_REPLACE);
        }

        return rowID;
    }

    public long countViewsInSession(String sessionId) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();

        // Counts all logged views in the session, whatever their message or category.
        return DatabaseUtils.queryNumEntries(db, InAppDatabaseHelper.getUsageTableName(),
                "session_id = ?", new String[]{sessionId});
    }

    public long countCategoryViewsWithinSeconds(String category, int seconds) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, -seconds);

        // Uses the same time window as countViewsWithinSeconds, narrowed to views logged with this
        // category.
        return DatabaseUtils.queryNumEntries(db, InAppDatabaseHelper.getUsageTableName(),
                "category = ? AND date_viewed > ?", new String[]{category, String.valueOf(calendar.getTime().getTime())});
    }

    public long countCategoryViewsInSession(String category, String sessionId) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();

        return DatabaseUtils.queryNumEntries(db, InAppDatabaseHelper.getUsageTableName(),
                "category = ? AND session_id = ?", new String[]{category, sessionId});
    }

    // Get all startup messages that are in date
    public ArrayList<InAppMessage> getStartupMessages() {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        ArrayList<InAppMessage> messages = new ArrayList<>();

        // A message qualifies when it is flagged startup and now lies in [start_sending,
        // stop_sending). Rows come back highest priority first, and the returned list keeps that
        // order.
        String selectQuery = "SELECT * FROM " + InAppDatabaseHelper.getMessagesTableName() +
                " WHERE startup = 1 AND start_sending <= ? AND stop_sending > ? " +
                "ORDER BY priority DESC;";

        Cursor cursor = db.rawQuery(selectQuery, new String[]{
                String.valueOf(Calendar.getInstance().getTime().getTime()),
                String.valueOf(Calendar.getInstance().getTime().getTime())
        });

        Gson gson = new Gson();

        // moveToFirst returns false on an empty result, and the empty list is then returned.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                InAppMessage message = new InAppMessage();
                message.id = cursor.getString(cursor.getColumnIndex("id"));
                message.type = cursor.getString(cursor.getColumnIndex("type"));
                message.name = cursor.getString(cursor.getColumnIndex("name"));
                message.category = cursor.getString(cursor.getColumnIndex("category"));
                message.mustValidate = cursor.getInt(cursor.getColumnIndex("must_validate")) == 1;
                message.startup = cursor.getInt(cursor.getColumnIndex("startup")) == 1;

                // Little workaround to go from String to List in Gson
                String inAppEventsJSON = cursor.getString(cursor.getColumnIndex("in_app_events"));
                // The TypeToken subclass keeps the element type that erasure would drop, so Gson
                // can parse the stored text back into a list of strings.
                Type listType = new TypeToken<ArrayList<String>>() {
                }.getType();
                ArrayList<String> inAppEvents = gson.fromJson(inAppEventsJSON, listType);

                String daysAndTimeJSON = cursor.getString(cursor.getColumnIndex("days_and_time"));
                JsonObject daysAndTime = gson.fromJson(daysAndTimeJSON, new TypeToken<JsonObject>() {
                }.getType());

                message.daysAndTime = daysAndTime;

                message.backgroundColor = cursor.getString(cursor.getColumnIndex("background_color"));
                message.themeColor = cursor.getString(cursor.getColumnIndex("theme_color"));
                message.backgroundUrl = cursor.getString(cursor.getColumnIndex("background_url"));
                message.closeButtonPosition = cursor.getString(cursor.getColumnIndex("close_button_position"));
                message.htmlUrl = cursor.getString(cursor.getColumnIndex("html_url"));

                String disallowedViewsJSON = cursor.getString(cursor.getColumnIndex("disallowed_views"));
                ArrayList<String> disallowedViews = gson.fromJson(disallowedViewsJSON, new TypeToken<ArrayList<String>>() {
                }.getType());

                String poiIdsJSON = cursor.getString(cursor.getColumnIndex("poi_ids"));
                message.poiIds = gson.fromJson(poiIdsJSON, new TypeToken<ArrayList<String>>() {
                }.getType());

                cursor.getInt(cursor.getColumnIndex("priority"));
                message.timeout = cursor.getInt(cursor.getColumnIndex("timeout"));

                // Parsed as a JsonArray, matching the content array that toContentValues wrote as
                // text.
                message.inAppContent = gson.fromJson(cursor.getString(cursor.getColumnIndex("in_app_content")),
                        JsonArray.class);

                // The limit columns map back to the fields in global, category, message order,
                // mirroring the three arrays split in toContentValues.
                message.gTimedelta = cursor.getInt(cursor.getColumnIndex("g_timedelta"));
                message.gMaxViewsPerTimedelta = cursor.getInt(cursor.getColumnIndex("g_max_views_per_timedelta"));
                message.gMaxViewsPerSession = cursor.getInt(cursor.getColumnIndex("g_max_views_per_session"));
                message.cTimedelta = cursor.getInt(cursor.getColumnIndex("c_timedelta"));
                message.cMaxViewsPerTimedelta = cursor.getInt(cursor.getColumnIndex("c_max_views_per_timedelta"));
                message.cMaxViewsPerSession = cursor.getInt(cursor.getColumnIndex("c_max_views_per_session"));
                message.mTimedelta = cursor.getInt(cursor.getColumnIndex("m_timedelta"));
                message.mMaxViewsPerTimedelta = cursor.getInt(cursor.getColumnIndex("m_max_views_per_timedelta"));
                message.mMaxViewsPerSession = cursor.getInt(cursor.getColumnIndex("m_max_views_per_session"));

                messages.add(message);

                cursor.moveToNext();
            }
        }

        cursor.close();

        return messages;
    }

    public long countMessageViewsWithinSeconds(String messageId, int seconds) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();

        Calendar calendar = Calendar.getInstance();
        // Uses the same cutoff rule as countViewsWithinSeconds, limited to views of one message
        // id.
        calendar.add(Calendar.SECOND, -seconds);

        return DatabaseUtils.queryNumEntries(db, InAppDatabaseHelper.getUsageTableName(),
                "id = ? AND date_viewed > ?", new String[]{messageId, String.valueOf(calendar.getTime().getTime())});
    }

    public long countMessageViewsInSession(String messageId, String sessionId) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();

        return DatabaseUtils.queryNumEntries(db, InAppDatabaseHelper.getUsageTableName(),
                "id = ? AND session_id = ?", new String[]{messageId, sessionId});
    }

    public ArrayList<InAppMessage> getMessagesByEvent(String event) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        ArrayList<InAppMessage> messages = new ArrayList<>();
        // The LIKE test on the JSON text of in_app_events is only a coarse prefilter; the exact
        // list check below decides which rows are kept.
        String query = "SELECT * FROM " + InAppDatabaseHelper.getMessagesTableName() +
                " WHERE in_app_events LIKE ? AND start_sending <= ? AND stop_sending > ? ORDER BY priority DESC;";

        // Replace unicode control characters with question marks in the LIKE pattern
        String likeEvent = event.replaceAll("\\p{C}", "?");

        // The event is wrapped in % so it matches anywhere in the stored JSON text. A % or _
        // inside the event still acts as a LIKE wildcard and can let extra rows through to the
        // exact check.
        Cursor cursor = db.rawQuery(query, new String[]{'%' + likeEvent + '%',
                String.valueOf(Calendar.getInstance().getTime().getTime()),
                String.valueOf(Calendar.getInstance().getTime().getTime())
        });

        Gson gson = new Gson();

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                // Little workaround to go from String to List in Gson
                String inAppEventsJSON = cursor.getString(cursor.getColumnIndex("in_app_events"));
                ArrayList<String> events = gson.fromJson(inAppEventsJSON, new TypeToken<ArrayList<String>>() {
                }.getType());

                // Drops rows whose JSON contains the event only as part of another string. For
                // example, event "open" passes LIKE on ["reopen"] but is absent from the parsed
                // list.
                if (events.contains(event)) {
                    InAppMessage message = new InAppMessage();
                    message.id = cursor.getString(cursor.getColumnIndex("id"));
                    message.type = cursor.getString(cursor.getColumnIndex("type"));
                    message.name = cursor.getString(cursor.getColumnIndex("name"));
                    message.category = cursor.getString(cursor.getColumnIndex("category"));
                    message.mustValidate = cursor.getInt(cursor.getColumnIndex("must_validate")) == 1;
                    message.startup = cursor.getInt(cursor.getColumnIndex("startup")) == 1;

                    String daysAndTimeJSON = cursor.getString(cursor.getColumnIndex("days_and_time"));
                    JsonObject daysAndTime = gson.fromJson(daysAndTimeJSON, new TypeToken<JsonObject>() {
                    }.getType());

                    message.daysAndTime = daysAndTime;

                    message.backgroundColor = cursor.getString(cursor.getColumnIndex("background_color"));
                    message.themeColor = cursor.getString(cursor.getColumnIndex("theme_color"));
                    message.backgroundUrl = cursor.getString(cursor.getColumnIndex("background_url"));
                    message.closeButtonPosition = cursor.getString(cursor.getColumnIndex("close_button_position"));
                    message.htmlUrl = cursor.getString(cursor.getColumnIndex("html_url"));

                    String disallowedViewsJSON = cursor.getString(cursor.getColumnIndex("disallowed_views"));
                    ArrayList<String> disallowedViews = gson.fromJson(disallowedViewsJSON, new TypeToken<ArrayList<String>>() {
                    }.getType());

                    String poiIdsJSON = cursor.getString(cursor.getColumnIndex("poi_ids"));
                    message.poiIds = gson.fromJson(poiIdsJSON, new TypeToken<ArrayList<String>>() {
                    }.getType());

                    cursor.getInt(cursor.getColumnIndex("priority"));
                    message.timeout = cursor.getInt(cursor.getColumnIndex("timeout"));

                    message.inAppContent = gson.fromJson(cursor.getString(cursor.getColumnIndex("in_app_content")),
                            JsonArray.class);

                    message.gTimedelta = cursor.getInt(cursor.getColumnIndex("g_timedelta"));
                    message.gMaxViewsPerTimedelta = cursor.getInt(cursor.getColumnIndex("g_max_views_per_timedelta"));
                    message.gMaxViewsPerSession = cursor.getInt(cursor.getColumnIndex("g_max_views_per_session"));
                    message.cTimedelta = cursor.getInt(cursor.getColumnIndex("c_timedelta"));
                    message.cMaxViewsPerTimedelta = cursor.getInt(cursor.getColumnIndex("c_max_views_per_timedelta"));
                    message.cMaxViewsPerSession = cursor.getInt(cursor.getColumnIndex("c_max_views_per_session"));
                    message.mTimedelta = cursor.getInt(cursor.getColumnIndex("m_timedelta"));
                    message.mMaxViewsPerTimedelta = cursor.getInt(cursor.getColumnIndex("m_max_views_per_timedelta"));
                    message.mMaxViewsPerSession = cursor.getInt(cursor.getColumnIndex("m_max_views_per_session"));

                    messages.add(message);
                }

                cursor.moveToNext();
            }
        } else {
            // Logged only when no row passes the LIKE and date filters. Rows rejected by the exact
            // check above leave the list empty without this message.
            SdkLog.logByLevel(SdkLog.DEBUG, "Could not find inappmessages");
        }

        cursor.close();

        return messages;
    }

    /**
     * Removes view rows older than 60 days, so no count window longer than that can see them.
     * Failures are logged and swallowed.
     */
    public void deleteOldViewUsage() {
        try {
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();

            Calendar calendar = Calendar.getInstance();
            // Calendar.DATE subtracts calendar days, so the cutoff is now minus 60 days.
            calendar.add(Calendar.DATE, -60);

            String whereClause = "date_viewed < ?";
            String whereArgs[] = new String[]{String.valueOf(calendar.getTime().getTime())};

            int deleted = db.delete(InAppDatabaseHelper.getUsageTableName(), whereClause, whereArgs);

            SdkLog.logByLevel(SdkLog.DEBUG, "Deleted " + deleted + " entries from in-apps DB");

        } catch (Exception e) {
            Log.e("SampleLib", "Error deleting in-app history from DB");
        }
    }

    /**
     * Gson fills this shape from each entry of the update payload's include list. toContentValues
     * maps its fields to columns and reads nested JSON from m, so m must hold limits, startup,
     * in_app_events, days_and_time, disallowed_views, poi_ids, priority and timeout.
     */
    public class MessageRecord {
        public String a;
        public String b;
        public String c;
        public String d;
        public String e;
        public String f;
        public String g;
        public String h;
        public String i;

        public Long j;
        public Long k;

        public Boolean l;
        public JsonObject m;
        public JsonArray n;
    }

    public void deleteExpiredMessages() {
        try {
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();

            // Only rows whose stop_sending is strictly before now are deleted. A message ending
            // exactly now is kept here but is already excluded by the queries' stop_sending > now
            // test.
            String whereClause = "stop_sending < ?";
            String whereArgs[] = new String[]{String.valueOf(Calendar.getInstance().getTime().getTime())};

            int deleted = db.delete(InAppDatabaseHelper.getMessagesTableName(), whereClause, whereArgs);

            SdkLog.logByLevel(SdkLog.DEBUG, "Deleted " + deleted + " entries from in-apps DB");

        } catch (Exception e) {
            Log.e("SampleLib", "Error deleting in-app messages from DB");
        }
    }

    public void deleteMessage(String messageId) {
        try {
            // Deletes by the primary key, so at most one row is removed. The logged number is the
            // count of rows deleted, which is 0 when the id was unknown.
            String whereClause = "id=?";
            String whereArgs[] = new String[]{messageId};
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            int deleted = db.delete(InAppDatabaseHelper.getMessagesTableName(), whereClause, whereArgs);

            SdkLog.logByLevel(SdkLog.DEBUG, "Deleted entry " + deleted + " of database");
        } catch (Exception e) {
            Log.e("SampleLib", "Error when deleting entry from DB");
        }
    }

}

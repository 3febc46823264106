/*
 * Checks that opening the in-app message database through InAppDatabaseHelper upgrades a file left
 * at schema version 2 or 3 to version 4. Each loop pass first writes the old tables directly
 * through SQLiteDatabase, with one stored row, and closes the file. It then opens the file through
 * the helper and an InAppMessageStore, saves a fresh record and reads the startup messages back.
 * Both rows must survive, and the new record's fields must land in the added columns. The file is
 * deleted at the end of each pass so the next version starts from nothing.
 */
package com.torromex.flowsensesdk.InAppMessages.database;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import app.SdkTestCase;

import com.google.gson.Gson;
import com.torromex.flowsensesdk.InAppMessages.InAppMessage;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class InAppDatabaseHelperTest extends SdkTestCase {

    /** The messages table of version 4 without the columns added since version 2. */
    private static final String MESSAGES_V2 = "CREATE TABLE InAppsTable (id TEXT, name TEXT, type TEXT, "
            + "must_validate INTEGER, startup INTEGER, in_app_events TEXT, days_and_time TEXT, background_color TEXT, "
            + "%s background_url TEXT, html_url TEXT, start_sending REAL, stop_sending REAL, disallowed_views TEXT, "
            + "poi_ids TEXT, priority INTEGER, timeout INTEGER, in_app_content TEXT, category TEXT, "
            + "g_timedelta INTEGER, g_max_views_per_timedelta INTEGER, g_max_views_per_session INTEGER, "
            + "c_timedelta INTEGER, c_max_views_per_timedelta INTEGER, c_max_views_per_session INTEGER, "
            + "m_timedelta INTEGER, m_max_views_per_timedelta INTEGER, m_max_views_per_session INTEGER, PRIMARY KEY(id));";

    /**
     * JSON for an InAppMessageStore.MessageRecord: the %s takes the message id and the %d its
     * priority, and the "#FF0000" and "left" values are what the test later expects back as
     * themeColor and closeButtonPosition.
     */
    private static final String RECORD = "{\"a\": \"%s\", \"b\": \"n\", \"c\": \"modal\", \"d\": \"\", \"e\": \"\", "
            + "\"f\": \"#FFFFFF\", \"g\": \"\", \"h\": \"#FF0000\", \"i\": \"left\", \"j\": 0, \"k\": 9999999999999, "
            + "\"l\": false, \"m\": {\"startup\": true, \"in_app_events\": [], \"days_and_time\": {}, "
            + "\"disallowed_views\": [], \"poi_ids\": [], \"priority\": %d, \"timeout\": 30, \"limits\": {"
            + "\"global\": [-1, 60, -1], \"category\": [-1, 60, -1], \"message\": [-1, 60, -1]}}, \"n\": []}";

    @Test
    public void upgradeFromVersionsTwoAndThreeAddsTheMissingColumnsAndKeepsTheMessages() {
        for (int version : new int[]{2, 3}) {
            File path = app.getDatabasePath(InAppDatabaseHelper.databaseName);
            // The databases folder may not exist yet, and openOrCreateDatabase on a bare path
            // needs its parent directory in place.
            path.getParentFile().mkdirs();
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
            // Version 3 differs only by the theme_color column, which goes into the %s slot;
            // version 2 gets an empty string there.
            old.execSQL(String.format(MESSAGES_V2, version == 3 ? "theme_color TEXT," : ""));
            old.execSQL("CREATE TABLE InAppsUsageTable (id TEXT, date_viewed REAL, category TEXT, session_id TEXT);");
            ContentValues kept = new ContentValues();
            kept.put("id", "kept");
            // startup is 1 so that getStartupMessages can return this row alongside the new one.
            kept.put("startup", 1);
            kept.put("start_sending", 0);
            kept.put("stop_sending", 9999999999999L);
            kept.put("in_app_events", "[]");
            kept.put("days_and_time", "{}");
            kept.put("disallowed_views", "[]");
            kept.put("poi_ids", "[]");
            kept.put("priority", 1);
            kept.put("in_app_content", "[]");
            old.insert("InAppsTable", null, kept);
            // Stamps the old version so the helper's first open sees an older file and upgrades
            // it; closing right after hands the file over to the helper.
            old.setVersion(version);
            old.close();

            InAppDatabaseHelper helper = new InAppDatabaseHelper(app);
            InAppMessageStore store = new InAppMessageStore(helper);
            // Saving only works if the upgrade has added the columns the new record writes into.
            store.saveOrUpdateMessage(new Gson().fromJson(String.format(RECORD, "new", 2), InAppMessageStore.MessageRecord.class));

            List<InAppMessage> messages = store.getStartupMessages();
            // The priority-2 record is expected before the priority-1 row kept from the old file.
            assertEquals(2, messages.size());
            assertEquals("new", messages.get(0).id);
            assertEquals("#FF0000", messages.get(0).themeColor);
            assertEquals("left", messages.get(0).closeButtonPosition);
            assertEquals("kept", messages.get(1).id);
            assertEquals(4, helper.getReadableDatabase().getVersion());
            helper.close();
            // Deleting the file makes the next pass build its old schema from scratch rather than
            // reopen a version-4 file.
            app.deleteDatabase(InAppDatabaseHelper.databaseName);
        }
    }
}

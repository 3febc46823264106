/*
 * Follows an app session through Activity lifecycle callbacks. The first started activity begins a
 * session: it creates a session id, reports a foreground event with a running count, prunes old
 * in-app views, runs the in-app update when its interval has passed, and starts the
 * instant-location service. A rotation keeps the session, and the last stop ends it with a
 * session-length event. The next start opens a new session with a new id. With no persona the
 * session is only created and cleaned up: nothing is sent, fetched or started.
 */
package app.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import androidx.preference.PreferenceManager;

import app.SdkTestCase;
import app.config.ConfigStore;
import app.core.SdkController;

import com.torromex.flowsensesdk.InAppMessages.database.InAppDatabaseHelper;
import com.torromex.flowsensesdk.LocationService.GetInstantLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SessionTest extends SdkTestCase {

    /** The analytics events sent to the stream, by name, in order. */
    private List<JSONObject> events(String name) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        // Each stream record carries one trailing character after its JSON, which is cut off
        // before parsing.
        for (String record : backend.getStreamRecords("inapp_analytics")) {
            JSONObject event = new JSONObject(record.substring(0, record.length() - 1));
            if (event.getString("event_name").equals(name)) {
                found.add(event);
            }
        }
        return found;
    }

    @Test
    public void firstActivityStartedBeginsASessionAndTheLastStoppedEndsIt() throws Exception {
        backend.addPartner("session-key");
        SdkController.initialize("session-key", app);
        drain();
        long now = System.currentTimeMillis();
        // The message's j and k timestamps lie two hours and one hour before now. The first
        // session still stores it (one row), and the next session ends with no stored message.
        backend.putInAppMessage(Map.of("a", "expired", "b", "old", "c", "modal", "d", "", "j", now - 7200000,
                "k", now - 3600000, "l", false, "m", Map.of("startup", true, "in_app_events", List.of(),
                        "days_and_time", Map.of(), "disallowed_views", List.of(), "poi_ids", List.of(), "priority", 1,
                        "timeout", 30, "limits", Map.of("global", List.of(-1, 60, -1), "category", List.of(-1, 60, -1),
                                "message", List.of(-1, 60, -1))), "n", List.of()), null);
        // The last in-app update was 21 minutes ago; a view is 61 days old.
        ConfigStore.putLong("FsLastUpdateInapp", now - 21 * 60 * 1000, app);
        // The view row is written straight into the usage table so that the session's pruning has
        // something to remove.
        SQLiteDatabase db = InAppDatabaseHelper.getInstance(app).getWritableDatabase();
        ContentValues oldView = new ContentValues();
        oldView.put("id", "expired");
        oldView.put("date_viewed", now - 61L * 24 * 3600 * 1000);
        oldView.put("session_id", "old-session");
        db.insert(InAppDatabaseHelper.getUsageTableName(), null, oldView);
        // No in-app insert has happened yet, so the later check of this time proves the first
        // session stored the message.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getLong("FSLastModifiedInsert", 0));

        // setup() runs create, start and resume, so this is the first started activity of the
        // process.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        drain();
        String session = ConfigStore.getString("fsSessionID", null, app);
        assertNotNull(session);
        // The first foreground event of this install carries a count of 1; the second session at
        // the end expects 2.
        assertEquals(1, events("fsAppForegrounded").get(0).getJSONObject("key_values").getInt("times"));
        // The 61-day-old view is gone after the session starts.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, InAppDatabaseHelper.getUsageTableName()));
        // The update ran, because 21 minutes since the last one is past the 20-minute interval
        // checked in InAppMessagesTest, and it stamped a new update time.
        assertTrue(ConfigStore.getLong("FsLastUpdateInapp", 0L, app) >= now);
        assertEquals(1, DatabaseUtils.queryNumEntries(db, InAppDatabaseHelper.getMessagesTableName()));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("FSLastModifiedInsert", 0) >= now);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GetInstantLocation.class.getName(), started.getComponent().getClassName());

        // A rotation stops and restarts the activity: no new session.
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange stops and recreates the activity, so there is a moment with no
        // started activity that must not end the session.
        first.configurationChange(landscape);
        drain();
        assertEquals(session, ConfigStore.getString("fsSessionID", null, app));
        assertEquals(1, events("fsAppForegrounded").size());
        assertEquals(0, events("fsLastSessionTime").size());

        // Stopping the only activity ends the session and sends one session-length event.
        first.pause().stop();
        drain();
        assertEquals(1, events("fsLastSessionTime").size());
        long seconds = events("fsLastSessionTime").get(0).getJSONObject("key_values").getLong("seconds");
        // The reported length is in whole seconds and cannot exceed the time since now was taken.
        assertTrue(seconds >= 0 && seconds <= (System.currentTimeMillis() - now) / 1000);
        // The monitor drops its current activity once none is started.
        assertNull(AppUsageMonitor.getInstance().getCurrentActivity());

        Robolectric.buildActivity(Activity.class).setup();
        drain();
        // A new session gets a new id, and its foreground count rises to 2.
        assertNotEquals(session, ConfigStore.getString("fsSessionID", null, app));
        assertEquals(2, events("fsAppForegrounded").get(1).getJSONObject("key_values").getInt("times"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, InAppDatabaseHelper.getMessagesTableName()));
    }

    @Test
    public void withoutAPersonaASessionOnlyCleansUp() throws Exception {
        // An empty key leaves no persona, which this test relies on to keep the session from
        // sending anything.
        SdkController.initialize("", app);
        drain();

        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        drain();
        String session = ConfigStore.getString("fsSessionID", null, app);
        assertNotNull(session);
        assertFalse(backend.getStreamRecords("inapp_analytics").toString().contains(session));
        // The update time stays 0, so no in-app fetch ran.
        assertEquals(0L, ConfigStore.getLong("FsLastUpdateInapp", 0L, app));
        // No service was started, so the instant-location service is skipped too.
        assertNull(shadowOf(app).getNextStartedService());
    }
}

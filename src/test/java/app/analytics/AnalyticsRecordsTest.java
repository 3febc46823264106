/*
 * Checks that analytics records reach the back end's streams. EventReporter's logEvent,
 * logPushEvent and logInAppMessageEvent each land in their own stream, and SendEventsTask's
 * payload lands in the events stream. A record made without a network is kept in the cache
 * directory until the next online record carries it out. Each test reads a stream's size first and
 * then looks only at what was appended, because the back end is shared by every test in the class.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.SdkTestCase;
import app.core.SdkController;
import app.state.LocationStore;
import app.state.SdkSettings;
import app.tasks.SendEventsTask;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Analytics records reach the stream of the back-end stand-in. */
public class AnalyticsRecordsTest extends SdkTestCase {

    /** The single record the stream received since {@code before}, without its trailing comma. */
    private JSONObject onlyNewRecord(String stream, int before) throws Exception {
        // Exactly one record must have been appended since before was read, so the new one sits at
        // index before; e.g. before 3 means size 4 and the record at index 3.
        List<String> records = backend.getStreamRecords(stream);
        assertEquals(stream, before + 1, records.size());
        String record = records.get(before);
        // Stream records are stored with a trailing comma, which is checked and then cut so the
        // rest parses as one JSON object.
        assertTrue(record.endsWith(","));
        return new JSONObject(record.substring(0, record.length() - 1));
    }

    @Test
    public void eventsAreBuiltFromTheSettingsAndTheStoredLocationAndReachTheirStreams() throws Exception {
        backend.addPartner("partner-key");
        SdkController.initialize("partner-key", app);
        drain();
        SdkSettings settings = SdkSettings.getInstance(app);
        // Latitude and longitude are stored as strings and come back in last_location.coordinates
        // as JSON strings, not numbers.
        LocationStore.getInstance().setLatitude("45.5", app);
        LocationStore.getInstance().setLongitude("-73.6", app);
        LocationStore.getInstance().setLocationDate(1_700_000_000_000L, app);
        // The sizes are read after registration, so any records it produced are not counted as
        // new.
        int analytics = backend.getStreamRecords("inapp_analytics").size();
        int push = backend.getStreamRecords("push_analytics").size();
        int inApp = backend.getStreamRecords("inapp_messages").size();
        int events = backend.getStreamRecords("torromex_events").size();

        EventReporter reporter = new EventReporter();
        reporter.logEvent(app, "purchase", Map.of("item", "book"));
        reporter.logPushEvent(app, "push_opened", Map.of("push_uuid", "push-1"));
        reporter.logInAppMessageEvent(app, "inapp_shown", Map.of("message_id", "message-1"));
        // The raw JSON given to SendEventsTask must reach the events stream exactly as given, with
        // no trailing comma, unlike the EventReporter records.
        new SendEventsTask(app).execute("{\"location\": {\"coordinates\": [45.5, -73.6]}}");
        // One drain delivers everything the four inline tasks posted to the main looper.
        drain();

        JSONObject event = onlyNewRecord("inapp_analytics", analytics);
        JSONObject ids = event.getJSONObject("torromex_ids");
        // The torromex_ids group must mirror the identifiers held in SdkSettings after
        // registration.
        assertEquals(settings.getCampaignId(), ids.getString("campaign_id"));
        assertEquals(settings.getPersonaUuid(), ids.getString("torromex_id"));
        assertEquals(settings.getDeviceUniqueId(), ids.getString("install_id"));
        assertEquals(settings.getPartnerUuid(), ids.getString("partner_id"));
        assertEquals(settings.getAdvertisingId(), ids.getString("advertising_id"));
        assertEquals("purchase", event.getString("event_name"));
        assertEquals("book", event.getJSONObject("key_values").getString("item"));
        JSONObject lastLocation = event.getJSONObject("last_location");
        assertEquals("[\"45.5\",\"-73.6\"]", lastLocation.getJSONArray("coordinates").toString());
        // The timestamp must equal what LocationStore returns for the stored date, whatever form
        // that takes.
        assertEquals(LocationStore.getInstance().getLocationDate(app), lastLocation.getString("timestamp"));
        assertEquals("push-1", onlyNewRecord("push_analytics", push).getJSONObject("key_values").getString("push_uuid"));
        assertEquals("inapp_shown", onlyNewRecord("inapp_messages", inApp).getString("event_name"));
        assertEquals(events + 1, backend.getStreamRecords("torromex_events").size());
        assertEquals("{\"location\": {\"coordinates\": [45.5, -73.6]}}",
                backend.getStreamRecords("torromex_events").get(events));
    }

    @Test
    public void aRecordMadeOfflineStaysSavedAndGoesOutWithTheNextOneOnline() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        File saved = new File(app.getCacheDir(), "event_recorder/inapp_analytics");
        int before = backend.getStreamRecords("inapp_analytics").size();

        // A null active network makes the record offline: it must not reach the stream and must be
        // kept as one file under event_recorder/inapp_analytics in the cache directory.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        new EventReporter().logEvent(app, "offline_event", Map.of());
        drain();
        assertEquals(before, backend.getStreamRecords("inapp_analytics").size());
        assertEquals(1, saved.listFiles().length);

        // With Wi-Fi connected, the next record also sends the saved one, so two arrive, the
        // offline one first at index before.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        new EventReporter().logEvent(app, "online_event", Map.of());
        drain();
        List<String> records = backend.getStreamRecords("inapp_analytics");
        assertEquals(before + 2, records.size());
        // Parsed by hand because onlyNewRecord requires exactly one new record.
        JSONObject offline = new JSONObject(records.get(before).substring(0, records.get(before).length() - 1));
        assertEquals("offline_event", offline.getString("event_name"));
        // Nothing was stored for the location, so the event carries none.
        assertTrue(offline.isNull("last_location"));
        // The saved file is removed once its record has been delivered.
        assertEquals(0, saved.listFiles().length);
    }
}

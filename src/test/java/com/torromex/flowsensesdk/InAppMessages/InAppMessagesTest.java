/*
 * Drives in-app messages end to end against the shared test back end. Messages are put on the back
 * end, fetched by the session's update and stored locally, then shown as a popup at start-up or
 * when a listed event is logged. The tests check rendering of each component type and the events
 * each show, action and dismiss reports, both to the analytics stream and to the host's handler.
 * They also check day-and-time, POI, view-limit and segment filters. Helpers read popups, views
 * and stream events, and records put on the back end are deleted after each test, since the back
 * end outlives the test.
 */
package com.torromex.flowsensesdk.InAppMessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.DatabaseUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.webkit.WebView;
import android.widget.TextView;

import app.SdkTestCase;
import app.config.ConfigStore;
import app.analytics.EventReporter;
import app.core.SdkController;
import app.payload.SimpleJson;
import app.state.EventStore;
import app.state.SdkSettings;

import com.sdk.core.ViewIds;
import com.sun.net.httpserver.HttpServer;
import com.torromex.flowsensesdk.InAppMessages.database.InAppDatabaseHelper;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class InAppMessagesTest extends SdkTestCase {

    private static final String KEY = "inapp-key";
    /**
     * An image given as a data URI, used as image content and, decoded, as the bytes the HTML
     * test's own server returns.
     */
    private static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    /** What the host's handler heard. */
    private final List<String> heard = new ArrayList<>();
    /** The back end is shared by the class's tests; each test's messages are taken out after it. */
    private final List<String> put = new ArrayList<>();
    /**
     * The activity the current session runs in. Tests replace it to start a new session.
     */
    private ActivityController<Activity> controller;

    @Before
    public void setUpHandler() throws Exception {
        // One popup at a time is a process-wide flag; each test starts with none showing.
        Field showing = InAppMessageManager.class.getDeclaredField("showing");
        showing.setAccessible(true);
        showing.set(null, false);
        // The handler records each callback as a short string, so a test can compare the whole
        // sequence with one list.
        SdkController.setInAppMessageHandler(new InAppEventListener() {
            @Override
            public void onShown(InAppMessage.MessageEvent event) {
                heard.add("shown " + event.messageId);
            }

            @Override
            public void onAction(InAppMessage.ActionEvent event) {
                heard.add("action " + event.messageId + " " + event.action.get("id"));
            }

            @Override
            public void onDismissed(InAppMessage.MessageEvent event) {
                heard.add("dismissed " + event.messageId);
            }
        });
    }

    @After
    public void deleteMessages() {
        // Removing each test's messages keeps them from being fetched by later tests sharing the
        // back end.
        for (String id : put) {
            backend.deleteInAppMessage(id);
        }
    }

    private void put(Map<String, Object> record, Map<String, Object> segment) {
        put.add((String) record.get("a"));
        backend.putInAppMessage(record, segment);
    }

    /** A message record in InAppMessageStore.MessageRecord's field names, shown to all with no limits. */
    private static Map<String, Object> message(String id, boolean startup, List<String> events, Object... content) {
        // The record shows from a minute ago until an hour from now, has an empty category in "d",
        // and sets "l" to false so no server validation runs. The validation test sets "l" to
        // true.
        long now = System.currentTimeMillis();
        Map<String, Object> m = new HashMap<>();
        m.put("startup", startup);
        m.put("in_app_events", events);
        m.put("days_and_time", new HashMap<>());
        m.put("disallowed_views", List.of());
        m.put("poi_ids", List.of());
        m.put("priority", 1);
        m.put("timeout", 60);
        // Each limit is a triple: max views per timedelta, timedelta in seconds, and max views per
        // session. -1 means no maximum, so the defaults allow any number of views. The map is
        // mutable so limit() can replace a triple.
        m.put("limits", new HashMap<>(Map.of("global", List.of(-1, 3600, -1), "category", List.of(-1, 3600, -1),
                "message", List.of(-1, 3600, -1))));
        Map<String, Object> record = new HashMap<>();
        record.put("a", id);
        record.put("b", "name of " + id);
        record.put("c", "modal");
        record.put("d", "");
        record.put("i", "right");
        record.put("j", now - 60000);
        record.put("k", now + 3600000);
        record.put("l", false);
        record.put("m", m);
        record.put("n", List.of(content));
        return record;
    }

    /** A message with one line of text, shown when its id is logged as an event. */
    private static Map<String, Object> triggered(String id) {
        return message(id, false, List.of(id), Map.of("type", "text", "text", id));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> settings(Map<String, Object> record) {
        return (Map<String, Object>) record.get("m");
    }

    /** Sets one of a message's limits: group "global", "category" or "message"; index 0 max views
     * per timedelta, 1 the timedelta in seconds, 2 max views per session. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> limit(Map<String, Object> record, String group, int index, int value) {
        Map<String, Object> limits = (Map<String, Object>) settings(record).get("limits");
        // Copied because List.of is immutable and set() would throw.
        List<Integer> values = new ArrayList<>((List<Integer>) limits.get(group));
        values.set(index, value);
        limits.put(group, values);
        return record;
    }

    /** The host starts the SDK and opens its first activity. */
    private Activity startApp() {
        backend.addPartner(KEY);
        SdkController.initialize(KEY, app);
        drain();
        controller = Robolectric.buildActivity(Activity.class).setup();
        // The first activity's session runs its in-app update, so messages put before this call
        // are fetched and stored here.
        drain();
        return controller.get();
    }

    /** Makes the next session's update check fetch again, as if the interval had passed. */
    private void staleUpdate() {
        // 21 minutes ago is past the 20-minute interval that the first test checks in
        // FsInAppUpdateFreq.
        ConfigStore.putLong("FsLastUpdateInapp", System.currentTimeMillis() - 21 * 60 * 1000, app);
    }

    private PopupWindow popup() {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // The latest popup is kept by the shadow after it closes, so only a showing one counts.
        return popup != null && popup.isShowing() ? popup : null;
    }

    private <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Walks the tree depth-first, so views come back in layout order and the root is included
        // when it matches.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The in-app events sent to the analytics stream, as "name message_id". */
    private List<String> inAppEvents() throws Exception {
        List<String> found = new ArrayList<>();
        for (JSONObject event : events("inapp_messages")) {
            found.add(event.getString("event_name") + " " + event.getJSONObject("key_values").getString("message_id"));
        }
        return found;
    }

    private List<JSONObject> events(String stream) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        // The stream is shared by the class's tests: only this device's events.
        String device = SdkSettings.getInstance(app).getDeviceUniqueId();
        for (String record : backend.getStreamRecords(stream)) {
            // Like the session test, each record has one trailing character cut before parsing.
            JSONObject event = new JSONObject(record.substring(0, record.length() - 1));
            // Events carry the install id, and only this device's are kept.
            if (event.getJSONObject("torromex_ids").getString("install_id").equals(device)) {
                found.add(event);
            }
        }
        return found;
    }

    private long views() {
        return DatabaseUtils.queryNumEntries(InAppDatabaseHelper.getInstance(app).getReadableDatabase(),
                InAppDatabaseHelper.getUsageTableName());
    }

    private long storedMessages() {
        return DatabaseUtils.queryNumEntries(InAppDatabaseHelper.getInstance(app).getReadableDatabase(),
                InAppDatabaseHelper.getMessagesTableName());
    }

    private void log(String event) {
        new EventReporter().logEvent(app, event, new HashMap<String, Object>());
        drain();
    }

    /** Logs the event; true when a new popup showed, which is then closed with its close button. */
    private boolean shows(String event) {
        PopupWindow before = shadowOf(app).getLatestPopupWindow();
        log(event);
        PopupWindow popup = popup();
        // Comparing with the popup before the event stops a popup that was already the latest from
        // counting as a new show.
        if (popup == null || popup == before) {
            return false;
        }
        // Closing it frees the one-popup slot, so the next call can show again, and records a
        // dismiss.
        popup.getContentView().findViewById(ViewIds.closeButton).performClick();
        drain();
        return true;
    }

    private Button button(String text) {
        for (Button button : views(popup().getContentView(), Button.class)) {
            if (button.getText().toString().equals(text)) {
                return button;
            }
        }
        throw new AssertionError("no button " + text);
    }

    @Test
    public void updatePastTheIntervalStoresIncludedMessagesAndDeletesRemovedOnes() {
        startApp();
        put(message("first", false, List.of("e1")), null);
        put(message("second", false, List.of("e2")), null);

        // Within the interval nothing is fetched.
        InAppUpdateScheduler.checkForUpdate(app);
        drain();
        assertEquals(0, storedMessages());

        staleUpdate();
        long before = System.currentTimeMillis();
        InAppUpdateScheduler.checkForUpdate(app);
        drain();
        assertEquals(2, storedMessages());
        // After a fetch the update interval is stored as 20 minutes in milliseconds.
        assertEquals(20 * 60 * 1000L, ConfigStore.getLong("FsInAppUpdateFreq", -1L, app));
        assertTrue(ConfigStore.getLong("FsLastUpdateInapp", 0L, app) >= before);

        backend.deleteInAppMessage("first");
        staleUpdate();
        InAppUpdateScheduler.checkForUpdate(app);
        drain();
        // A message the back end no longer returns is deleted from local storage on the next
        // update.
        assertEquals(1, storedMessages());
        // The remaining stored message is "second", which still shows on its event.
        assertTrue(shows("e2"));

        // A refused fetch stores nothing and leaves the last update time.
        put(message("third", false, List.of("e3")), null);
        // The back end refuses this token, so the fetch fails.
        SdkSettings.getInstance(app).setPartnerToken("unknown-key");
        staleUpdate();
        long stale = ConfigStore.getLong("FsLastUpdateInapp", 0L, app);
        InAppUpdateScheduler.checkForUpdate(app);
        drain();
        // A failed fetch keeps the stale time, so the next session tries again.
        assertEquals(stale, ConfigStore.getLong("FsLastUpdateInapp", 0L, app));
        assertEquals(1, storedMessages());
    }

    @Test
    public void launchMessageIsShownAfterTheUpdateAndOnEachNewSession() throws Exception {
        Activity activity = startApp();
        // A startup message with one of each component type; the text's colour value cannot be
        // parsed.
        put(message("welcome", true, List.of(),
                Map.of("type", "text", "text", "Welcome", "color", "not a colour"),
                Map.of("type", "image", "url", PNG),
                Map.of("type", "rating", "numStars", 5),
                Map.of("type", "space"),
                Map.of("type", "button", "id", "go", "text", "Go"),
                Map.of("type", "carousel", "slides", List.of(
                        List.of(Map.of("type", "text", "text", "Slide 1")),
                        List.of(Map.of("type", "image", "url", PNG))))), null);
        staleUpdate();
        // The message has no events, so it is shown by the update itself.
        InAppUpdateScheduler.checkForUpdate(app);
        drain();

        PopupWindow popup = popup();
        assertNotNull(popup);
        View content = popup.getContentView();
        List<String> texts = new ArrayList<>();
        for (TextView text : views(content, TextView.class)) {
            texts.add(text.getText().toString());
        }
        // The unparseable colour does not keep the message from showing.
        assertTrue(texts.toString(), texts.containsAll(List.of("Welcome", "Go", "Slide 1")));
        // The count covers every ImageView in the content, which is more than the two image
        // components.
        assertEquals(4, views(content, ImageView.class).size());
        assertEquals(1, views(content, RatingBar.class).size());
        // A rating without stars takes a tap.
        views(content, RatingBar.class).get(0).setRating(3);
        assertEquals(2, views(content, TorromexViewPager.class).get(0).getAdapter().getCount());
        // One dot per carousel slide.
        assertEquals(2, ((ViewGroup) content.findViewById(ViewIds.dotsContainer)).getChildCount());
        assertEquals(List.of("inAppMessageShow welcome"), inAppEvents());
        assertEquals(List.of("shown welcome"), heard);
        // Each show writes one view row.
        assertEquals(1, views());
        // The activity's orientation is locked while the popup shows; the action test checks it is
        // restored on close.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, activity.getRequestedOrientation());

        // The next session shows it again, without a new update.
        content.findViewById(ViewIds.closeButton).performClick();
        controller.pause().stop();
        drain();
        heard.clear();
        // The new session shows the startup message from storage, with no new update.
        controller = Robolectric.buildActivity(Activity.class).setup();
        drain();
        assertNotNull(popup());
        assertEquals(List.of("shown welcome"), heard);
        assertEquals(2, views());
    }

    @Test
    public void loggedEventShowsTheMessageThatListsIt() throws Exception {
        // Put before startApp, so the first session's update stores both messages.
        put(message("cart", false, List.of("added_to_cart", "checkout"),
                Map.of("type", "text", "text", "Free shipping")), null);
        put(message("other", false, List.of("added_to_cart_twice"),
                Map.of("type", "text", "text", "Other")), null);
        startApp();
        // Start-up alone shows neither message, since neither is a startup message.
        assertNull(popup());

        // "added_to_cart_twice" starts with this name but is not this name, so only "cart" shows:
        // the match is exact.
        new EventReporter().logEvent(controller.get(), "added_to_cart", new HashMap<String, Object>());
        drain();
        PopupWindow popup = popup();
        assertNotNull(popup);
        assertEquals("Free shipping", views(popup.getContentView(), TextView.class).get(0).getText().toString());
        assertEquals(List.of("inAppMessageShow cart"), inAppEvents());
        assertEquals(List.of("shown cart"), heard);
        // The logged event itself also goes to the analytics stream, as this device's second
        // record there.
        assertEquals("added_to_cart", events("inapp_analytics").get(1).getString("event_name"));
        assertFalse(shows("unlisted"));
    }

    @Test
    public void buttonsReportTheirActionsAndTheCloseButtonTheDismiss() throws Exception {
        List<Map<String, Object>> stars = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            // Each star carries its own actions; only the fifth has one.
            stars.add(Map.of("actions", i == 5 ? List.of("store_rating") : List.of()));
        }
        put(message("offer", false, List.of("open_offer"),
                Map.of("type", "button", "id", "buy", "text", "Buy", "deeplink", "https://shop.example/buy",
                        "partnerTag", "offer_seen")), null);
        put(message("rate", false, List.of("open_rate"),
                Map.of("type", "rating", "numStars", 5, "stars", stars),
                Map.of("type", "button", "id", "send", "text", "Send", "send_rating", true)), null);
        put(message("ask", false, List.of("open_ask"),
                Map.of("type", "button", "id", "allow", "text", "Allow", "actions", List.of("request_location", "dismiss"))), null);
        Activity activity = startApp();
        // Kept to check that closing the popup restores the activity's orientation.
        int orientation = activity.getRequestedOrientation();

        log("open_offer");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, activity.getRequestedOrientation());
        popup().getContentView().findViewById(ViewIds.closeButton).performClick();
        drain();
        assertNull(popup());
        assertEquals(orientation, activity.getRequestedOrientation());

        log("open_offer");
        // A button with a deeplink starts a view intent on it, closes the popup and sets the
        // partner tag as a device key boolean.
        button("Buy").performClick();
        drain();
        assertNull(popup());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://shop.example/buy", view.getDataString());
        // The fourth in-app event, after show, dismiss and the second show.
        JSONObject action = events("inapp_messages").get(3);
        assertEquals("inAppMessageAction", action.getString("event_name"));
        assertEquals("buy", action.getJSONObject("key_values").getString("button_id"));
        assertEquals("Buy", action.getJSONObject("key_values").getString("button_name"));
        assertEquals(Map.of("offer_seen", true),
                backend.getDevice(SdkSettings.getInstance(app).getDeviceUniqueId()).get("key_booleans"));

        // A next message can show; a rating goes with the button that sends it, with the star's actions.
        log("open_rate");
        // The rating is sent by the button marked send_rating, not when the stars are set.
        views(popup().getContentView(), RatingBar.class).get(0).setRating(5);
        button("Send").performClick();
        drain();
        // The sixth event: the second offer show, its action, then the rate show come before it.
        JSONObject rated = events("inapp_messages").get(5).getJSONObject("key_values");
        assertEquals("send", rated.getString("button_id"));
        assertEquals(5.0, rated.getDouble("rating"), 0);
        // The fifth star's store_rating action asks for an app review, seen only in the log.
        assertTrue(ShadowLog.getLogsForTag("MessagingSDK").stream()
                .anyMatch(entry -> entry.msg.equals("Successfully asked for app review")));

        log("open_ask");
        button("Allow").performClick();
        drain();
        // The button's request_location action asks the activity for fine location.
        assertEquals(122, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));

        // Its dismiss action ends with a dismiss event in the stream, but the handler gets only
        // the action, as the list below shows.
        assertEquals(List.of("inAppMessageShow offer", "inAppMessageDismiss offer", "inAppMessageShow offer",
                "inAppMessageAction offer", "inAppMessageShow rate", "inAppMessageAction rate", "inAppMessageShow ask",
                "inAppMessageAction ask", "inAppMessageDismiss ask"), inAppEvents());
        assertEquals(List.of("shown offer", "dismissed offer", "shown offer", "action offer buy", "shown rate",
                "action rate send", "shown ask", "action ask allow"), heard);
    }

    @Test
    public void htmlMessageShowsItsPageAndClosesFromIt() throws Exception {
        // Its background image comes from a server of its own.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only the base64 part after the comma is decoded into the bytes the server returns.
        byte[] png = Base64.getDecoder().decode(PNG.substring(PNG.indexOf(',') + 1));
        images.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        images.start();
        // An html message: "e" is its page and "g" its background image.
        Map<String, Object> page = message("page", false, List.of("open_page"));
        page.put("c", "html");
        page.put("e", "https://pages.example/offer.html");
        page.put("g", "http://127.0.0.1:" + images.getAddress().getPort() + "/background.png");
        put(page, null);
        startApp();

        log("open_page");
        PopupWindow popup = popup();
        assertNotNull(popup);
        WebView webView = popup.getContentView().findViewById(ViewIds.webView);
        assertEquals("https://pages.example/offer.html", shadowOf(webView).getLastLoadedUrl());
        // Shows need the page to finish loading, so the load callbacks are driven by hand.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        InAppMessageRenderer.JsBridge bridge = (InAppMessageRenderer.JsBridge) shadowOf(webView).getJavascriptInterface("torromex");
        // Both messages are posted through the page's script bridge, and together they produce
        // only one dismiss.
        bridge.postMessage("fsCloseMessage");
        bridge.postMessage("fsDismiss");
        drain();
        assertFalse(popup.isShowing());
        assertEquals(List.of("inAppMessageShow page", "inAppMessageDismiss page"), inAppEvents());
        assertEquals(List.of("shown page", "dismissed page"), heard);
        images.stop(0);
    }

    @Test
    public void componentErrorsKeepTheMessageHidden() throws Exception {
        // Each message has one broken component: a missing type, text, label, URL or star count, a
        // star count that is not a number, or an image whose download cannot connect (port 1).
        put(message("no_type", false, List.of("no_type"), Map.of("text", "Hi")), null);
        put(message("no_text", false, List.of("no_text"), Map.of("type", "text")), null);
        put(message("no_label", false, List.of("no_label"), Map.of("type", "button", "id", "b")), null);
        put(message("no_url", false, List.of("no_url"), Map.of("type", "image")), null);
        put(message("no_stars", false, List.of("no_stars"), Map.of("type", "rating")), null);
        put(message("bad_stars", false, List.of("bad_stars"), Map.of("type", "rating", "numStars", "many")), null);
        put(message("bad_download", false, List.of("bad_download"), Map.of("type", "image", "url", PNG),
                Map.of("type", "image", "url", "http://127.0.0.1:1/missing.png")), null);
        put(triggered("fine"), null);
        startApp();

        for (String id : List.of("no_type", "no_text", "no_label", "no_url", "no_stars", "bad_stars", "bad_download")) {
            // shows() returns false because no new popup appears for any of them.
            assertFalse(id, shows(id));
        }
        assertTrue(shows("fine"));
        assertEquals(List.of("inAppMessageShow fine", "inAppMessageDismiss fine"), inAppEvents());
        // The broken messages record no view; only "fine" does.
        assertEquals(1, views());
    }

    @Test
    public void dayAndTimeRangesAllowOnlyTheirDaysAndHours() {
        TimeZone zone = TimeZone.getDefault();
        // The local time is put at 12:30, away from the edges of the hours the ranges compare.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Minutes from UTC now to a local 12:30; for example 03:10 UTC gives 750 - 190 = 560, so
        // UTC+9:20.
        int offset = 12 * 60 + 30 - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE);
        // Offsets over 12 hours wrap to the negative side: at 00:10 UTC, 740 becomes 740 - 1440 =
        // -700, so the zone stays within a day.
        TimeZone.setDefault(new SimpleTimeZone((offset > 12 * 60 ? offset - 24 * 60 : offset) * 60000, "test"));
        try {
            int weekDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            String today = String.valueOf(weekDay);
            // Calendar days run 1 to 7, so for day 7, 7 % 7 + 1 gives day 1.
            String tomorrow = String.valueOf(weekDay % 7 + 1);
            // At 12:30 the ranges decide as follows. 11:00 to 14:00 holds it. 12:00 to 13:00 holds
            // it too. 13:00 to 18:00 has not begun. An end of 00:00 reaches the end of the day.
            // Any range on another day blocks, and text that is not a time blocks.
            Map<String, Map<String, Object>> ranges = Map.of(
                    "in_range", Map.of(today, List.of(List.of("08:00", "10:00"), List.of("11:00", "14:00"))),
                    "from_this_hour", Map.of(today, List.of(List.of("12:00", "13:00"))),
                    "after_range", Map.of(today, List.of(List.of("13:00", "18:00"))),
                    "to_midnight", Map.of(today, List.of(List.of("11:00", "00:00"))),
                    "other_day", Map.of(tomorrow, List.of(List.of("00:00", "00:00"))),
                    "bad_range", Map.of(today, List.of(List.of("noon", "night"))));
            for (Map.Entry<String, Map<String, Object>> range : ranges.entrySet()) {
                Map<String, Object> record = triggered(range.getKey());
                settings(record).put("days_and_time", range.getValue());
                put(record, null);
            }
            startApp();

            assertTrue(shows("in_range"));
            assertTrue(shows("from_this_hour"));
            assertFalse(shows("after_range"));
            assertTrue(shows("to_midnight"));
            assertFalse(shows("other_day"));
            assertFalse(shows("bad_range"));
        } finally {
            // The default zone is process-wide, so it is restored even when an assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void poiFilterNeedsTheDeviceInsideAListedPoi() {
        // Type 1 POIs, one within 300 m of (0.01, 0.01) and one about 30 km away.
        backend.addPoi("poi-here", 0.01, 0.01, 300, "checkin", 1, 0);
        backend.addPoi("poi-there", 0.2, 0.2, 300, "checkin", 1, 0);
        Map<String, Object> here = triggered("at_here");
        settings(here).put("poi_ids", List.of("poi-here"));
        put(here, null);
        Map<String, Object> there = triggered("at_there");
        settings(there).put("poi_ids", List.of("poi-there"));
        put(there, null);
        // The session's geofence refresh stores the POIs near the device.
        startApp();
        // Before a location is set the device is inside no POI, so the listed POI blocks the
        // message.
        assertFalse(shows("at_here"));

        EventStore.getInstance(app).setEventLatitude(0.01);
        EventStore.getInstance(app).setEventLongitude(0.01);
        // The event location now lies in "poi-here" but not in "poi-there".
        assertTrue(shows("at_here"));
        assertFalse(shows("at_there"));
    }

    @Test
    public void countLimitsBlockAtTheirMaximumAndMinusOneIsUnlimited() {
        List<String> blocked = new ArrayList<>();
        for (String group : List.of("global", "category", "message")) {
            for (int index : new int[]{0, 2}) {
                // A maximum of 0 at index 0 or 2 blocks each message in each group. Category
                // "promo" is set so the category limit applies too.
                Map<String, Object> record = limit(triggered("zero_" + group + index), group, index, 0);
                record.put("d", "promo");
                put(record, null);
                blocked.add("zero_" + group + index);
            }
        }
        // Without a category the category limits do not apply.
        put(limit(limit(triggered("no_category"), "category", 0, 0), "category", 2, 0), null);
        put(triggered("unlimited"), null);
        // One view per 3600-second window.
        put(limit(triggered("once_a_day"), "message", 0, 1), null);
        // One view per session.
        put(limit(triggered("once_a_session"), "message", 2, 1), null);
        for (String id : List.of("news_1", "news_2")) {
            // A category limit of one view is shared by both news messages, so after news_1 shows,
            // news_2 is blocked.
            Map<String, Object> record = limit(triggered(id), "category", 0, 1);
            record.put("d", "news");
            put(record, null);
        }
        startApp();

        for (String id : blocked) {
            assertFalse(id, shows(id));
        }
        assertTrue(shows("no_category"));
        for (int i = 0; i < 3; i++) {
            assertTrue(shows("unlimited"));
        }
        // A view older than the window does not count.
        ContentValues old = new ContentValues();
        old.put("id", "once_a_day");
        // Two days old, outside the 3600-second window, so it does not block the next view.
        old.put("date_viewed", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        old.put("session_id", "old-session");
        InAppDatabaseHelper.getInstance(app).getWritableDatabase().insert(InAppDatabaseHelper.getUsageTableName(), null, old);
        assertTrue(shows("once_a_day"));
        assertFalse(shows("once_a_day"));
        assertTrue(shows("news_1"));
        assertFalse(shows("news_2"));
        assertTrue(shows("once_a_session"));
        assertFalse(shows("once_a_session"));

        controller.pause().stop();
        drain();
        controller = Robolectric.buildActivity(Activity.class).setup();
        drain();
        // A new session resets the per-session count, but the one-per-window limit still holds.
        assertTrue(shows("once_a_session"));
        assertFalse(shows("once_a_day"));
    }

    @Test
    public void messageThatMustValidateShowsOnlyInsideItsSegment() {
        for (String tier : List.of("gold", "silver", "gone")) {
            Map<String, Object> record = triggered("for_" + tier);
            // Setting "l" makes each show ask the back end whether this device is in the message's
            // segment, here matched on partner_user_id.
            record.put("l", true);
            put(record, Map.of("partner_user_id", tier));
        }
        startApp();
        // The tag becomes the partner user id that the "gold" segment matches.
        SdkController.updateTag("gold", app);
        drain();
        // The server no longer knows this one, so it cannot be validated.
        backend.deleteInAppMessage("for_gone");

        assertTrue(shows("for_gold"));
        assertFalse(shows("for_silver"));
        assertFalse(shows("for_gone"));

        // Without an answer the validation ends in an error.
        List<String> ended = new ArrayList<>();
        // Port 1 gives no answer, so the validation task can only end in onError.
        System.setProperty("torromex.api.url", "http://127.0.0.1:1");
        new DeviceValidationTask(app, new SegmentationCallback() {
            public void onResult(boolean result) {
                ended.add("result");
            }

            public void onError() {
                ended.add("error");
            }
        }).execute(SimpleJson.keyValueJson("message_id", "for_gold"));
        // The back end URL is restored here, before drain(), so later tests reach the back end
        // again.
        System.setProperty("torromex.api.url", backend.getUrl());
        drain();
        assertEquals(List.of("error"), ended);
    }
}

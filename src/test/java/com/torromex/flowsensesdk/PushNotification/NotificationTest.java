/*
 * Drives the SDK's push handling end to end under Robolectric. push builds an FCM message flagged
 * is_torromex, with a JSON data payload plus plain fields, and hands it to a fresh
 * FSFirebaseService. The tests then read the posted notifications through the shadow
 * NotificationManager. Clicks are replayed by open, which sends a PendingIntent, creates the
 * IntermediateActivity it starts and returns whatever that activity started next. Before each
 * test, a local HTTP server is started to serve the images a push names, and a listener is
 * installed that records the uuids reported as shown or clicked. Analytics are checked as
 * substrings of the records in the back end's streams.
 */
package com.torromex.flowsensesdk.PushNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.SdkTestCase;
import app.core.ResourceIds;
import app.sdk.core.CarouselIds;
import app.sdk.core.LayoutIds;
import app.settings.KeyValueDbHelper;
import app.settings.KeyValueStore;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import com.torromex.flowsensesdk.PushNotification.FCM.FSFirebaseService;
import com.torromex.flowsensesdk.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class NotificationTest extends SdkTestCase {

    /**
     * Bound to port 0 so the system picks a free port; image reads the real port back, and the
     * server is stopped after each test.
     */
    private HttpServer images;
    /**
     * Push uuids in the order the listener reported them; the tests compare whole lists, so an
     * extra or repeated callback fails them.
     */
    private final List<String> clicked = new ArrayList<>();
    private final List<String> shown = new ArrayList<>();

    @Before
    public void serveImagesAndListen() throws Exception {
        // The images a push names: PNGs of 6 and 8 pixels square, served on 127.0.0.1.
        images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Runs for sizes 6 and 8 only, so /7.png and /missing.png match no context and the server
        // answers them with 404; the tests tell the served images apart by bitmap width.
        for (int size = 6; size <= 8; size += 2) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", png);
            // Taken inside the loop so each handler serves the bytes of its own size.
            byte[] bytes = png.toByteArray();
            images.createContext("/" + size + ".png", exchange -> {
                exchange.getResponseHeaders().add("Content-Type", "image/png");
                // The exact length is declared before the body is written.
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
        }
        images.start();
        // Set on the shared NotificationChannelManager; onNotificationReady is left empty, so only
        // shown and clicked callbacks are counted.
        NotificationChannelManager.getInstance().setListener(new PushNotificationListener() {
            public void onNotificationReady(NotificationData data) {
            }

            public void onNotificationShown(NotificationData data) {
                shown.add(data.getUuid());
            }

            public void onNotificationClicked(NotificationData data) {
                clicked.add(data.getUuid());
            }
        });
    }

    @After
    public void stopImages() {
        images.stop(0);
    }

    private String image(String name) {
        return "http://127.0.0.1:" + images.getAddress().getPort() + "/" + name;
    }

    /**
     * keyValues is read in pairs, key then value: push(json, "title", "Sale", "bg_color",
     * "#FF0000") adds title=Sale and bg_color=#FF0000. An odd count throws
     * ArrayIndexOutOfBoundsException, and a later pair replaces an earlier one with the same key,
     * is_torromex and data included.
     */
    private void push(String data, String... keyValues) {
        Map<String, String> message = new HashMap<>();
        message.put("is_torromex", "true");
        message.put("data", data);
        for (int i = 0; i < keyValues.length; i += 2) {
            message.put(keyValues[i], keyValues[i + 1]);
        }
        // A new service is built and created for each push, and drain is called afterwards before
        // the test inspects the result.
        FSFirebaseService service = Robolectric.buildService(FSFirebaseService.class).create().get();
        service.onMessageReceived(new RemoteMessage(message));
        drain();
    }

    private NotificationManager manager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns the first posted notification whose title matches, or null; the tests use null to
     * check that a notification was cancelled.
     */
    private Notification posted(String title) {
        for (Notification n : shadowOf(manager()).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        }
        return null;
    }

    /** Fires the PendingIntent as the system does and starts the activity it opens; returns what that activity opened. */
    private Intent open(PendingIntent pendingIntent) throws Exception {
        // getNextStartedActivity takes the intent off the queue, so each call sees the next start;
        // the returned value is null when the trampoline started nothing.
        pendingIntent.send();
        Intent trampoline = shadowOf(app).getNextStartedActivity();
        assertEquals(IntermediateActivity.class.getName(), trampoline.getComponent().getClassName());
        Robolectric.buildActivity(IntermediateActivity.class, trampoline).create();
        drain();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * True when a single record contains every part; the quotes in parts such as "push_clicked"
     * tie the event name to a quoted JSON string.
     */
    private boolean logged(String stream, String... parts) {
        return backend.getStreamRecords(stream).stream().anyMatch(r -> {
            for (String part : parts) if (!r.contains(part)) return false;
            return true;
        });
    }

    /** Gives the app a launcher activity, as the host app has. */
    private void addLauncher() {
        // Launch intents resolve only when both the activity and a MAIN/LAUNCHER filter are
        // registered; tests expecting MainActivity call this before opening.
        ComponentName main = new ComponentName(app, "com.example.host.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void aTypeZeroPushPostsTheNotificationWithItsImagesButtonsAndColour() {
        // The two served images differ in size, so the widths show which URL fed the big picture
        // (8) and which fed the large icon (6).
        push("{\"type\":0,\"push_uuid\":\"p-show\",\"actionButtons\":[{\"id\":\"b1\",\"text\":\"Open\"}]}",
                "title", "Sale", "small_message", "Half price", "big_message", "All week",
                "push_image_url", image("8.png"), "push_image_icon_url", image("6.png"), "bg_color", "#FF0000");

        Notification n = posted("Sale");
        // No channel_id was given, so the SDK's own channel is used.
        assertEquals("com.torromex.flowsensesdk.notif_channel", n.getChannelId());
        assertEquals("Half price", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(8, ((Bitmap) n.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
        assertEquals(6, n.getLargeIcon().getBitmap().getWidth());
        assertEquals(Color.RED, n.color);
        assertEquals(ResourceIds.defaultSmallIconResId, n.getSmallIcon().getResId());
        assertEquals("Open", n.actions[0].title.toString());
        // The content, delete and action intents are all expected to be immutable.
        assertTrue(shadowOf(n.contentIntent).isImmutable());
        assertTrue(shadowOf(n.deleteIntent).isImmutable());
        assertTrue(shadowOf(n.actions[0].actionIntent).isImmutable());
        // Exactly one shown callback, carrying the push's uuid.
        assertEquals(List.of("p-show"), shown);
        assertTrue(logged("push_analytics", "\"push_arrived\"", "p-show"));
    }

    @Test
    public void theChannelStyleColourAndSmallIconFallBackInTurn() {
        // With no big_message or picture the style is InboxStyle; small_icon names a drawable of
        // the SDK, and the absence of bg_color gives black.
        push("{\"type\":0}", "title", "A", "channel_id", "offers", "channel_name", "Offers", "small_icon", "pager_dot");
        Notification a = posted("A");
        assertEquals("offers", a.getChannelId());
        assertEquals("Offers", manager().getNotificationChannel("offers").getName());
        assertEquals(Notification.InboxStyle.class.getName(), a.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(R.drawable.pager_dot, a.getSmallIcon().getResId());
        assertEquals(Color.BLACK, a.color);

        // A white colour and an unknown icon fall back.
        push("{\"type\":0}", "title", "B", "bg_color", "#FFFFFF", "small_icon", "nope");
        Notification b = posted("B");
        assertEquals("com.torromex.flowsensesdk.notif_channel", b.getChannelId());
        assertEquals(Color.BLACK, b.color);
        assertEquals(ResourceIds.defaultSmallIconResId, b.getSmallIcon().getResId());

        // The app's Firebase defaults come before the SDK's; a picture that cannot be had is left out.
        Bundle metaData = new Bundle();
        metaData.putInt("com.google.firebase.messaging.default_notification_icon", android.R.drawable.ic_dialog_info);
        metaData.putInt("com.google.firebase.messaging.default_notification_color", android.R.color.holo_blue_dark);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        // missing.png answers 404, so no picture is added and big_message gives BigTextStyle;
        // action fs_no_action leaves the notification without a content intent even though app_uri
        // is set.
        push("{\"type\":0,\"app_uri\":\"x\"}", "title", "C", "big_message", "Long text", "push_image_url", image("missing.png"),
                "action", "fs_no_action");
        Notification c = posted("C");
        assertEquals(android.R.drawable.ic_dialog_info, c.getSmallIcon().getResId());
        assertEquals(app.getColor(android.R.color.holo_blue_dark), c.color);
        assertEquals(Notification.BigTextStyle.class.getName(), c.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNull(c.contentIntent);
    }

    @Test
    public void aCarouselPushPostsTheCarouselViewWhoseButtonsRedrawItAtTheNextIndex() {
        // 7.png is not served, yet the wrap from 0 to 2 below shows that all three URLs count as
        // slots.
        push("{\"type\":0,\"push_uuid\":\"p-car\",\"carroussel\":[\"" + image("6.png") + "\",\"" + image("7.png")
                + "\",\"" + image("8.png") + "\"]}", "title", "Shoes", "big_message", "Three pairs");

        Notification n = posted("Shoes");
        assertEquals("com.torromex.flowsensesdk.carousel_channel", n.getChannelId());
        assertEquals(LayoutIds.carouselLayout, n.contentView.getLayoutId());
        // apply inflates the RemoteViews into real views, so their text can be read and their
        // buttons clicked.
        View view = n.contentView.apply(app, null);
        assertEquals("Three pairs", ((TextView) view.findViewById(CarouselIds.textId)).getText().toString());

        // Each click carries the index drawn; CarrousselClick moves it, wrapping, and redraws in place.
        assertEquals(0, clickCarousel(CarouselIds.nextButtonId));
        // Each result is the index carried before the move: next from 0 (to 1), previous from 1
        // (to 0), previous from 0 wrapping to 2, next from 2 wrapping to 0.
        assertEquals(1, clickCarousel(CarouselIds.previousButtonId));
        assertEquals(0, clickCarousel(CarouselIds.previousButtonId));
        assertEquals(2, clickCarousel(CarouselIds.nextButtonId));
        // Redraws replace the notification rather than posting another.
        assertEquals(1, shadowOf(manager()).getAllNotifications().size());
        assertEquals(0, clickCarousel(CarouselIds.nextButtonId));
    }

    private int clickCarousel(int buttonId) {
        // get(0) assumes the carousel is the only notification posted.
        Notification n = shadowOf(manager()).getAllNotifications().get(0);
        n.contentView.apply(app, null).findViewById(buttonId).performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent click = sent.get(sent.size() - 1);
        assertEquals(CarrousselClick.class.getName(), click.getComponent().getClassName());
        // Read before drain, so this is the index the view was drawn with, not the one
        // CarrousselClick moves to.
        int carried = ((NotificationData) click.getSerializableExtra("notification")).getCarouselIndex();
        drain();
        return carried;
    }

    @Test
    public void aClickOpensTheTrampolineWhichTellsTheListenerOpensTheTargetAndLogsTheClick() throws Exception {
        // action names the activity class to open; intent_extras reaches it as JSON text under
        // FSIntentExtras.
        push("{\"type\":0,\"push_uuid\":\"p-click\",\"intent_extras\":{\"coupon\":\"X1\"}}",
                "title", "Offer", "action", "com.example.host.OfferActivity");

        Intent opened = open(posted("Offer").contentIntent);

        assertEquals("com.example.host.OfferActivity", opened.getComponent().getClassName());
        assertEquals("{\"coupon\":\"X1\"}", opened.getStringExtra("FSIntentExtras"));
        assertEquals(List.of("p-click"), clicked);
        assertTrue(logged("push_analytics", "\"push_clicked\"", "p-click"));

        // A later click reaches the trampoline that is still open through onNewIntent.
        push("{\"type\":0,\"push_uuid\":\"p-first\"}", "title", "First", "action", "com.example.host.OfferActivity");
        push("{\"type\":0,\"push_uuid\":\"p-next\"}", "title", "Next", "action", "com.example.host.OfferActivity");
        posted("First").contentIntent.send();
        // Creating the first trampoline starts its target; clearing the queue drops that start, so
        // the next one read is the trampoline intent for Next.
        ActivityController<IntermediateActivity> trampoline = Robolectric.buildActivity(IntermediateActivity.class, shadowOf(app).getNextStartedActivity()).create();
        shadowOf(app).clearNextStartedActivities();
        posted("Next").contentIntent.send();
        // newIntent hands the second click to the already created trampoline instead of building
        // another.
        trampoline.newIntent(shadowOf(app).getNextStartedActivity());
        drain();
        assertEquals(List.of("p-click", "p-first", "p-next"), clicked);
        assertTrue(logged("push_analytics", "\"push_clicked\"", "p-next"));
    }

    @Test
    public void aClickOpensTheDeepLinkTheStorePageOfAnAbsentAppOrTheApp() throws Exception {
        // Needed by the last push, which has no link and falls back to the launcher activity.
        addLauncher();
        push("{\"type\":0,\"app_uri\":\"shop://offer/7\"}", "title", "Link");
        // store_link names a package that is not installed, so its market URL is opened; the next
        // push names this app, which is installed, so its app_uri is opened.
        push("{\"type\":0,\"app_uri\":\"other://x\",\"store_link\":\"com.example.absent\"}", "title", "Store");
        push("{\"type\":0,\"app_uri\":\"shop://home\",\"store_link\":\"" + app.getPackageName() + "\"}", "title", "Present");
        push("{\"type\":0}", "title", "App");

        assertEquals("shop://offer/7", open(posted("Link").contentIntent).getDataString());
        assertEquals("market://details?id=com.example.absent", open(posted("Store").contentIntent).getDataString());
        assertEquals("shop://home", open(posted("Present").contentIntent).getDataString());
        assertEquals("com.example.host.MainActivity", open(posted("App").contentIntent).getComponent().getClassName());
    }

    @Test
    public void actionButtonsRunTheirLinkStoreTheirTagAndCancelOrKeepTheNotification() throws Exception {
        addLauncher();
        // Five buttons, the fourth without text; indices 0 (deal), 1 (later) and 2 (no) are the
        // ones posted.
        push("{\"type\":0,\"push_uuid\":\"p-btn\",\"actionButtons\":["
                + "{\"id\":\"deal\",\"text\":\"Deal\",\"deeplink\":\"shop://deal\",\"partner_tag\":\"likes_deals\"},"
                + "{\"id\":\"later\",\"text\":\"Later\",\"dont_dismiss\":true},"
                + "{\"id\":\"no\",\"text\":\"No\",\"is_dismiss_button\":true,\"open_app\":true},"
                + "{\"id\":\"broken\"},{\"id\":\"after\",\"text\":\"After\"}]}", "title", "Buttons");
        Notification n = posted("Buttons");
        // Parsing stops at the button without text.
        assertEquals(3, n.actions.length);

        // With dont_dismiss the trampoline opens nothing and the notification stays posted; the
        // analytics record carries the button id and a dismiss field.
        assertNull(open(n.actions[1].actionIntent));
        assertNotNull(posted("Buttons"));
        assertTrue(logged("inapp_analytics", "\"actionButton\"", "p-btn", "\"id\":\"later\"", "\"dismiss\":\"true\""));

        // deal opens its deeplink, cancels the notification and stores its partner_tag as a key
        // whose value is "true".
        assertEquals("shop://deal", open(n.actions[0].actionIntent).getDataString());
        assertNull(posted("Buttons"));
        assertEquals("true", KeyValueStore.getInstance(KeyValueDbHelper.getInstance(app)).query("likes_deals").get("value"));
        assertTrue(logged("push_analytics", "\"push_clicked\"", "p-btn"));

        // The dismiss button with open_app opens the launcher activity and logs push_dismissed.
        assertEquals("com.example.host.MainActivity", open(n.actions[2].actionIntent).getComponent().getClassName());
        assertTrue(logged("push_analytics", "\"push_dismissed\"", "p-btn"));
        assertTrue(logged("inapp_analytics", "\"actionButton\"", "\"id\":\"no\"", "\"isDismissButton\":\"true\""));
        // The dismiss button logs no click: only "Later" and "Deal" did.
        assertEquals(2, backend.getStreamRecords("push_analytics").stream()
                .filter(r -> r.contains("\"push_clicked\"") && r.contains("p-btn")).count());
    }

    @Test
    public void swipingTheNotificationAwayLogsItsDismissal() throws Exception {
        push("{\"type\":0,\"push_uuid\":\"p-gone\"}", "title", "Gone");

        // deleteIntent is what the system sends when the user swipes the notification away.
        posted("Gone").deleteIntent.send();
        drain();

        assertTrue(logged("push_analytics", "\"push_dismissed\"", "p-gone"));
    }
}

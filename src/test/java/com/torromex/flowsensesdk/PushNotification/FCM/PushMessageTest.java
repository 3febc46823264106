/*
 * Feeds FSFirebaseService data messages built as RemoteMessages and checks what each one changes.
 * The effects checked are the broadcast to the host's callback receiver, the push and sentry
 * settings, push_analytics records, stored and registered fences, scheduled jobs, component state
 * and token handling. Messages flagged is_torromex true with a JSON data object are acted on by
 * its type; other messages are still broadcast. Each push is followed by drain() so that
 * asynchronous effects are visible to the asserts.
 */
package com.torromex.flowsensesdk.PushNotification.FCM;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.preference.PreferenceManager;

import app.SdkTestCase;
import app.config.ConfigStore;
import app.core.SdkController;
import app.geofence.db.GeofenceDao;
import app.geofence.db.GeofenceDbHelper;
import app.state.LocationStore;
import app.state.SdkSettings;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushMessageTest extends SdkTestCase {

    /**
     * Each call creates a fresh service instance through Robolectric's service lifecycle.
     */
    private FSFirebaseService service() {
        return Robolectric.buildService(FSFirebaseService.class).create().get();
    }

    /**
     * Pass null for the flag or data to leave that key out. Extra keyValues must come in key,
     * value pairs, since the loop reads i + 1 for every even i.
     */
    private void push(String isSdk, String data, String... keyValues) {
        Map<String, String> message = new HashMap<>();
        if (isSdk != null) message.put("is_torromex", isSdk);
        if (data != null) message.put("data", data);
        for (int i = 0; i < keyValues.length; i += 2) {
            message.put(keyValues[i], keyValues[i + 1]);
        }
        service().onMessageReceived(new RemoteMessage(message));
        drain();
    }

    /**
     * The smallest SDK push: its JSON holds only the type number.
     */
    private void sdkPush(int type) {
        push("true", "{\"type\":" + type + "}");
    }

    private int posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size();
    }

    private List<Integer> pendingJobs() {
        return ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().stream()
                .map(JobInfo::getId).collect(Collectors.toList());
    }

    /**
     * With a callback receiver class configured, the last broadcast targets that class and carries
     * the message's other keys as extras. Type 6 turns pushes off, and the push_uuid produces a
     * push_arrived record whose type is a string.
     */
    @Test
    public void aPushReachesTheCallbackReceiverIsLoggedAndActedOnByItsType() {
        ConfigStore.putString("FSCallbackReceiver", "com.example.host.PushReceiver", app);

        push("true", "{\"type\":6,\"push_uuid\":\"p-off\"}", "campaign", "c9");

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent callback = sent.get(sent.size() - 1);
        assertEquals("com.example.host.PushReceiver", callback.getComponent().getClassName());
        assertEquals("c9", callback.getStringExtra("campaign"));
        assertFalse(SdkSettings.getInstance(app).isPushAllowed());
        assertTrue(backend.getStreamRecords("push_analytics").stream()
                .anyMatch(r -> r.contains("\"push_arrived\"") && r.contains("p-off") && r.contains("\"type\":\"6\"")));
    }

    /**
     * Type 6 disallows pushes and type 5 allows them. A type 0 push posts a notification only
     * while pushes are allowed, so the count goes from 0 to 1.
     */
    @Test
    public void notificationsArePostedOnlyWhilePushesAreAllowed() {
        sdkPush(6);
        sdkPush(0);
        assertEquals(0, posted());

        sdkPush(5);
        sdkPush(0);
        assertEquals(1, posted());
    }

    /**
     * Messages without the flag, or with it set to false, are broadcast but change no setting, and
     * invalid JSON is ignored. Type 6 with no push_uuid still turns pushes off but adds no
     * analytics record, so the count taken at the start stays the same.
     */
    @Test
    public void onlyTheSdkPushesWithAPayloadAreActedOnAndOnlyThoseWithAUuidAreLogged() {
        int logged = backend.getStreamRecords("push_analytics").size();
        push(null, "{\"type\":6,\"push_uuid\":\"p-other\"}");
        push("false", "{\"type\":6,\"push_uuid\":\"p-other\"}");
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());
        assertTrue(SdkSettings.getInstance(app).isPushAllowed());

        push("true", "not json");
        assertTrue(SdkSettings.getInstance(app).isPushAllowed());

        push("true", "{\"type\":6}");
        assertFalse(SdkSettings.getInstance(app).isPushAllowed());
        assertEquals(logged, backend.getStreamRecords("push_analytics").size());
    }

    /**
     * Type 2 fetches and registers fences, type 3 empties the store, and type 4 fetches again and
     * records an insert time. Type 1 leaves only the back end's current POIs stored and
     * registered.
     */
    @Test
    public void geofencePushesFetchRemoveAndResetTheFences() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        register("fence-key");
        // The device position is placed at the first POI's centre before any fence push.
        LocationStore.getInstance().setLatitude("19.4326", app);
        LocationStore.getInstance().setLongitude("-99.1332", app);
        GeofenceDao dao = GeofenceDao.getInstance(GeofenceDbHelper.getInstance(app));
        backend.addPoi("push-poi-a", 19.4326, -99.1332, 200, "visit", 0, 60);

        sdkPush(2);
        assertTrue(registeredFences().contains("push-poi-a"));
        assertFalse(dao.isEmpty());

        backend.deletePoi("push-poi-a");
        sdkPush(3);
        assertTrue(dao.isEmpty());

        backend.addPoi("push-poi-b", 19.4330, -99.1330, 200, "visit", 0, 60);
        sdkPush(4);
        assertEquals(List.of("push-poi-b"), nearbyIds(dao));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("FSLastModifiedInsert", 0) > 0);

        // b is deleted and c added, so type 1 has to drop the stale fence as well as add the new
        // one.
        backend.deletePoi("push-poi-b");
        backend.addPoi("push-poi-c", 19.4320, -99.1330, 200, "visit", 0, 60);
        sdkPush(1);
        assertEquals(List.of("push-poi-c"), nearbyIds(dao));
        assertTrue(registeredFences().contains("push-poi-c"));
    }

    private List<String> registeredFences() {
        return GeofencingClient.getRegisteredGeofences(app).stream().map(Geofence::getRequestId).collect(Collectors.toList());
    }

    /**
     * Ids of the stored fences near the position placed above, in the order the DAO returns them.
     */
    private List<String> nearbyIds(GeofenceDao dao) {
        return dao.queryNearby(19.4326, -99.1332).stream().map(Geofence::getRequestId).collect(Collectors.toList());
    }

    /**
     * Type 9 turns the sentry flag off and type 8 turns it on. With permissions granted and GPS
     * enabled, 667 schedules jobs 53454 and 53455, 666 leaves only 53455, and 668 leaves none and
     * disables the messaging service component.
     */
    @Test
    public void locationAndServicePushesStartAndStopTheirWork() {
        sdkPush(9);
        assertFalse(SdkSettings.getInstance(app).isSentryAllowed());
        sdkPush(8);
        assertTrue(SdkSettings.getInstance(app).isSentryAllowed());

        // Instant location by push is for Android below O only.
        sdkPush(7);
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        sdkPush(667);
        assertTrue(pendingJobs().contains(53454));
        assertTrue(pendingJobs().contains(53455));

        sdkPush(666);
        assertEquals(List.of(53455), pendingJobs());

        sdkPush(668);
        assertTrue(pendingJobs().isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, FSFirebaseService.class)));
    }

    /**
     * The argument given to onNewToken is not what gets stored: the device record and the settings
     * both hold the token the messaging library returns. Its preferences are cleared before the
     * call, and both notification channels must exist afterwards.
     */
    @Test
    public void aNewTokenCreatesTheChannelsAndIsSentToTheBackEndThenStored() {
        SdkSettings settings = register("token-key");
        app.getSharedPreferences("StandInFirebaseMessaging", Context.MODE_PRIVATE).edit().clear().commit();

        service().onNewToken("ignored");
        drain();

        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(token, backend.getDevice(settings.getDeviceUniqueId()).get("push_token"));
        assertEquals(token, settings.getPushToken());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("com.torromex.flowsensesdk.notif_channel"));
        assertNotNull(manager.getNotificationChannel("com.torromex.flowsensesdk.carousel_channel"));
    }

    /**
     * With no registered device the token send fails, so it is flagged FSFailedPushToken and kept
     * under FSPTResend, while the settings hold no token.
     */
    @Test
    public void aTokenBeforeRegistrationIsKeptForResend() {
        service().onNewToken("ignored");
        drain();

        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("FSFailedPushToken", false));
        assertEquals(token, ConfigStore.getString("FSPTResend", "", app));
        assertNull(SdkSettings.getInstance(app).getPushToken());
    }
}

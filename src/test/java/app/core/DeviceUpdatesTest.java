/*
 * Checks how the device record held by the back end follows SDK calls: a second initialize with
 * another key, the email, partner user id and phone number, the key-value tags, and the
 * notification state. Helpers read the device by the install's unique id, a named group inside
 * that record, and the unsent counter KeyValueStore keeps per key. Most tests register first
 * through register(). Switching the partner token with setPartnerToken makes later requests fail,
 * so the tests can check what is kept for resending and what is skipped.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import app.SdkTestCase;
import app.config.ConfigStore;
import app.geofence.db.GeofenceDao;
import app.geofence.db.GeofenceDbHelper;
import app.settings.KeyValueDbHelper;
import app.settings.KeyValueManager;
import app.settings.KeyValueStore;
import app.state.GeofenceRegion;
import app.state.LocationStore;
import app.state.SdkSettings;

import com.torromex.flowsensesdk.PushNotification.NotificationChannelManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The registered device's updates. */
public class DeviceUpdatesTest extends SdkTestCase {

    /**
     * The lookup uses getDeviceUniqueId, so it finds a record only once the install has been
     * registered.
     */
    private Map<String, Object> device() {
        return backend.getDevice(SdkSettings.getInstance(app).getDeviceUniqueId());
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> group(String name) {
        // Groups such as key_booleans, key_values and key_numbers are nested maps inside the
        // device record.
        return (Map<String, Object>) device().get(name);
    }

    private int unsent(String key) {
        // The stored entry's "unsent" field is 1 while a value still awaits sending and 0 after a
        // success, as the tests below assert; the cast unboxes it as an Integer.
        return (int) KeyValueStore.getInstance(KeyValueDbHelper.getInstance(app)).query(key).get("unsent");
    }

    @Test
    public void initializeWithAnotherKeyRefreshesEveryPartOfTheRegisteredDevice() {
        // Registered on an older OS release; since then the OS was upgraded, the advertising id and
        // the push token were renewed, and the host now starts the SDK with another partner's key.
        int sdk = Build.VERSION.SDK_INT;
        // Registration runs with SDK_INT lowered by one, so the device first gets os_model
        // "Android_" + (sdk - 1); e.g. with SDK_INT 33 it is Android_32.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk - 1);
        SdkSettings settings;
        try {
            settings = register("partner-key");
        } finally {
            // Restored in finally so a failed registration cannot leave the lowered value for the
            // other tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals("Android_" + (sdk - 1), device().get("os_model"));
        String oldAdId = settings.getAdvertisingId();
        String oldToken = settings.getPushToken();
        // Clearing these two preferences is what makes the next initialize read a new advertising
        // id and push token, as the assertNotEquals checks below expect.
        app.getSharedPreferences("StandInAdvertisingId", Context.MODE_PRIVATE).edit().clear().commit();
        app.getSharedPreferences("StandInFirebaseMessaging", Context.MODE_PRIVATE).edit().clear().commit();
        backend.setCampaign("second-key", "campaign-2");
        LocationStore.getInstance().setLatitude("45.5", app);
        LocationStore.getInstance().setLongitude("-73.6", app);
        // A region at the stored location is offered by the back end, while a different one,
        // poi-old, is already in the local table.
        backend.addPoi("poi-near", 45.5, -73.6, 300, "enter", 0, 60);
        GeofenceDao.getInstance(GeofenceDbHelper.getInstance(app))
                .insert(new GeofenceRegion("poi-old", 45.6f, 45.4f, -73.5f, -73.7f, "enter", 0, 60));

        // A single initialize with the new key must refresh the campaign, the persona, the
        // geofences, the advertising id, the OS model, the push token and the push state.
        SdkController.initialize("second-key", app);
        drain();

        assertEquals("campaign-2", settings.getCampaignId());
        assertEquals(backend.getPersona(settings.getDeviceUniqueId()), settings.getPersonaUuid());
        // Only poi-near is left, so the local geofence table is replaced by the back end's list
        // rather than merged with it.
        assertEquals(List.of("poi-near"), storedGeofenceIds());
        Map<String, Object> device = device();
        assertNotEquals(oldAdId, settings.getAdvertisingId());
        assertEquals(settings.getAdvertisingId(), device.get("advertising_id"));
        assertEquals("Android_" + sdk, device.get("os_model"));
        assertNotEquals(oldToken, settings.getPushToken());
        assertEquals(settings.getPushToken(), device.get("push_token"));
        assertEquals(true, device.get("push_enabled"));
        assertTrue(settings.isPushEnabled());
    }

    private List<String> storedGeofenceIds() {
        List<String> ids = new ArrayList<>();
        // Reads the id column straight from the geofence table instead of going through
        // GeofenceDao; the cursor is closed after the loop.
        Cursor cursor = GeofenceDbHelper.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT id FROM " + GeofenceDbHelper.getTableName(), null);
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(0));
        }
        cursor.close();
        return ids;
    }

    @Test
    public void emailPartnerUserIdAndPhoneReachTheDeviceRecord() {
        SdkSettings settings = register("partner-key");

        // Each of the three calls must end up in its own device field and in the matching
        // SdkSettings getter, as asserted below.
        SdkController.sendEvent("ana@example.com", app);
        SdkController.updateTag("user-7", app);
        SdkController.updateUser("+15550100", app);
        drain();

        Map<String, Object> device = device();
        assertEquals("ana@example.com", device.get("email"));
        assertEquals("user-7", device.get("partner_user_id"));
        assertEquals("+15550100", device.get("phone_number"));
        assertEquals("ana@example.com", settings.getEmail());
        assertEquals("user-7", settings.getPartnerUserId());
        assertEquals("+15550100", settings.getPhoneNumber());
    }

    @Test
    public void valuesGivenBeforeRegistrationGoOutOnceTheDeviceIsRegistered() {
        backend.addPartner("partner-key");
        // Nothing is registered yet, so the three values are parked in ConfigStore under their
        // resend keys instead of being sent.
        SdkController.sendEvent("ana@example.com", app);
        SdkController.updateTag("user-7", app);
        SdkController.updateUser("+15550100", app);
        drain();
        assertEquals("ana@example.com", ConfigStore.getString("FSEmailResend", null, app));
        assertEquals("user-7", ConfigStore.getString("FSPUIDResend", null, app));
        assertEquals("+15550100", ConfigStore.getString("FSPhoneNumberResend", null, app));

        // Registration must send the parked values with it.
        SdkSettings settings = register("partner-key");

        Map<String, Object> device = device();
        assertEquals("ana@example.com", device.get("email"));
        assertEquals("user-7", device.get("partner_user_id"));
        assertEquals("+15550100", device.get("phone_number"));
        assertEquals("+15550100", settings.getPhoneNumber());
        for (String flag : new String[]{"FSFailedEmail", "FSFailedPartnerUserID", "FSFailedPhoneNumber"}) {
            // The default passed here is true, so an absent flag would fail; each flag must be
            // stored explicitly as false.
            assertFalse(flag, ConfigStore.getBoolean(flag, true, app));
        }
        // The resend slot is cleared once its value has been sent.
        assertNull(ConfigStore.getString("FSEmailResend", null, app));
    }

    @Test
    public void aRefusedUpdateIsKeptForResendAndTheSameValueAgainSendsNothing() {
        SdkSettings settings = register("partner-key");
        SdkController.sendEvent("ana@example.com", app);
        SdkController.updateTag("user-7", app);
        SdkController.updateUser("+15550100", app);
        drain();
        // From here on the back end refuses the key (401): a request that goes out fails.
        settings.setPartnerToken("revoked-key");

        // The same values again send no request, so no failed flag is set even though the key is
        // refused.
        SdkController.sendEvent("ana@example.com", app);
        SdkController.updateTag("user-7", app);
        SdkController.updateUser("+15550100", app);
        drain();
        assertFalse(ConfigStore.getBoolean("FSFailedEmail", false, app));
        assertFalse(ConfigStore.getBoolean("FSFailedPartnerUserID", false, app));
        assertFalse(ConfigStore.getBoolean("FSFailedPhoneNumber", false, app));

        // New values do go out, fail, and are kept with their failed flags for a later resend.
        SdkController.sendEvent("bo@example.com", app);
        SdkController.updateTag("user-8", app);
        SdkController.updateUser("+15550199", app);
        drain();
        assertTrue(ConfigStore.getBoolean("FSFailedEmail", false, app));
        assertEquals("bo@example.com", ConfigStore.getString("FSEmailResend", null, app));
        assertTrue(ConfigStore.getBoolean("FSFailedPartnerUserID", false, app));
        assertEquals("user-8", ConfigStore.getString("FSPUIDResend", null, app));
        assertTrue(ConfigStore.getBoolean("FSFailedPhoneNumber", false, app));
        assertEquals("+15550199", ConfigStore.getString("FSPhoneNumberResend", null, app));
        // SdkSettings and the device still hold the old values, so the local copy changes only
        // after a successful send.
        assertEquals("ana@example.com", settings.getEmail());
        assertEquals("user-7", settings.getPartnerUserId());
        assertEquals("+15550100", settings.getPhoneNumber());
        assertEquals("ana@example.com", device().get("email"));
    }

    @Test
    public void keyValuesAreSentAsPartnerTags() {
        register("partner-key");

        SdkController.setEmailEnabled(app, true);
        drain();
        // Each setter adds its flag to the key_booleans group, which grows from one entry to
        // three.
        assertEquals(Map.of("fs_email_enabled", true), group("key_booleans"));
        SdkController.setPushEnabled(app, false);
        drain();
        assertEquals(Map.of("fs_email_enabled", true, "fs_push_enabled", false), group("key_booleans"));
        SdkController.setSmsEnabled(app, true);
        drain();
        assertEquals(Map.of("fs_email_enabled", true, "fs_push_enabled", false, "fs_sms_enabled", true),
                group("key_booleans"));
        SdkController.setNotificationChannelName(app, "Offers");
        drain();

        // The channel name goes to key_values as a string, and key_numbers stays empty.
        assertEquals(Map.of("fs_notification_channel_name", "Offers"), group("key_values"));
        assertEquals(Map.of(), group("key_numbers"));
        for (String key : new String[]{"fs_email_enabled", "fs_push_enabled", "fs_sms_enabled", "fs_notification_channel_name"}) {
            // After every success the unsent counter of each key is back to 0.
            assertEquals(key, 0, unsent(key));
        }
    }

    @Test
    public void keyValuesWaitForAPersonaAndAreMarkedSentOnlyAfterASuccess() {
        SdkController.setSmsEnabled(app, true);
        // Without a registered persona the value stays unsent, even before any drain.
        assertEquals(1, unsent("fs_sms_enabled"));

        SdkSettings settings = register("partner-key");
        // Registration sends the pending value and clears its unsent mark.
        assertEquals(Map.of("fs_sms_enabled", true), group("key_booleans"));
        assertEquals(0, unsent("fs_sms_enabled"));

        settings.setPartnerToken("revoked-key");
        SdkController.setSmsEnabled(app, true);
        drain();
        // With the key refused, setting the same value again sends nothing, so the counter stays
        // 0.
        assertEquals("an unchanged value is not sent again", 0, unsent("fs_sms_enabled"));
        SdkController.setSmsEnabled(app, false);
        drain();
        // A changed value fails to send: the counter becomes 1 and the back end keeps the old
        // true.
        assertEquals(1, unsent("fs_sms_enabled"));
        assertEquals(Map.of("fs_sms_enabled", true), group("key_booleans"));

        settings.setPartnerToken("partner-key");
        // Once the key is valid again, syncUnsent sends the pending value and clears its counter.
        new KeyValueManager(app).syncUnsent();
        drain();
        assertEquals(0, unsent("fs_sms_enabled"));
        assertEquals(Map.of("fs_sms_enabled", false), group("key_booleans"));
    }

    @Test
    public void notificationStateFollowsTheAppSwitchAndTheChannelAndChangesAreSent() {
        SdkSettings settings = register("partner-key");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Right after registration notifications count as enabled, and a second initialize keeps
        // push enabled.
        assertTrue(SdkController.isNotificationEnabled(app));
        SdkController.initialize("partner-key", app);
        drain();
        assertTrue(settings.isPushEnabled());

        // Turning off the app's notifications makes isNotificationEnabled false, and the next
        // initialize reports push_enabled false to the back end and in SdkSettings.
        shadowOf(manager).setNotificationsEnabled(false);
        assertFalse(SdkController.isNotificationEnabled(app));
        SdkController.initialize("partner-key", app);
        drain();
        assertEquals(false, device().get("push_enabled"));
        assertFalse(settings.isPushEnabled());

        shadowOf(manager).setNotificationsEnabled(true);
        // The SDK's channels must exist before one can be looked up and changed.
        NotificationChannelManager.createNotificationChannels(app);
        // The user turns the SDK's channel off, then on again.
        NotificationChannel channel = manager.getNotificationChannel("com.torromex.flowsensesdk.notif_channel");
        // Importance NONE on the SDK's channel counts as disabled even though the app's
        // notifications are on.
        channel.setImportance(NotificationManager.IMPORTANCE_NONE);
        assertFalse(SdkController.isNotificationEnabled(app));
        SdkController.initialize("partner-key", app);
        drain();
        assertEquals(false, device().get("push_enabled"));
        // IMPORTANCE_LOW is enough for the channel to count as enabled again, and the next
        // initialize sends push_enabled true.
        channel.setImportance(NotificationManager.IMPORTANCE_LOW);
        assertTrue(SdkController.isNotificationEnabled(app));
        SdkController.initialize("partner-key", app);
        drain();
        assertEquals(true, device().get("push_enabled"));
        assertTrue(settings.isPushEnabled());
    }
}

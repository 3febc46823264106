/*
 * Checks FailedTaskResender, which replays requests whose failure is recorded as a flag. Some
 * flags and their pending values sit in ConfigStore and some in the default SharedPreferences,
 * next to OS and SDK versions older than the running ones and a key-value row. A replay the back
 * end accepts must send every value to the device record, move the stored versions and the
 * campaign up, and clear every flag. A replay the back end refuses must keep each flag and value
 * for the next try. Tasks cancelled before registration may only flag what can be replayed.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import app.SdkTestCase;
import app.config.ConfigStore;
import app.core.SdkController;
import app.payload.PushTokenManager;
import app.settings.KeyValueDbHelper;
import app.settings.KeyValueStore;
import app.state.SdkSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Every request flagged as failed is sent again. */
public class FailedTaskResenderTest extends SdkTestCase {

    /**
     * These failure flags are read from ConfigStore.
     */
    private static final String[] CONFIG_FLAGS = {"FSFailedPartnerUserID", "FSFailedEmail", "FSFailedPhoneNumber"};
    /**
     * These failure flags are read from the default SharedPreferences rather than ConfigStore.
     */
    private static final String[] PREFS_FLAGS = {"FSFailedOSVersion", "FSFailedSDKVersion", "FSFailedPushToken",
        "FSFailedUpdateCampaign", "FSFailedUpdateLocationOn", "FSFailedAppVersion"};

    /** What the tasks leave behind when their requests fail, after an OS and an SDK upgrade. */
    private void flagEveryRequest(SdkSettings settings) {
        // The pending values a replay sends; in the accepted replay the email one is removed,
        // while in the refused replay all four stay.
        ConfigStore.putString("FSPUIDResend", "user-9", app);
        ConfigStore.putString("FSEmailResend", "ana@example.com", app);
        ConfigStore.putString("FSPhoneNumberResend", "+15550100", app);
        ConfigStore.putString("FSPTResend", "token-9", app);
        for (String flag : CONFIG_FLAGS) {
            ConfigStore.putBoolean(flag, true, app);
        }
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (String flag : PREFS_FLAGS) {
            prefs.putBoolean(flag, true);
        }
        // The location-on value to resend; apply() writes it together with the six flags put
        // above.
        prefs.putBoolean("FSLocationOnResend", true).apply();
        // One OS level below the running one and an older stored SDK version, so the replay has
        // both upgrades to report.
        settings.setOsVersion(Build.VERSION.SDK_INT - 1);
        settings.setStoredSdkVersion("5.0.4");
        // The refused replay reads this row's "unsent" column as 1 afterwards, so the row counts
        // as not yet sent.
        KeyValueStore.getInstance(KeyValueDbHelper.getInstance(app)).insert("tier", "gold", 0);
    }

    private boolean flagged(String flag) {
        // Checks both stores, since a flag is true if either one holds it.
        return ConfigStore.getBoolean(flag, false, app)
                || PreferenceManager.getDefaultSharedPreferences(app).getBoolean(flag, false);
    }

    @Test
    public void everyFlaggedRequestIsSentAgainAndItsFlagCleared() {
        SdkSettings settings = register("partner-key");
        // The app version the replay sends is read from the package info, so it is set here before
        // the replay.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "3.1";
        backend.setCampaign("partner-key", "campaign-9");
        flagEveryRequest(settings);

        // As on a phone, the tasks run one after another and each result reaches the main thread
        // before the next request: the app version goes out with the partner user id just stored.
        List<Runnable> serial = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the loop below can run each task and
        // drain its result before starting the next.
        ShadowPausedAsyncTask.overrideExecutor(serial::add);
        new FailedTaskResender().retryFailedRequests(app, false);
        while (!serial.isEmpty()) {
            serial.remove(0).run();
            drain();
        }

        Map<String, Object> device = backend.getDevice(settings.getDeviceUniqueId());
        assertEquals("user-9", device.get("partner_user_id"));
        assertEquals("ana@example.com", device.get("email"));
        assertEquals("+15550100", device.get("phone_number"));
        assertEquals("token-9", device.get("push_token"));
        assertEquals(true, device.get("is_location_on"));
        assertEquals("3.1", device.get("app_version"));
        // The key-value row set up before the replay reaches the device record as a map.
        assertEquals(Map.of("tier", "gold"), device.get("key_values"));
        assertEquals("campaign-9", settings.getCampaignId());
        assertEquals(Build.VERSION.SDK_INT, (int) settings.getOsVersion());
        // The stored SDK version moves from the older value to the one the running SDK reports.
        assertEquals("5.0.5", settings.getStoredSdkVersion());
        assertEquals("token-9", settings.getPushToken());
        for (String flag : CONFIG_FLAGS) {
            assertFalse(flag, flagged(flag));
        }
        for (String flag : PREFS_FLAGS) {
            assertFalse(flag, flagged(flag));
        }
        // After a successful email replay its pending value is removed, not just its flag.
        assertNull(ConfigStore.getString("FSEmailResend", null, app));
    }

    @Test
    public void aRefusedReplayKeepsEveryFlagAndValueForTheNextOne() {
        SdkSettings settings = register("partner-key");
        flagEveryRequest(settings);
        // With a token the back end does not accept, every replayed request is refused.
        settings.setPartnerToken("revoked-key");

        new FailedTaskResender().retryFailedRequests(app, false);
        drain();

        for (String flag : CONFIG_FLAGS) {
            assertTrue(flag, flagged(flag));
        }
        for (String flag : PREFS_FLAGS) {
            assertTrue(flag, flagged(flag));
        }
        assertEquals("user-9", ConfigStore.getString("FSPUIDResend", null, app));
        assertEquals("ana@example.com", ConfigStore.getString("FSEmailResend", null, app));
        assertEquals("+15550100", ConfigStore.getString("FSPhoneNumberResend", null, app));
        assertEquals("token-9", ConfigStore.getString("FSPTResend", null, app));
        // The key-value row is still counted as unsent.
        assertEquals(1, KeyValueStore.getInstance(KeyValueDbHelper.getInstance(app)).query("tier").get("unsent"));
        assertNull(backend.getDevice(settings.getDeviceUniqueId()).get("email"));
    }

    @Test
    public void tasksCancelledBeforeRegistrationQueueOnlyWhatCanBeReplayed() {
        // Before any registration the location task leaves no failure flag, while the push-token
        // refresh does.
        new UpdateLocationOnTask(app, true).execute();
        PushTokenManager.refreshPushTokenAsync(app);
        drain();
        assertFalse(flagged("FSFailedUpdateLocationOn"));
        assertTrue(flagged("FSFailedPushToken"));

        // Registration itself replays the queued push token, so the device has the pending token
        // and the flag is cleared, but no location value.
        SdkSettings settings = register("partner-key");

        Map<String, Object> device = backend.getDevice(settings.getDeviceUniqueId());
        assertFalse(device.containsKey("is_location_on"));
        assertEquals(ConfigStore.getString("FSPTResend", null, app), device.get("push_token"));
        assertFalse(flagged("FSFailedPushToken"));
    }
}

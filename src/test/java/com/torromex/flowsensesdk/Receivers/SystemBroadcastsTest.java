/*
 * Sends system broadcasts (boot completed, package replaced and connectivity change) to the SDK
 * under Robolectric. It checks their effects on scheduled jobs, on stored settings and on the
 * device record held by the back end. Each test calls drain after a broadcast and before
 * asserting.
 */
package com.torromex.flowsensesdk.Receivers;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.preference.PreferenceManager;

import app.SdkTestCase;
import app.config.ConfigStore;
import app.core.SdkController;
import app.state.SdkSettings;

import com.torromex.flowsensesdk.LocationService.JobSchedulerService;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The receivers of the system's broadcasts. */
public class SystemBroadcastsTest extends SdkTestCase {

    /**
     * Reads one field of this device's record on the back end, keyed by the SDK's device unique
     * id; the email check expects null for a field never sent.
     */
    private String deviceField(String name) {
        return (String) backend.getDevice(SdkSettings.getInstance(app).getDeviceUniqueId()).get(name);
    }

    @Test
    public void bootRestartsTheDailyJobAndWithLocationAllowedThePeriodicRequest() {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // Without location permissions only job 53455 is scheduled, and 53454 stays absent.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        drain();
        assertNotNull(scheduler.getPendingJob(53455));
        assertNull(scheduler.getPendingJob(53454));

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Clears the first boot's job, so the asserts below show that the second boot scheduled it
        // again, now alongside 53454 running JobSchedulerService.
        scheduler.cancelAll();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        drain();
        assertNotNull(scheduler.getPendingJob(53455));
        assertEquals(JobSchedulerService.class.getName(), scheduler.getPendingJob(53454).getService().getClassName());
    }

    @Test
    public void anUpgradeSendsTheAppAndSdkVersions() {
        // Changing versionName in this mutable package info between the two steps gives the
        // replaced build its new version.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = "1.0";
        SdkSettings settings = register("partner-key");
        assertEquals("1.0", deviceField("app_version"));
        // The new build of the app holds a newer SDK than the one that stored its version.
        info.versionName = "1.1";
        // 5.0.4 is stored while the expected SDK version is 5.0.5, so the replace broadcast must
        // send and store the newer one.
        settings.setStoredSdkVersion("5.0.4");

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        drain();

        assertEquals("1.1", deviceField("app_version"));
        assertEquals("5.0.5", deviceField("sdk_version"));
        assertEquals("5.0.5", settings.getStoredSdkVersion());
        // Read with default true, so a missing key fails the test as well as a true one.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("FSFailedAppVersion", true));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("FSFailedSDKVersion", true));
    }

    @Test
    public void failedRequestsAreReplayedOnWifiOnly() {
        register("partner-key");
        // Marks a failed email send together with the address to resend.
        ConfigStore.putBoolean("FSFailedEmail", true, app);
        ConfigStore.putString("FSEmailResend", "ana@example.com", app);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // On mobile data the email stays unsent and the failure flag stays set.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        drain();
        assertNull(deviceField("email"));
        assertTrue(ConfigStore.getBoolean("FSFailedEmail", false, app));

        // On Wi-Fi the email reaches the device record and the flag is cleared.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        drain();
        assertEquals("ana@example.com", deviceField("email"));
        assertFalse(ConfigStore.getBoolean("FSFailedEmail", true, app));
    }
}

/*
 * Drives SDK start-up against the test back end and checks what it leaves on the device. A fresh
 * install that starts after a stop must end up with several things: the partner, campaign and
 * persona ids the back end computed, a push token the back end also records, a POI-request flag
 * and the in-app update time, a pending daily job, and a boot receiver that is enabled again. An
 * empty key must store none of the ids.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import app.SdkTestCase;
import app.config.ConfigStore;
import app.state.SdkSettings;

import com.torromex.flowsensesdk.DailyJobs.AliveScheduler;
import com.torromex.flowsensesdk.Receivers.BootCompletedReceiver;

import java.util.Map;

import org.junit.Test;

public class SdkControllerTest extends SdkTestCase {

    @Test
    public void initializeRegistersAFreshInstallStoresTheIdsTheBackEndComputedAndStartsTheFollowUpWork() {
        String partnerUuid = backend.addPartner("partner-key");
        backend.setCampaign("partner-key", "campaign-1");
        // The host stopped the SDK earlier: its components are disabled and its daily job cancelled.
        SdkController.stopServices(app);
        ComponentName boot = new ComponentName(app, BootCompletedReceiver.class);

        // The assertions come after drain(), so they see the state left by the work that
        // initialize starts, not just by the call itself.
        SdkController.initialize("partner-key", app);
        drain();

        SdkSettings settings = SdkSettings.getInstance(app);
        Map<String, Object> device = backend.getDevice(settings.getDeviceUniqueId());
        assertNotNull(device);
        assertEquals(partnerUuid, settings.getPartnerUuid());
        assertEquals("campaign-1", settings.getCampaignId());
        assertEquals(backend.getPersona(settings.getDeviceUniqueId()), settings.getPersonaUuid());
        assertNotNull(settings.getPushToken());
        assertEquals(settings.getPushToken(), device.get("push_token"));
        assertEquals(true, device.get("push_enabled"));
        assertTrue(ConfigStore.getBoolean("FSShouldRequestPOIs", false, app));
        assertTrue(ConfigStore.getLong("FsLastUpdateInapp", 0L, app) > 0);
        // getPendingJob returns null when no job with this id is pending, so a missing schedule
        // fails on the next line with a NullPointerException rather than an assertion message.
        JobInfo daily = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(53455);
        assertEquals(AliveScheduler.class.getName(), daily.getService().getClassName());
        // The receiver was last disabled by the stop above, so an enabled state here can only come
        // from initialize.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(boot));
    }

    @Test
    public void initializeWithAnEmptyKeyStoresNoIds() {
        // No partner is added and the key is empty, so registration has nothing to resolve and
        // every id must stay null.
        SdkController.initialize("", app);
        drain();

        SdkSettings settings = SdkSettings.getInstance(app);
        assertNull(settings.getPersonaUuid());
        assertNull(settings.getPartnerUuid());
        assertNull(settings.getCampaignId());
    }
}

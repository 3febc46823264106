package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import app.SdkTestCase;
import app.state.SdkSettings;

import java.util.Map;

import org.junit.Test;

public class SdkControllerTest extends SdkTestCase {

    @Test
    public void initializeRegistersAFreshInstallAndStoresTheIdsTheBackEndComputed() {
        String partnerUuid = backend.addPartner("partner-key");
        backend.setCampaign("partner-key", "campaign-1");

        SdkController.initialize("partner-key", app);
        drain();

        SdkSettings settings = SdkSettings.getInstance(app);
        Map<String, Object> device = backend.getDevice(settings.getDeviceUniqueId());
        assertNotNull(device);
        assertEquals(partnerUuid, settings.getPartnerUuid());
        assertEquals("campaign-1", settings.getCampaignId());
        assertEquals(backend.getPersona(settings.getDeviceUniqueId()), settings.getPersonaUuid());
    }

    @Test
    public void initializeWithAnEmptyKeyStoresNoIds() {
        SdkController.initialize("", app);
        drain();

        SdkSettings settings = SdkSettings.getInstance(app);
        assertNull(settings.getPersonaUuid());
        assertNull(settings.getPartnerUuid());
        assertNull(settings.getCampaignId());
    }
}

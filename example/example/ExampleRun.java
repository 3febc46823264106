package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.core.SdkController;
import app.state.SdkSettings;
import backend.BackendStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host app's part: starts the back-end stand-in on a free port, initializes the SDK and prints
 * the ids it stored and the device the stand-in now holds.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        BackendStandIn backend = new BackendStandIn().start(0);
        System.setProperty("torromex.api.url", backend.getUrl());
        backend.addPartner("example-partner-key");
        try {
            Application application = RuntimeEnvironment.getApplication();
            SdkController.initialize("example-partner-key", application);
            // Registration runs as an AsyncTask; wait for its result to reach the main thread.
            SdkSettings settings = SdkSettings.getInstance(application);
            for (int i = 0; i < 100 && settings.getPersonaUuid() == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("Back end:      " + backend.getUrl());
            System.out.println("Persona uuid:  " + settings.getPersonaUuid());
            System.out.println("Partner uuid:  " + settings.getPartnerUuid());
            System.out.println("Campaign uuid: " + settings.getCampaignId());
            System.out.println("Device " + settings.getDeviceUniqueId() + " held by the back end, persona "
                    + backend.getPersona(settings.getDeviceUniqueId()) + ": "
                    + backend.getDevice(settings.getDeviceUniqueId()));
        } finally {
            backend.stop();
        }
    }
}

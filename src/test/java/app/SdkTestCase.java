package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.core.SdkController;
import app.state.SdkSettings;
import backend.BackendStandIn;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the SDK under Robolectric against the back-end stand-in on a free local port. AsyncTasks run
 * in line; drain() delivers what they post to the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    private static final String[] SINGLETONS = {
        "app.geofence.db.GeofenceDbHelper", "app.geofence.db.GeofenceDao", "app.location.LocationEventTracker",
        "app.settings.KeyValueDbHelper", "app.settings.KeyValueStore", "app.state.EventStore",
        "app.state.SdkSettings", "app.state.LocationStore", "app.state.GeofenceStore",
        "app.lifecycle.SessionTracker", "app.lifecycle.AppUsageMonitor",
        "com.torromex.flowsensesdk.LocationService.LocationFetcher",
        "com.torromex.flowsensesdk.LocationService.AlarmScheduler",
        "com.torromex.flowsensesdk.PushNotification.NotificationChannelManager",
        "com.torromex.flowsensesdk.InAppMessages.InAppMessageManager",
        "com.google.firebase.FirebaseApp",
        "com.torromex.flowsensesdk.InAppMessages.database.InAppDatabaseHelper",
        "com.torromex.flowsensesdk.InAppMessages.database.InAppMessageStore",
    };

    protected static BackendStandIn backend;
    protected Application app;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new BackendStandIn().start(0);
        System.setProperty("torromex.api.url", backend.getUrl());
        System.setProperty("aws.kinesis.endpoint", backend.getUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void setUpSdk() throws Exception {
        // The SDK keeps its singletons in static fields; each test starts with a fresh application.
        for (String name : SINGLETONS) {
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
    }

    /** Registers the install with the stand-in under a new partner key, as the host's initialize does. */
    protected SdkSettings register(String key) {
        backend.addPartner(key);
        SdkController.initialize(key, app);
        drain();
        return SdkSettings.getInstance(app);
    }

    protected void drain() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

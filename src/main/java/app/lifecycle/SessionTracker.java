/*
 * Turns activity start and stop counts into app sessions. A session begins when the count of
 * started activities goes from zero to one and ends when it falls back to zero, except across
 * configuration changes such as rotation. Session start creates a new session id and prunes stored
 * in-app messages. For a set persona it also reports usage, checks for message updates, verifies
 * launch messages, refreshes geofences and requests a location. Session end reports the session
 * length in seconds.
 */
package app.lifecycle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torromex.flowsensesdk.InAppMessages.InAppMessageManager;
import com.torromex.flowsensesdk.InAppMessages.InAppUpdateScheduler;
import com.torromex.flowsensesdk.InAppMessages.database.InAppDatabaseHelper;
import com.torromex.flowsensesdk.InAppMessages.database.InAppMessageStore;
import com.torromex.flowsensesdk.LocationService.GetInstantLocation;

import app.analytics.EventReporter;
import app.config.ConfigStore;
import app.core.SdkLog;
import app.geofence.GeofenceUpdater;
import app.state.SdkSettings;

import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

public class SessionTracker {

    private static SessionTracker instance = null;
    /**
     * Taken from the context of the first getInstance call and reused by every later call.
     */
    private static SdkSettings appState;

    /**
     * Milliseconds since epoch of the latest session start; null until the first session, and not
     * cleared when a session ends.
     */
    private Long sessionStartTime = null;

    /**
     * Started-minus-stopped activity count.
     */
    private int activeCount = 0;

    /**
     * Set at every stop from isChangingConfigurations and read at the next start. Example: a
     * rotation stops with true and count 1 to 0, so no session ends; the restart takes count 0 to
     * 1 but sees true, so no new session starts; the next ordinary stop resets it to false.
     */
    private boolean changingConfig = false;

    public static synchronized SessionTracker getInstance(final Context context) {
        if(instance == null) {
            instance = new SessionTracker();
            appState = SdkSettings.getInstance(context);
        }
        return instance;
    }

    public Long getSessionStart() {
        return sessionStartTime;
    }

    public void onAppStarted(final Context context) {
        SdkLog.logByLevel(SdkLog.DEBUG, "onActivityStarted");
        activeCount++;
        if ((activeCount == 1) && !changingConfig) {
            SdkLog.logByLevel(SdkLog.DEBUG, "onActivityStarted if");
            // The start time is recorded regardless of persona.
            sessionStartTime = Calendar.getInstance().getTime().getTime();

            // create a new session id
            ConfigStore.putString("fsSessionID", UUID.randomUUID().toString(), context);

            // On open app
            final InAppMessageStore inAppMessageStore = InAppMessageStore.getInstance(InAppDatabaseHelper.getInstance(context));
            inAppMessageStore.deleteExpiredMessages();
            inAppMessageStore.deleteOldViewUsage();
            // Without a persona the rest is skipped: no usage event, update check, launch
            // messages, geofence refresh or location request.
            if(!appState.isPersonaSet()) {
                return;
            } else if (appState.isMonitoringAllowed()) {
                // The event carries the usage count read before the increment. Example: a stored
                // count of 4 is sent, then incremented.
                new EventReporter().logEvent(context.getApplicationContext(), "fsAppForegrounded", new HashMap<String, Object>() {{
                    put("times", appState.getAppUsage(context.getApplicationContext()));
                }});
                appState.incrementAppUsage(context.getApplicationContext());
            }
            InAppUpdateScheduler.checkForUpdate(context);
            // Launch messages are checked once the starting activity is shown.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Relies on AppUsageMonitor being installed, which holds since onAppStarted is
                    // called from its callbacks.
                    InAppMessageManager.getInstance(AppUsageMonitor.getInstance().getApplication()).verifyLaunchMessages();
                }
            });
            GeofenceUpdater.refreshGeofencesIfStale(context);
            try {
                // startService throws IllegalStateException when the app may not start a
                // background service; that case is only logged and the session start still stands.
                context.startService(new Intent(context, GetInstantLocation.class));
            } catch (IllegalStateException e) {
                Log.i("TorromexSDK", "App is in background, not allowed to startService for getInstantLocation");
            }
        }
        SdkLog.logByLevel(SdkLog.DEBUG, "Application is in the foreground");
    }

    public void onAppStopped(final Activity activity) {
        // Stored before the count check so both this stop and the next start see it.
        changingConfig = activity.isChangingConfigurations();
        activeCount--;
        if ((activeCount == 0) && !changingConfig) {
            try {
                // Guarded because getInstance returns null if the monitor was never installed.
                AppUsageMonitor.getInstance().setCurrentActivity(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (sessionStartTime != null) {
                final long sessionEndTime = Calendar.getInstance().getTime().getTime();
                // Elapsed milliseconds; the report divides by 1000 with integer division, so
                // 125900 ms is sent as 125 seconds.
                final long timeElapsed = sessionEndTime - sessionStartTime;
                // Without a persona nothing is reported and the background log line is skipped.
                if(!appState.isPersonaSet()) {
                    return;
                } else if (appState.isMonitoringAllowed()) {
                    new EventReporter().logEvent(activity.getApplicationContext(), "fsLastSessionTime", new HashMap<String, Object>() {{
                        put("seconds", timeElapsed / 1000);
                    }});
                }
            }
            SdkLog.logByLevel(SdkLog.DEBUG, "Application is in the background");
        }

    }
}

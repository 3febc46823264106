/*
 * Static entry points an app calls to start, configure and stop the SDK. initialize re-enables the
 * SDK's manifest components and installs activity lifecycle monitoring. It then updates the
 * security provider and either registers the device or refreshes identity, advertising id, OS
 * model, push token and push-enabled state, and finally schedules daily jobs. stopServices undoes
 * this by cancelling alarms and jobs and disabling the same component set, while stopLocation only
 * halts location work. Preference setters write single values through KeyValueManager, and
 * user-data updates are handed to task objects started with execute(), whose results this class
 * does not read.
 */
package app.core;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.torromex.flowsensesdk.DailyJobs.AliveAlarmIntent;
import com.torromex.flowsensesdk.DailyJobs.AliveIntent;
import com.torromex.flowsensesdk.DailyJobs.AliveScheduler;
import com.torromex.flowsensesdk.DailyJobs.DailyJobScheduler;
import com.torromex.flowsensesdk.InAppMessages.InAppEventListener;
import com.torromex.flowsensesdk.LocationService.AlarmScheduler;
import com.torromex.flowsensesdk.LocationService.CheckInAlarmIntent;
import com.torromex.flowsensesdk.LocationService.CheckInJobIntent;
import com.torromex.flowsensesdk.LocationService.CheckInScheduler;
import com.torromex.flowsensesdk.LocationService.GeofenceBroadcastReceiver;
import com.torromex.flowsensesdk.LocationService.GeofenceIntent;
import com.torromex.flowsensesdk.LocationService.GeofenceManager;
import com.torromex.flowsensesdk.LocationService.GetGeofencesJobIntent;
import com.torromex.flowsensesdk.LocationService.GetInstantLocation;
import com.torromex.flowsensesdk.LocationService.JobIntent;
import com.torromex.flowsensesdk.LocationService.JobSchedulerService;
import com.torromex.flowsensesdk.LocationService.LocationFetcher;
import com.torromex.flowsensesdk.LocationService.LocationIntent;
import com.torromex.flowsensesdk.PushNotification.FCM.FSFirebaseService;
import com.torromex.flowsensesdk.Receivers.AppUpgradeReceiver;
import com.torromex.flowsensesdk.Receivers.BootCompletedReceiver;
import com.torromex.flowsensesdk.Receivers.ConnectedToWifiReceiver;
import com.torromex.flowsensesdk.Receivers.NotificationDismissed;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import app.lifecycle.AppUsageMonitor;
import app.payload.AdIdFetchTask;
import app.payload.PermissionUtils;
import app.payload.PushTokenManager;
import app.settings.KeyValueManager;
import app.state.SdkSettings;
import app.tasks.RegisterDeviceTask;
import app.tasks.UpdateCampaignTask;
import app.tasks.UpdateEmailTask;
import app.tasks.UpdateOsModelTask;
import app.tasks.UpdatePartnerUserIdTask;
import app.tasks.UpdatePhoneNumberTask;
import app.tasks.UpdatePushEnabledTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SdkController {

    /**
     * Process-wide handler slot shared by the static getter and setter; it stays null until
     * setInAppMessageHandler is called, so the getter returns null before that.
     */
    private static InAppEventListener inAppMessageHandler = null;

    public static InAppEventListener getInAppMessageHandler() {
        return inAppMessageHandler;
    }

    public static void setInAppMessageHandler(InAppEventListener handler) {
        inAppMessageHandler = handler;
    }

    /**
     * Re-enables the SDK's receivers and services in this app's package: twelve components always,
     * plus seven job-related ones on API 21 and above, so the log reports 12 or 19. Only
     * components whose state is explicitly DISABLED are switched; those in the default or enabled
     * state are left alone.
     */
    private static void enableServices(Context context) {
        try {
            List<ComponentName> componentNames = new ArrayList<>(
                Arrays.asList(
                    new ComponentName(context, AppUpgradeReceiver.class),
                    new ComponentName(context, BootCompletedReceiver.class),
                    new ComponentName(context, ConnectedToWifiReceiver.class),
                    new ComponentName(context, NotificationDismissed.class),
                    new ComponentName(context, CheckInAlarmIntent.class),
                    new ComponentName(context, GeofenceBroadcastReceiver.class),
                    new ComponentName(context, GeofenceIntent.class),
                    new ComponentName(context, GetInstantLocation.class),
                    new ComponentName(context, LocationFetcher.class),
                    new ComponentName(context, LocationIntent.class),
                    new ComponentName(context, AliveAlarmIntent.class),
                    new ComponentName(context, FSFirebaseService.class)
            ));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                componentNames.addAll(new ArrayList<>(
                    Arrays.asList(
                        new ComponentName(context, CheckInJobIntent.class),
                        new ComponentName(context, CheckInScheduler.class),
                        new ComponentName(context, GetGeofencesJobIntent.class),
                        new ComponentName(context, JobIntent.class),
                        new ComponentName(context, AliveIntent.class),
                        new ComponentName(context, AliveScheduler.class),
                        new ComponentName(context, JobSchedulerService.class)
                    )
                ));
            }
            Log.i("TorromexSDK", "Restarting all " + componentNames.size() + " services");
            // Each component is tried on its own, so an exception for one is swallowed and the
            // remaining components are still processed.
            for (ComponentName name : componentNames) {
                try {
                    PackageManager pm = context.getPackageManager();
                    if (pm.getComponentEnabledSetting(name) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                        // DONT_KILL_APP keeps the running process alive while the component state
                        // changes.
                        context.getApplicationContext().getPackageManager().setComponentEnabledSetting(name,
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP
                        );
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            Log.e("TorromexSDK", "Could not restart service: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Shared by the email, push and SMS setters: each call creates a fresh KeyValueManager, writes
     * one boolean under the given key, then calls syncUnsent right after the write.
     */
    private static void saveFlag(final Context context, final String key, final boolean value) {
        KeyValueManager keyValueManager = new KeyValueManager(context);
        keyValueManager.setBoolean(key, value);
        keyValueManager.syncUnsent();
    }

    private static void resetState(SdkSettings settings, Context context) {
        settings.reset();
    }

    /**
     * A device counts as unregistered while no persona UUID is stored; initialize uses this to
     * choose between registering and refreshing.
     */
    private static boolean isUnregistered(SdkSettings settings) {
        return (settings.getPersonaUuid() == null);
    }

    /**
     * Acts only when the given key differs from the stored auth token: it stores the key as
     * partner token and starts UpdateCampaignTask; an equal key does nothing. apiKey must not be
     * null, since equals is called on it.
     */
    private static void updateIdentity(SdkSettings settings, String apiKey, Context context) {
        if (!apiKey.equals(settings.getAuthToken())) {
            settings.setPartnerToken(apiKey);
            new UpdateCampaignTask(context).execute();
        }
    }

    /**
     * Returns whether notifications can show: app-level permission first, then on API 26 and above
     * the importance of the SDK's fixed channel id. Example: app notifications on but that channel
     * at IMPORTANCE_NONE gives false.
     */
    public static boolean isNotificationEnabled(Context context) {
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        boolean appEnabled, importanceEnabled = true;

        // Enabled on app level
        appEnabled = notificationManager.areNotificationsEnabled();

        // check channel
        if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                && appEnabled
                && !TextUtils.isEmpty("com.torromex.flowsensesdk.notif_channel")) {
            // If the channel was never created, getNotificationChannel returns null and the
            // getImportance call throws; the catch then falls back to the app-level answer.
            try {
                NotificationChannel channel = ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).
                        getNotificationChannel("com.torromex.flowsensesdk.notif_channel");
                Log.i("TorromexSDK", "Channel importance: " + channel.getImportance());
                return (channel.getImportance() != NotificationManager.IMPORTANCE_NONE);

            } catch (Exception e) {
                appEnabled = notificationManager.areNotificationsEnabled();
            }
        }

        // Reached below API 26, when app notifications are off, or after the fallback;
        // importanceEnabled is never changed, so the result equals appEnabled.
        return appEnabled && importanceEnabled;
    }

    private static void refreshDeviceInfo(Context context) {
        PushTokenManager.refreshPushTokenAsync(context);
    }

    /* Public API */

    public static void setNotificationChannelName(Context context, String name) {
        // Stores the name under a fixed key; no channel is created or renamed here, and
        // isNotificationEnabled looks channels up by fixed id rather than by this name.
        KeyValueManager keyValueManager = new KeyValueManager(context);
        keyValueManager.setString("fs_notification_channel_name", name);
        keyValueManager.syncUnsent();
    }

    public static void setEmailEnabled(final Context context, final boolean value) {
        saveFlag(context, "fs_email_enabled", value);
    }

    public static void setPushEnabled(final Context context, final boolean value) {
        saveFlag(context, "fs_push_enabled", value);
    }

    public static void setSmsEnabled(final Context context, final boolean value) {
        saveFlag(context, "fs_sms_enabled", value);
    }

    /**
     * Starts periodic location requests only when fine or coarse permission is granted and
     * location services are on; from API 29 background location permission is also required.
     * Example: on API 30 with fine granted but background denied, only a log line results and
     * nothing is scheduled.
     */
    public static void checkLocationPermission(Context context) {

        // Check location permission, start GPS
        if (PermissionUtils.checkPermission(context, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            PermissionUtils.checkPermission(context, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (PermissionUtils.isLocationEnabled(context)) {
                    AlarmScheduler.getInstance(context).startPeriodicRequest();
                }
            } else if (PermissionUtils.checkPermission(context, ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (PermissionUtils.isLocationEnabled(context)) {
                    AlarmScheduler.getInstance(context).startPeriodicRequest();
                }
            } else
                Log.i("TorromexSDK", "Background location permission denied");

        } else
            Log.i("TorromexSDK", "Location permission denied");

    }

    /**
     * Components are re-enabled before any task or job is started here. The lifecycle monitor is
     * installed once per process, and the application context must be an Application or the cast
     * throws.
     */
    public static void initialize(final String apiKey, final Context context) {
        enableServices(context);
        AppUsageMonitor.install((Application) context.getApplicationContext());

        // Update the security provider
        try {
            // The log line runs only if installIfNeeded returns normally; either Play Services
            // failure is logged and startup continues without the provider update.
            ProviderInstaller.installIfNeeded(context);
            Log.i("TorromexSDK", "Trying to install new security provider.");
        } catch (GooglePlayServicesRepairableException e) {
            Log.e("TorromexSDK", "Google Play Services is repairable.");
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("TorromexSDK", "Google Play Services not available.");
        }
        SdkSettings settings = SdkSettings.getInstance(context);

        // reset runs before the registration check, so isUnregistered reads the settings as they
        // are after reset.
        resetState(settings, context);

        // save api token
        if (isUnregistered(settings)) {
            settings.setPartnerToken(apiKey);
            new RegisterDeviceTask(context).execute();
        } else {
            updateIdentity(settings, apiKey, context);
            new AdIdFetchTask(context).execute();
            new UpdateOsModelTask(context).execute();
            // The device-info refresh consists only of the asynchronous push-token refresh.
            refreshDeviceInfo(context);
            new UpdatePushEnabledTask(context).execute();
        }

        // Daily jobs are scheduled on both branches.
        DailyJobScheduler.scheduleJobs(context);
    }

    /**
     * Stops alarms and removes geofences, but unlike stopServices leaves daily jobs scheduled and
     * components enabled.
     */
    public static void stopLocation(Context context) {

        // stop GPS & Sensors
        AlarmScheduler.getInstance(context).stopAll();

        // remove geofences
        GeofenceManager geofenceManager = new GeofenceManager(context);
        geofenceManager.removeGeofences();
    }

    /**
     * Cancels alarms and daily jobs, then disables the same component set that enableServices
     * turns on, without checking current state; because enableServices re-enables only DISABLED
     * components, a later initialize reverses this. Geofences are not removed here.
     */
    public static void stopServices(Context context) {
        AlarmScheduler.getInstance(context).stopAll();
        DailyJobScheduler.cancelJobs(context);
        try {
            List<ComponentName> componentNames = new ArrayList<>(
                Arrays.asList(
                    new ComponentName(context, AppUpgradeReceiver.class),
                    new ComponentName(context, BootCompletedReceiver.class),
                    new ComponentName(context, ConnectedToWifiReceiver.class),
                    new ComponentName(context, NotificationDismissed.class),
                    new ComponentName(context, CheckInAlarmIntent.class),
                    new ComponentName(context, GeofenceBroadcastReceiver.class),
                    new ComponentName(context, GeofenceIntent.class),
                    new ComponentName(context, GetInstantLocation.class),
                    new ComponentName(context, LocationFetcher.class),
                    new ComponentName(context, LocationIntent.class),
                    new ComponentName(context, AliveAlarmIntent.class),
                    new ComponentName(context, FSFirebaseService.class)
            ));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                componentNames.addAll(new ArrayList<>(
                    Arrays.asList(
                        new ComponentName(context, CheckInJobIntent.class),
                        new ComponentName(context, GetGeofencesJobIntent.class),
                        new ComponentName(context, CheckInScheduler.class),
                        new ComponentName(context, JobIntent.class),
                        new ComponentName(context, AliveIntent.class),
                        new ComponentName(context, AliveScheduler.class),
                        new ComponentName(context, JobSchedulerService.class)
                    )
                ));
            }
            Log.i("TorromexSDK", "Stopping all " + componentNames.size() + " services");
            for (ComponentName name :componentNames) {
                try {
                    // Each component is disabled in its own try, so one failure does not stop the
                    // rest.
                    context.getApplicationContext().getPackageManager().setComponentEnabledSetting(name,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP
                    );
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendEvent(final String email, final Context context) {
        // The string is passed to UpdateEmailTask as an email value.
        new UpdateEmailTask(context, email).execute();
    }

    public static void updateTag(final String tag, final Context context) {
        // The tag is handed to UpdatePartnerUserIdTask, so it is sent as the partner user id.
        new UpdatePartnerUserIdTask(context, tag).execute();
    }

    public static void updateUser(final String phoneNumber, final Context context) {
        // The argument is treated as a phone number by UpdatePhoneNumberTask.
        new UpdatePhoneNumberTask(context, phoneNumber).execute();
    }

}

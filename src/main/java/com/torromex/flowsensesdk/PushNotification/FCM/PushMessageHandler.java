/*
 * Turns a Firebase data message into SDK actions. The constructor copies the message map into a
 * Bundle, broadcasts it to the app-configured callback receiver, then calls processPush. Pushes
 * not flagged as the SDK's own are forwarded by reflection to the Cordova plugin. The rest have
 * their "data" JSON parsed and a numeric type read; the arrival is logged and the type is
 * dispatched to geofence tasks, settings toggles, service control or showNotification. The
 * lastPushUuid field carries the push id from trackPushArrival to showNotification, so both must
 * run on the same instance in that order.
 */
package com.torromex.flowsensesdk.PushNotification.FCM;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.torromex.flowsensesdk.LocationService.AlarmScheduler;
import com.torromex.flowsensesdk.LocationService.GetInstantLocation;
import com.torromex.flowsensesdk.PushNotification.NotificationChannelManager;
import com.torromex.flowsensesdk.PushNotification.NotificationData;
import com.torromex.flowsensesdk.PushNotification.NotificationTask;
import com.torromex.flowsensesdk.PushNotification.PushNotificationListener;

import app.analytics.EventReporter;
import app.config.ConfigStore;
import app.core.SdkController;
import app.core.SdkLog;
import app.geofence.db.GeofenceDao;
import app.geofence.db.GeofenceDbHelper;
import app.state.SdkSettings;
import app.tasks.FetchGeofencesTask;
import app.tasks.RemoveGeofencesTask;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageHandler {
    /**
     * Set by trackPushArrival and read by showNotification; it starts empty, so a notification
     * shown without a prior tracking call carries an empty uuid.
     */
    private String lastPushUuid = "";

    /**
     * All values are strings, so the Bundle holds only string extras. The broadcast goes out
     * before any parsing, so the receiver gets every push, including ones processPush later drops
     * or forwards.
     */
    public PushMessageHandler(Context context, Map<String, String> message) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : message.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        // The receiver class name comes from the FSCallbackReceiver config key, defaulting to
        // empty. Any failure building or sending the explicit intent is logged and does not stop
        // processPush from running.
        String receiverClass = ConfigStore.getString("FSCallbackReceiver", "", context.getApplicationContext());
        try {
            Intent campaignResultCallback = new Intent();
            campaignResultCallback.putExtras(bundle);
            campaignResultCallback.setComponent(new ComponentName(context.getApplicationContext(), receiverClass));
            context.getApplicationContext().sendBroadcast(campaignResultCallback);

        } catch (Exception e) {
            Log.e("TorromexSDK", "Could not call push callback receiver");
            e.printStackTrace();
        }
        processPush(context, bundle);
    }

    /**
     * Returns the parsed "data" extra, or null when it is not valid JSON; processPush stops on
     * null.
     */
    private JSONObject parseDataJson(Bundle bundle) {
        String data = (String) bundle.get("data");
        JSONObject jsonData = null;
        try {
            jsonData = new JSONObject(data);
        } catch (JSONException e) {
            Log.e("TorromexSDK", e.toString());
        }

        return jsonData;
    }

    /**
     * Dispatches on the numeric push type, and values with no case, including the -1 for a missing
     * type, do nothing. Types 1 to 4 drive geofence fetch and removal; 5/6 and 8/9 switch the push
     * and Sentry flags on and off. Type 7 starts an instant location service, and 666 to 668 stop
     * alarms, check location permission or stop services.
     */
    private void handlePushType(int pushType, Bundle bundle, Context context) {
        switch (pushType) {
            case 0:
                showNotification(bundle, context);
                break;
            case 1:
                new FetchGeofencesTask(context).execute();
                new RemoveGeofencesTask(context).execute();
                break;
            case 2:
                new FetchGeofencesTask(context).execute();
                break;
            case 3:
                new RemoveGeofencesTask(context).execute();
                break;
            case 4:
                // Full resync: the stored geofences are cleared and the FSLastModifiedInsert value
                // is reset to 0 before the fetch is started.
                GeofenceDao.getInstance(GeofenceDbHelper.getInstance(context)).clearTable();
                SharedPreferences.Editor editor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putLong("FSLastModifiedInsert", 0L);
                editor.apply();
                new FetchGeofencesTask(context).execute();
                break;
            case 5:
                SdkSettings.getInstance(context).setPushAllowed(true);
                break;
            case 6:
                SdkSettings.getInstance(context).setPushAllowed(false);
                break;
            case 7:
                // The instant location service is only started below Android O; on O and later
                // this type does nothing.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Intent instantStartIntent = new Intent(context, GetInstantLocation.class);
                    instantStartIntent.putExtra("isFromPush", true);
                    context.startService(instantStartIntent);
                }
                break;
            case 8:
                SdkSettings.getInstance(context).setSentryAllowed(true);
                break;
            case 9:
                SdkSettings.getInstance(context).setSentryAllowed(false);
                break;
            case 666:
                AlarmScheduler.getInstance(context).stopAll();
                break;
            case 667:
                SdkController.checkLocationPermission(context);
                break;
            case 668:
                SdkController.stopServices(context);
                break;
        }
    }

    /**
     * The uuid is stored in lastPushUuid even when empty, but only pushes with a non-empty
     * push_uuid are reported as a push_arrived event with type, uuid and timestamp.
     */
    private void trackPushArrival(int pushType, JSONObject data, Context context) {
        Map<String, String> props = new HashMap<>();
        props.put("type", String.valueOf(pushType));
        String pushUuid = data.optString("push_uuid", "");
        lastPushUuid = pushUuid;
        if (pushUuid.equals("")) {
            return;
        }

        props.put("push_uuid", pushUuid);
        // The pattern includes the local zone offset, for example "+0100", after the seconds.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        Date date = new Date();
        props.put("timestamp", df.format(date));
        EventReporter reporter = new EventReporter();
        reporter.logPushEvent(context, "push_arrived", props);
    }

    /**
     * Non-Torromex pushes only go to the Cordova plugin. If that class is absent, the exception
     * is logged and nothing else happens.
     */
    private void processPush(Context context, Bundle bundle) {
        // Only a string extra equal to "true", in any letter case, marks the push as the SDK's
        // own.
        boolean isTorromex = isTorromexPush(bundle);
        SdkLog.logByLevel(SdkLog.DEBUG, "Torromex received push from Torromex: " + isTorromex);
        if (!isTorromex) {
            // Forward pushes from other senders to the Cordova plugin, if it is present
            try {
                // sendExtras is invoked with a null target, so it must be a static method taking a
                // Bundle. A missing class or method is caught and logged.
                Class<?> cls = Class.forName("com.torromex.cordova.plugin.TorromexPlugin");
                Method method = cls.getMethod("sendExtras", Bundle.class);
                SdkLog.logByLevel(SdkLog.DEBUG, "Sending Notification to Cordova");
                method.invoke(null, bundle);
            } catch (Exception e) {
                Log.e("TorromexSDK", e.toString());
            }
            return;
        }

        JSONObject data = parseDataJson(bundle);

        if (data == null) {
            return;
        }
        // A missing or non-numeric type yields -1. It is logged but still tracked and dispatched,
        // where it matches no case.
        int pushType = data.optInt("type", -1);
        if (pushType == -1) {
            Log.e("TorromexSDK", "Push Type unspecified");
        }
        // Tracking must come before dispatch because showNotification reads the lastPushUuid that
        // trackPushArrival sets.
        trackPushArrival(pushType, data, context);
        handlePushType(pushType, bundle, context);
    }

    private boolean isTorromexPush(Bundle bundle) {
        try {
            // A missing extra gives Boolean.valueOf(null), which is false; a non-string value
            // makes the cast throw and is also treated as false.
            return (Boolean.valueOf((String) bundle.get("is_torromex")));
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
            return false;
        }
    }


    /**
     * Uses the payload's channel only when both name and id are present, otherwise the default id
     * and name. On Android O and later, the channel is created if it does not exist yet, with high
     * importance, public lock-screen visibility and vibration. An existing channel is left as it
     * is.
     */
    public void ensureNotificationChannel(NotificationData notificationData, Context context) {
        String notificationChannelName = "Default Channel";
        String notificationChannelId = "com.torromex.flowsensesdk.notif_channel";
        if (notificationData.getChannelName() != null && notificationData.getChannelId() != null) {
            notificationChannelName = notificationData.getChannelName();
            notificationChannelId = notificationData.getChannelId();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                if (notificationManager.getNotificationChannel(notificationChannelId) == null) {
                    int notificationImportance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, notificationChannelName, notificationImportance);
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    notificationChannel.enableVibration(true);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }
        }
    }

    /**
     * Reads display fields from the push extras, and links, buttons, carousel and intent extras
     * from the "data" JSON. It fills a NotificationData and, when pushes are allowed, hands it to
     * the registered listener and then to NotificationTask. The channel is ensured first, even
     * when pushes are disallowed.
     */
    public void showNotification(Bundle bundle, Context context) {

        SdkSettings sdkPreferences = SdkSettings.getInstance(context);
        ArrayList<String> listItems = new ArrayList<>();

        String title = bundle.getString("title", "");
        String smallMessage = bundle.getString("small_message", "");
        String smallIcon = bundle.getString("small_icon", "");
        String bigMessage = bundle.getString("big_message", "");
        String bigIcon = bundle.getString("big_icon", "");
        String action = bundle.getString("action", "");
        String imageUrl = bundle.getString("push_image_url", "");
        String imageIcon = bundle.getString("push_image_icon_url", "");
        String pushPayloadChannelName = bundle.getString("channel_name", null);
        String pushPayloadChannelId = bundle.getString("channel_id", null);
        String smallIconBackgroundColor = bundle.getString("bg_color", "");
        JSONObject data = null;

        String appUri = "";
        String actionButtonsJson = "[]";
        String intentExtras = "{}";
        String storeLink = "";
        NotificationData notificationData = new NotificationData();
        // The id is random in 0 to 9999.
        int id = new Random().nextInt(10000);
        notificationData.setPushId(id);
        notificationData.setChannelName(pushPayloadChannelName);
        notificationData.setChannelId(pushPayloadChannelId);
        // The channel is ensured here with the payload values; the carousel channel chosen further
        // down is not created by this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ensureNotificationChannel(notificationData, context);
        }
        try {
            // If data is missing or malformed, data stays null and every JSON-derived field keeps
            // its default: empty links, "[]" buttons, "{}" extras and no carousel images.
            data = new JSONObject((String) bundle.get("data"));
        } catch (Exception e) {
            Log.e("TorromexSDK", e.getMessage());
        }

        if (data != null) {
            appUri = data.optString("app_uri", "");
            storeLink = data.optString("store_link", "");
            // Each key is read in its own try, so a missing or mistyped key only leaves its own
            // field at the default.
            try {
                JSONArray actionButton = data.getJSONArray("actionButtons");
                actionButtonsJson = actionButton.toString();
            } catch (Exception e) {
                SdkLog.logByLevel(SdkLog.DEBUG, e.toString());
            }

            try {
                JSONArray jsonArray = data.getJSONArray("carroussel");
                for (int i = 0; i < jsonArray.length(); i++) {
                    listItems.add(jsonArray.getString(i));
                }

                // A non-empty carroussel array switches to the carousel channel: two image URLs
                // add two items and change the channel id, while an empty array keeps the payload
                // or default channel.
                if(jsonArray.length() > 0) {
                    String carouselNotificationChannelId = "com.torromex.flowsensesdk.carousel_channel";
                    String carouselNotificationChannelName = "Carousel Notifications";
                    notificationData.setChannelId(carouselNotificationChannelId);
                    notificationData.setChannelName(carouselNotificationChannelName);
                }

            } catch (Exception e) {
                SdkLog.logByLevel(SdkLog.DEBUG, e.toString());
            }

            try {
                JSONObject extras = data.getJSONObject("intent_extras");
                intentExtras = extras.toString();
            } catch (Exception e) {
                SdkLog.logByLevel(SdkLog.DEBUG, e.toString());
            }
        }

        // When pushes are disallowed (for example after type 6), nothing below runs: the listener
        // is not called and no notification task starts.
        if (sdkPreferences.isPushAllowed()) {
            notificationData.setTitle(title);
            notificationData.setText(smallMessage);
            notificationData.setIcon(smallIcon);
            notificationData.setBigText(bigMessage);
            notificationData.setBigIconUrl(imageIcon);
            notificationData.setBigIconName(bigIcon);
            notificationData.setActionActivity(action);
            notificationData.setBigPictureUrl(imageUrl);
            notificationData.setUuid(this.lastPushUuid);
            notificationData.setExtrasJson(intentExtras);
            notificationData.setAppUri(appUri);
            notificationData.setStoreLink(storeLink);
            notificationData.setActionButtonsJson(actionButtonsJson);
            notificationData.setBackgroundColor(smallIconBackgroundColor);
            notificationData.setCarouselImages(listItems);
            notificationData.setTimestamp(System.currentTimeMillis());

            // The listener registered on the NotificationChannelManager singleton receives the
            // data before NotificationTask is started.
            PushNotificationListener listener = NotificationChannelManager.getInstance().getListener();
            if (listener != null) {
                listener.onNotificationReady(notificationData);
            }
            new NotificationTask(notificationData, context).execute();
        }
    }

}

/*
 * An activity that handles clicks on notifications and their action buttons and finishes as soon
 * as it has done so. onCreate and onNewIntent both call processNotification. That method reads the
 * NotificationData and an optional action-button Bundle from the intent, tells the registered
 * listener, chooses a target intent (a deep link, the app's own uri, a store page, a named
 * activity or the app's launch intent), logs push and button events, and starts the target.
 * Afterwards it removes the extras and clears the intent, so the same click is not handled again
 * on a later delivery.
 */
package com.torromex.flowsensesdk.PushNotification;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.PreferenceManager;

import app.core.SdkLog;
import app.analytics.EventReporter;
import app.error.ErrorReporter;
import app.lifecycle.AppUsageMonitor;
import app.settings.KeyValueManager;

import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class IntermediateActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SdkLog.logByLevel(SdkLog.DEBUG, "IntermediateActivity onCreate");
        super.onCreate(savedInstanceState);
        processNotification();
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        SdkLog.logByLevel(SdkLog.DEBUG, "IntermediateActivity onNewIntent");
        super.onNewIntent(intent);
        // Without setIntent, getIntent() inside processNotification would still return the intent
        // that first created the activity.
        setIntent(intent);
        processNotification();
        finish();
    }

    /**
     * storeLink is used as a package name. If that package is installed, the uri is viewed in a
     * new task. Otherwise the method returns a Play Store details intent for the package.
     */
    private Intent buildOpenIntent(String uri, String storeLink) {
        PackageManager pm = getApplicationContext().getPackageManager();
        try {
            pm.getPackageInfo(storeLink, 0);
            Uri appUri = Uri.parse(uri);
            Intent openIntent = new Intent(Intent.ACTION_VIEW, appUri);
            openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return openIntent;

        } catch (PackageManager.NameNotFoundException e) {
            // No flags are set here. processNotification adds NEW_TASK before it starts this
            // intent.
            Intent marketIntent;
            try {
                marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + storeLink));
            } catch (ActivityNotFoundException anfe) {
                marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + storeLink));
            }
            return marketIntent;

        }
    }

    /**
     * Only intents built for action buttons carry an "actionButton" bundle. A tap on the
     * notification body returns null here.
     */
    private Bundle getActionButtonBundle(){
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if(extras != null){
            if(extras.containsKey("actionButton")){
                return extras.getBundle("actionButton");
            }
        }

        return null;
    }

    /**
     * Logs an "actionButton" event with every value as a string. Missing optional strings become
     * "". Note that the "dismiss" key carries the keepPush flag. Failures go to ErrorReporter, so
     * the click is still handled.
     */
    private void trackActionButton(Bundle bundle,String pushUUID){
        try {
            Map<String, String> eventDataActionButtons = new HashMap<>();
            eventDataActionButtons.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date()));
            eventDataActionButtons.put("push_uuid", pushUUID);
            eventDataActionButtons.put("id",  bundle.getString("id"));
            eventDataActionButtons.put("text", bundle.getString("text"));
            eventDataActionButtons.put("deeplink", bundle.getString("deeplink",""));
            eventDataActionButtons.put("partnerTag", bundle.getString("partnerTag",""));
            eventDataActionButtons.put("extra", bundle.getString("extra",""));
            eventDataActionButtons.put("icon", bundle.getString("icon",""));

            String actionButtonDontDismiss = bundle.getBoolean("keepPush") ? "true" : "false";
            eventDataActionButtons.put("dismiss", actionButtonDontDismiss);

            String actionButtonIsDismiss = bundle.getBoolean("isDismissButton") ? "true" : "false";
            eventDataActionButtons.put("isDismissButton", actionButtonIsDismiss);

            String openApp = bundle.getBoolean("openApp") ? "true" : "false";
            eventDataActionButtons.put("openApp", openApp);

            EventReporter eventReporter = new EventReporter();
            eventReporter.logEvent(getApplicationContext(), "actionButton", eventDataActionButtons);

        } catch (Exception e) {
            ErrorReporter.report(getApplicationContext(), e);
        }
    }

    /**
     * Everything runs inside one catch, so a missing "notification" extra is reported rather than
     * thrown. The extras are still removed at the end either way.
     */
    private void processNotification() {
        try {
            SdkLog.logByLevel(SdkLog.DEBUG, "processNotification");

            PushNotificationListener listener;
            NotificationData notification = (NotificationData) getIntent().getSerializableExtra("notification");
            String uri = notification.getAppUri();
            String storeLink = notification.getStoreLink();
            String action = getIntent().getStringExtra("activity");
            // openAction decides whether push_clicked is logged. openApp decides whether an
            // activity is started.
            boolean openAction = true;
            boolean openApp = true;
            String pushUUID = notification.getUuid();
            JsonObject extras = notification.getExtras();

            Bundle actionButtonBundle = getActionButtonBundle();

            int pushId;

            SdkLog.logByLevel(SdkLog.DEBUG, "PUSH CLICKED " + pushUUID);

            try{
                pushId = notification.getPushId();
            } catch (Exception e) {
                SdkLog.logByLevel(SdkLog.DEBUG, e.getMessage());
                // If reading the id fails, 0 becomes the id later passed to cancel.
                pushId = 0;
            }

            // The listener hears about the click before any routing or event logging.
            if ((listener = NotificationChannelManager.getInstance().getListener())!=null){
                listener.onNotificationClicked(notification);
            }

            SdkLog.logByLevel(SdkLog.DEBUG, "Trying to open app: " + uri + ", or store: " + storeLink);
            SdkLog.logByLevel(SdkLog.DEBUG, "Trying to open action or Activity: " + action);

            SimpleDateFormat mdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
            // Most branches below replace this intent, which drops FSIntentExtras. It only reaches
            // the target in the named-activity branch, where setComponent is applied to this same
            // object. For example, a push with uri "" and activity "com.example.Main" keeps
            // FSIntentExtras; a push with a deep link does not.
            Intent intent = new Intent();
            String appsFlyerExtra = null;

            if (extras != null) {
                intent.putExtra("FSIntentExtras", extras.toString());
                // The "af" value is saved as a string here and added later to whichever intent is
                // finally chosen, so it survives every branch.
                if (extras.has("af")) {
                    try {
                        appsFlyerExtra = extras.get("af").toString();
                        SdkLog.logByLevel(SdkLog.DEBUG, "AppsFlyer extra: " + appsFlyerExtra);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("NimbusSDK", e.toString());
                    }
                }
            }

            // Action-button routing order: a non-empty deeplink first, then the app's launch
            // intent if openApp is true, otherwise nothing is started.
            if (actionButtonBundle != null) {
                String deepLink = actionButtonBundle.getString("deeplink", "");
                String partnerTag = actionButtonBundle.getString("partnerTag", "");
                boolean openActionButton = actionButtonBundle.getBoolean("openApp",false);

                if (!deepLink.equals("")) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
                }
                else if (openActionButton)
                {
                    intent = getApplicationContext().getPackageManager()
                            .getLaunchIntentForPackage(getApplicationContext().getPackageName());
                }
                else {
                    openApp = false;
                }

                // A non-empty partner tag is stored as a true boolean under that key and synced
                // straight away.
                if (!partnerTag.equals("")){
                    KeyValueManager keyValueManager = new KeyValueManager(getApplicationContext());
                    keyValueManager.setBoolean(partnerTag,true);
                    keyValueManager.syncUnsent();
                }

                boolean keepPush = actionButtonBundle.getBoolean("keepPush",false);
                NotificationManager mNotifyMgr = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                // The notification stays only when keepPush is set. A dismiss button is checked
                // only on this path, and it logs push_dismissed in place of push_clicked.
                if (mNotifyMgr!=null && !keepPush) {
                    mNotifyMgr.cancel(pushId);

                    boolean isDismissButton = actionButtonBundle.getBoolean("isDismissButton",false);

                    if (isDismissButton){
                        openAction = false;

                        Map<String, String> eventData = new HashMap<>();

                        eventData.put("push_uuid", String.valueOf(pushUUID));
                        eventData.put("timestamp", mdformat.format(new Date()));

                        EventReporter eventReporter = new EventReporter();
                        eventReporter.logPushEvent(getApplicationContext(), "push_dismissed", eventData);

                    }
                }

                // The button event is logged for every action-button tap, whether or not the push
                // was dismissed.
                trackActionButton(actionButtonBundle,String.valueOf(pushUUID));

            }
            else {
                // Body tap with no uri: open the named activity in this package unless the name is
                // the "fs_no_activity_flag" sentinel. Otherwise launch the app only when
                // AppUsageMonitor is absent or reports no activity, and start nothing in any other
                // case.
                if (uri == null || uri.equals("")) {
                    if (action != null && !action.equals("fs_no_activity_flag")) {
                        intent.setComponent(new ComponentName(getApplicationContext().getPackageName(), action));
                    } else if (AppUsageMonitor.getInstance() == null || AppUsageMonitor.getInstance().hasNoActivity()) {
                        SdkLog.logByLevel(SdkLog.DEBUG, "Should open app");
                        intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
                        if (intent != null) {
                            intent.setPackage(null);
                        }
                    } else {
                        openApp = false;
                    }

                } else if (storeLink != null && !storeLink.equals("")) {
                    intent = buildOpenIntent(uri, storeLink);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                }
            }

            if (openAction) {
                Map<String, String> eventData = new HashMap<>();

                eventData.put("push_uuid", String.valueOf(pushUUID));
                eventData.put("timestamp", mdformat.format(new Date()));

                EventReporter eventReporter = new EventReporter();
                eventReporter.logPushEvent(getApplicationContext(), "push_clicked", eventData);
            }


            if (appsFlyerExtra != null) {
                try {
                    SdkLog.logByLevel(SdkLog.DEBUG, "ADDED AF EXTRAS");
                    intent.putExtra("af", appsFlyerExtra);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("NimbusSDK", e.toString());
                }

            }

            if (openApp) {
                SdkLog.logByLevel(SdkLog.DEBUG, "Should Open Activity");
                // The NEW_TASK flag also covers the store intent from buildOpenIntent, which has
                // no flags of its own.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                try {
                    // The plugin class is looked up by reflection. If the class is absent, the
                    // exception is caught and logged. The preferences are written only after the
                    // class is found, and the static sendEvent is invoked with a null receiver.
                    Class<?> c = Class.forName("com.torromex.cordova.plugin.TorromexPlugin");
                    Method sendEvent;

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("FSChangeViewTorromex", true);
                    editor.putString("FSViewToChangeTorromex", action);
                    editor.apply();

                    sendEvent = c.getMethod("sendEvent", JSONObject.class, Context.class);
                    JSONObject jobj = new JSONObject();
                    jobj.put("action", action);
                    sendEvent.invoke(null, jobj, getApplicationContext());
                } catch (Exception e) {
                    SdkLog.logByLevel(SdkLog.DEBUG, "Not a Cordova App");
                }
            }


        } catch (Exception e) {
            ErrorReporter.report(getApplicationContext(), e);
            Log.e("NimbusSDK", e.toString());
        }

        // Runs after the outer catch, so the intent is cleared even when handling failed.
        getIntent().removeExtra("notification");
        getIntent().removeExtra("activity");
        setIntent(null);


    }

}

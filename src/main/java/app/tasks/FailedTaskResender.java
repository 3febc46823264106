/*
 * Restarts requests whose earlier attempts were flagged as failed. It reads each flag from default
 * shared preferences or from ConfigStore and starts the matching AsyncTask. retryFailedCampaign is
 * a static check that FetchGeofencesTask and RemoveGeofencesTask call from onPreExecute.
 * retryFailedRequests goes through the whole list, can start an advertising-id fetch, and syncs
 * unsent key-values. Nothing here waits for the started tasks or clears a flag; clearing is left
 * to each task, as UpdateAppVersionTask and UpdatePartnerUserIdTask do once their response
 * succeeds.
 */
package app.tasks;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.config.ConfigStore;
import app.payload.AdIdFetchTask;
import app.settings.KeyValueManager;
import com.torromex.flowsensesdk.PushNotification.FCM.PushTokenUpdateTask;

public class FailedTaskResender {

    /**
     * Returns true only when a campaign update was flagged as failed and a new UpdateCampaignTask
     * has just been started. Callers cancel themselves on true, so their own request waits for a
     * later run.
     */
    public static boolean retryFailedCampaign(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean failedCampaign = sharedPrefs.getBoolean("FSFailedUpdateCampaign", false);
        if (failedCampaign) {
            UpdateCampaignTask updateCampaignTask = new UpdateCampaignTask(context);
            updateCampaignTask.execute();
            return true;
        }

        return false;
    }

    /**
     * Must run on the main thread, because AsyncTask.execute requires it; RegisterDeviceTask calls
     * it from onPostExecute. On current Android, execute() queues tasks on AsyncTask's serial
     * executor, so their background work runs in the order started here.
     */
    public void retryFailedRequests(Context context, boolean shouldUpdateAdId) {
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The partner user id, email and phone number flags live in ConfigStore next to the value
        // to resend. A flag with no stored value starts nothing and stays set.
        boolean failedPartnerUserID = ConfigStore.getBoolean("FSFailedPartnerUserID", false, context);
        if (failedPartnerUserID) {
            String partnerUserIdToResend = ConfigStore.getString("FSPUIDResend", null, context);
            if (partnerUserIdToResend != null) {
                UpdatePartnerUserIdTask updatePartnerUserIdTask = new UpdatePartnerUserIdTask(context, partnerUserIdToResend);
                updatePartnerUserIdTask.execute();
            }
        }
        boolean failedEmail = ConfigStore.getBoolean("FSFailedEmail", false, context);
        if (failedEmail) {
            String emailToResend = ConfigStore.getString("FSEmailResend", null, context);
            if (emailToResend != null) {
                UpdateEmailTask updateEmailTask = new UpdateEmailTask(context, emailToResend);
                updateEmailTask.execute();
            }
        }

        boolean failedPhoneNumber = ConfigStore.getBoolean("FSFailedPhoneNumber", false, context);
        if (failedPhoneNumber) {
            String phoneNumberToResend = ConfigStore.getString("FSPhoneNumberResend", null, context);
            if (phoneNumberToResend != null) {
                UpdatePhoneNumberTask updatePhoneNumberTask = new UpdatePhoneNumberTask(context, phoneNumberToResend);
                updatePhoneNumberTask.execute();
            }
        }

        // The OS version, SDK version and app version flags carry no pending value; each task
        // reads the current value itself, as UpdateAppVersionTask does from settings.
        boolean failedOSVersion = sharedPrefs.getBoolean("FSFailedOSVersion", false);
        if (failedOSVersion) {
            UpdateOsModelTask updateOsModelTask = new UpdateOsModelTask(context);
            updateOsModelTask.execute();
        }

        boolean failedSdkVersion = sharedPrefs.getBoolean("FSFailedSDKVersion", false);
        if (failedSdkVersion) {
            UpdateSdkVersionTask updateSdkVersionTask = new UpdateSdkVersionTask(context);
            updateSdkVersionTask.execute();
        }

        boolean failedPushTokenUpdate = sharedPrefs.getBoolean("FSFailedPushToken", false);
        if (failedPushTokenUpdate) {
            // The empty default lets one equals check cover a missing token. With no token stored,
            // the flag is kept set for a later pass.
            String pushTokenToResend = ConfigStore.getString("FSPTResend", "", context);
            if (!pushTokenToResend.equals("")) {
                PushTokenUpdateTask pushTokenUpdateTask = new PushTokenUpdateTask(context, pushTokenToResend);
                pushTokenUpdateTask.execute();
            } else {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean("FSFailedPushToken", true);
                editor.apply();
            }
        }

        // Same check as retryFailedCampaign, done inline because the boolean result is not needed
        // here.
        boolean failedCampaign = sharedPrefs.getBoolean("FSFailedUpdateCampaign", false);
        if (failedCampaign) {
            UpdateCampaignTask updateCampaignTask = new UpdateCampaignTask(context);
            updateCampaignTask.execute();
        }

        boolean failedUpdateLocation = sharedPrefs.getBoolean("FSFailedUpdateLocationOn", false);
        if (failedUpdateLocation) {
            // Unlike the other pending values, this one is a boolean in shared preferences, and it
            // defaults to false when it is missing.
            boolean locationOnToResend = sharedPrefs.getBoolean("FSLocationOnResend", false);
            UpdateLocationOnTask updateLocationOnTask = new UpdateLocationOnTask(context, locationOnToResend);
            updateLocationOnTask.execute();
        }
        boolean failedAppVersion = sharedPrefs.getBoolean("FSFailedAppVersion", false);
        if (failedAppVersion) {
            UpdateAppVersionTask updateAppVersionTask = new UpdateAppVersionTask(context);
            updateAppVersionTask.execute();
        }

        // Update Ad Tracking Status
        if (shouldUpdateAdId) {
            AdIdFetchTask adIdFetchTask = new AdIdFetchTask(context);
            adIdFetchTask.execute();
        }

        // Runs on every call, after all flagged retries have been started, whether or not any flag
        // was set.
        KeyValueManager keyValueManager = new KeyValueManager(context);
        keyValueManager.syncUnsent();
    }
}

/*
 * Sends the push token and notification-enabled state to the server as a device update and records
 * the outcome. onPreExecute cancels the run when no persona uuid is stored or the token equals the
 * saved one. Otherwise doInBackground posts the status built by PushStatusJson. onPostExecute then
 * saves the token on a 200 or 201 code, or flags it for resending.
 */
package com.torromex.flowsensesdk.PushNotification.FCM;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import app.core.SdkController;
import app.payload.PushStatusJson;
import app.state.SdkSettings;
import app.tasks.WebClient;
import app.config.ConfigStore;
import app.core.SdkLog;
import app.error.ErrorReporter;

import org.json.JSONObject;

public class PushTokenUpdateTask extends AsyncTask<Object, Object, String> {
    private Context context;
    private String pushToken;
    private SdkSettings settings;
    /**
     * Captured once in the constructor, so the sent state reflects the notification setting at
     * creation time.
     */
    private boolean pushEnabled;

    public PushTokenUpdateTask(Context context, String pushToken) {
        this.context = context;
        this.settings = SdkSettings.getInstance(context);
        this.pushToken = pushToken;
        this.pushEnabled = SdkController.isNotificationEnabled(context);
    }

    /**
     * Writes the FSFailedPushToken flag. Only when it is set to true is the token also stored
     * under FSPTResend, so clearing the flag leaves any earlier stored token in place.
     */
    private void setPendingTokenResend(boolean state) {
        SharedPreferences.Editor editor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("FSFailedPushToken", state);
        editor.apply();
        if (state) {
            ConfigStore.putString("FSPTResend", pushToken, context);
        }
    }

    @Override
    protected void onPostExecute(String response) {
        try {
            if (response != null) {
                JSONObject responseJson = new JSONObject(response);
                // The code is compared as a string. A null response or any other code falls
                // through to flag a resend, while a non-string code throws and is only reported,
                // leaving the flag unchanged.
                String responseCode = (String) responseJson.get("code");
                if (responseCode.equals("201") || responseCode.equals("200")) {
                    settings.setSentTokenToServer(true);
                    settings.setPushToken(pushToken);
                    setPendingTokenResend(false);
                    return;
                }
            }
            setPendingTokenResend(true);
        } catch (Exception e) {
            ErrorReporter.report(context, e);
            Log.e("TorromexSDK", "Error updating push token to server " + e.toString());
        }
    }

    @Override
    protected String doInBackground(Object... params) {
        // Returns null when cancelled; AsyncTask then calls onCancelled instead of onPostExecute.
        if (!isCancelled()) {
            WebClient webClient = new WebClient();
            String deviceUuid = settings.getDeviceUniqueId();
            String accessToken = settings.getAuthToken();
            String pushStatusJson = new PushStatusJson().buildPushStatus(pushToken, pushEnabled);
            SdkLog.logByLevel(SdkLog.DEBUG, "Send push token to server " + pushStatusJson);
            return webClient.updateDevice(pushStatusJson, deviceUuid, accessToken);
        }

        return null;
    }

    @Override
    protected void onCancelled() {
        // Only the missing-persona case flags a resend; a cancellation because the token is
        // unchanged sets no flag.
        if (settings.getPersonaUuid() == null) {
            setPendingTokenResend(true);
        }

        Log.i("TorromexSDK", "Push token is the same, cancelling update");
    }

    @Override
    protected void onPreExecute() {
        // Cancelling here happens before doInBackground, so no request is sent.
        if (settings.getPersonaUuid() == null || (settings.getPushToken() != null && settings.getPushToken().equals(pushToken))) {
            cancel(true);
        }
    }
}

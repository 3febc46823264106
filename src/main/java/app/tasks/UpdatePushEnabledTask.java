/*
 * Reads whether notifications are enabled when the task is constructed. It sends push_enabled to
 * the server only if that reading differs from the stored value and a persona UUID exists. On 200
 * or 201 the new value is saved in settings. Any other result leaves the stored value unchanged,
 * so a later task with the same reading sends again. No failure flag is written.
 */
package app.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.SdkController;
import app.core.SdkLog;
import app.payload.SimpleJson;
import app.state.SdkSettings;

public class UpdatePushEnabledTask extends AsyncTask<String, Void, String> {
    private SdkSettings settings;
    private boolean pushEnabled;

    public UpdatePushEnabledTask(Context c) {
        this.settings = SdkSettings.getInstance(c);
        // Captured once at construction, so a change made before execute runs is not seen.
        pushEnabled = SdkController.isNotificationEnabled(c);
    }

    protected String doInBackground(String... params) {
        if (!isCancelled()) {
            WebClient webClient = new WebClient();
            Log.i("TorromexSDK", "Push notifications enabled: " + pushEnabled + "");
            return webClient.updateDevice(
                    SimpleJson.booleanJson("push_enabled", pushEnabled),
                    settings.getDeviceUniqueId(),
                    settings.getAuthToken()
            );
        } else {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        Log.i("TorromexSDK", "Update Push Enabled");
        SdkLog.logByLevel(SdkLog.DEBUG, result + "");

        if (result != null) {
            try {
                JSONObject obj = new JSONObject(result);
                String code = (String) obj.get("code");
                if (code.equals("201") || code.equals("200")) {
                    settings.setPushEnabled(pushEnabled);
                }
            } catch (JSONException e) {
                Log.e("TorromexSDK", e.toString());
            } catch (Exception e) {
                Log.e("TorromexSDK", e.toString());
            }
        }
    }

    @Override
    protected void onCancelled() {
        Log.i("TorromexSDK", "Push state is the same or device not registered, cancelling");
    }

    @Override
    protected void onPreExecute() {
        // For example, stored true and current true cancels the task, while stored true and
        // current false with a persona UUID present sends the update.
        if (settings.isPushEnabled() == pushEnabled ||
                settings.getPersonaUuid() == null) {
            cancel(true);
        }
    }
}

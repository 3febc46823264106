/*
 * Compares the stored OS version with the running API level, Build.VERSION.SDK_INT, in
 * onPreExecute and cancels the task when they match. Otherwise it sends settings.getOsName() as
 * os_model. A 200 or 201 response stores the current SDK_INT and sets FSFailedOSVersion to false.
 * Any other code or a null result sets the flag to true. The value compared is the API level,
 * while the value sent is the OS name.
 */
package app.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.SdkLog;
import app.payload.SimpleJson;
import app.state.SdkSettings;

/**
 * Sends the device's OS model when the OS version changed
 */

public class UpdateOsModelTask extends AsyncTask<Object, Object, String> {
    private Context context;
    private SdkSettings settings;

    public UpdateOsModelTask(Context c) {
        this.context = c;
        this.settings = SdkSettings.getInstance(c);
    }

    private void recordOsResult(boolean failed) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("FSFailedOSVersion", failed);
        editor.apply();
    }

    @Override
    protected void onPostExecute(String result) {
        Log.i("TorromexSDK", "Update OS Model");
        SdkLog.logByLevel(SdkLog.DEBUG, result + "");
        try {
            if (result != null) {
                // Parse response
                JSONObject obj = new JSONObject(result);
                String code = (String) obj.get("code");

                // Persist os version
                if (code.equals("201") || code.equals("200")) {
                    // The version is stored only after success, so a failed send leaves the old
                    // value and the next run sends again. For example, with 33 stored on a device
                    // running 34, the task sends, and on success it stores 34.
                    settings.setOsVersion(Build.VERSION.SDK_INT);
                    recordOsResult(false);
                    return;
                }
            }

            recordOsResult(true);
        } catch (JSONException e) {
            // Errors here skip recordOsResult, so FSFailedOSVersion keeps its earlier value.
            Log.e("TorromexSDK", e.toString());
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
        }
    }

    @Override
    protected String doInBackground(Object... params) {
        if (!isCancelled()) {
            WebClient webClient = new WebClient();
            // Only the version check in onPreExecute precedes this request; there is no persona
            // UUID check.
            String json_payload = SimpleJson.keyValueJson("os_model", settings.getOsName());
            SdkLog.logByLevel(SdkLog.DEBUG, "Sending OS Model " + json_payload);
            return webClient.updateDevice(json_payload, settings.getDeviceUniqueId(), settings.getAuthToken());
        } else {
            return null;
        }
    }

    @Override
    protected void onPreExecute() {
        if (settings.getOsVersion() == Build.VERSION.SDK_INT) {
            // OS has not changed, cancel
            cancel(true);
        }
    }

    @Override
    protected void onCancelled() {
        SdkLog.logByLevel(SdkLog.DEBUG, "OS Version is the same, cancelling update");
    }
}

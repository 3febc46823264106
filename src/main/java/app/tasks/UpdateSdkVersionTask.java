/*
 * Sends settings.getSdkVersion() as sdk_version and, on success, stores a fixed version literal.
 * The constructor compares that literal with the stored version and cancels at once when they
 * match, so the later execute skips the request and onCancelled logs. A 200 or 201 response stores
 * the literal and sets FSFailedSDKVersion to false. Other codes or a null result set the flag to
 * true, and parse errors only log.
 */
package app.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.SdkLog;
import app.payload.SimpleJson;
import app.state.SdkSettings;

/**
 * Sends the SDK version when the stored one differs from this build's
 */

public class UpdateSdkVersionTask extends AsyncTask<Object, String, String> {
    private SdkSettings settings;
    private Context context;

    public UpdateSdkVersionTask(Context context) {
        this.context = context;
        this.settings = SdkSettings.getInstance(context);

        // Skip update if nothing changed
        if ("5.0.5".equals(settings.getStoredSdkVersion())) {
            // The task is cancelled before execute, so doInBackground's isCancelled check returns
            // null and AsyncTask calls onCancelled rather than onPostExecute.
            cancel(true);
        }
    }

    private void recordSdkResult(boolean failed) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("FSFailedSDKVersion", failed);
        editor.apply();
    }

    @Override
    protected void onPostExecute(String result) {
        Log.i("TorromexSDK", "Update SDK Version");
        SdkLog.logByLevel(SdkLog.DEBUG, result + "");
        try {
            if (result != null) {
                JSONObject obj = new JSONObject(result);
                String code = (String) obj.get("code");
                if (code.equals("201") || code.equals("200")) {
                    // Stores the same literal the constructor checks, not getSdkVersion(), so the
                    // next task built sees a match and cancels.
                    settings.setStoredSdkVersion("5.0.5");
                    recordSdkResult(false);
                    return;
                }
            }

            recordSdkResult(true);
        } catch (JSONException e) {
            Log.e("TorromexSDK", e.toString());
        } catch (Exception e) {
            // Other exceptions are logged at info level, and the flag keeps its earlier value.
            Log.i("TorromexSDK", e.toString() + "");
        }
    }

    @Override
    protected String doInBackground(Object... params) {
        if (!isCancelled()) {
            WebClient webClient = new WebClient();
            String json_payload = SimpleJson.keyValueJson("sdk_version", settings.getSdkVersion());
            SdkLog.logByLevel(SdkLog.DEBUG, "Sending SDK Version " + json_payload);
            return webClient.updateDevice(
                    json_payload,
                    settings.getDeviceUniqueId(),
                    settings.getAuthToken()
            );
        } else {
            return null;
        }
    }

    @Override
    protected void onCancelled() {
        Log.i("TorromexSDK", "SDK Version is the same, cancelling update");
    }
}

/*
 * Reports to the server, as an is_location_on boolean field, whether location is on. The
 * constructor saves the value in settings straight away, so local state changes even if the
 * request is later cancelled or fails. onPreExecute cancels the task while no persona UUID is
 * stored. Otherwise the response code decides FSFailedUpdateLocationOn, and a failure also keeps
 * the value under FSLocationOnResend.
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

public class UpdateLocationOnTask extends AsyncTask<Object, Object, String> {
    private Context context;
    private SdkSettings settings;
    /**
     * The initializer is always overwritten by the constructor.
     */
    private boolean locationOn = false;

    public UpdateLocationOnTask(Context context, boolean isOn) {
        this.context = context;
        this.settings = SdkSettings.getInstance(context);
        locationOn = isOn;
        // Saved at construction, before execute and before the registration check.
        this.settings.setLocationOn(isOn);
    }

    private void recordLocationResult(boolean failed) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("FSFailedUpdateLocationOn", failed);

        // Keep the value to resend it later
        if (failed) {
            editor.putBoolean("FSLocationOnResend", locationOn);
        }
        editor.apply();
    }

    @Override
    protected void onPostExecute(String result) {
        Log.i("TorromexSDK", "Update Location On");
        SdkLog.logByLevel(SdkLog.DEBUG, result + "");

        try {
            if (result != null) {
                JSONObject obj = new JSONObject(result);

                String code = (String) obj.get("code");
                if (code.equals("201") || code.equals("200")) {
                    recordLocationResult(false);
                    return;
                }
            }

            recordLocationResult(true);
        } catch (JSONException e) {
            // Parse failures skip recordLocationResult, so neither key is written.
            Log.e("TorromexSDK", e.toString());
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
        }
    }

    @Override
    protected String doInBackground(Object... params) {
        if (!isCancelled()) {
            WebClient webClient = new WebClient();
            String json_payload = SimpleJson.booleanJson("is_location_on", locationOn);
            return webClient.updateDevice(json_payload, settings.getDeviceUniqueId(), settings.getAuthToken());
        } else {
            return null;
        }
    }

    @Override
    protected void onCancelled() {
        Log.i("TorromexSDK", "Device is not yet registered");
    }

    @Override
    protected void onPreExecute() {
        // Cancelling here writes no flag, so an unregistered device leaves no resend record for
        // this value.
        if (settings.getPersonaUuid() == null) {
            // Device is not created yet
            cancel(true);
        }
    }
}

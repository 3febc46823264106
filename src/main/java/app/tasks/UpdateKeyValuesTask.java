/*
 * Sends a caller-built custom attribute payload, taken from params[0], as a device update. On code
 * 200 or 201 it marks the stored key-value rows as sent through KeyValueStore.markAllSent. No
 * failure flag is written: an unsuccessful or unparsable response is only logged and the rows stay
 * as they were. There is no registration check before the request.
 */
package app.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.SdkLog;
import app.settings.KeyValueDbHelper;
import app.settings.KeyValueStore;
import app.state.SdkSettings;

/**
 * Update custom attributes
 */
public class UpdateKeyValuesTask extends AsyncTask<String, Void, String> {
    private SdkSettings settings;
    private String keyValues;
    private Context context;

    public UpdateKeyValuesTask(Context context) {
        this.settings = SdkSettings.getInstance(context);
        this.context = context;
    }

    protected void onPostExecute(String result) {
        Log.i("TorromexSDK", "Update Key Values");
        SdkLog.logByLevel(SdkLog.DEBUG, result + "");

        try {
            if (result != null) {
                JSONObject obj = new JSONObject(result);

                // Save it if the server returned correctly
                String code = (String) obj.get("code");
                // This branch is the only place where the task changes stored state.
                if (code.equals("201") || code.equals("200")) {
                    // Mark the stored key values as sent
                    KeyValueStore.getInstance(KeyValueDbHelper.getInstance(context)).markAllSent();
                }
            }
        } catch (JSONException e) {
            Log.e("TorromexSDK", e.toString());
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
        }
    }

    @Override
    protected String doInBackground(String... params) {
        WebClient webClient = new WebClient();
        // params[0] must be the complete JSON payload. Calling execute with no arguments throws
        // ArrayIndexOutOfBoundsException here on the worker thread.
        keyValues = params[0];
        return webClient.updateDevice(
                params[0], settings.getDeviceUniqueId(), settings.getAuthToken()
        );
    }
}

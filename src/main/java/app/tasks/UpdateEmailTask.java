/*
 * Sends a new email address for the device and keeps a copy to resend when delivery does not
 * succeed. onPreExecute does one of three things. If no persona UUID is stored, it records a
 * failure and cancels. If the stored email already equals the new one, it cancels without
 * recording anything. Otherwise it lets doInBackground send an email key-value payload. On 200 or
 * 201 the address is saved in settings and FSEmailResend is cleared. Any other code or a null
 * result sets FSFailedEmail to true and keeps the address under FSEmailResend.
 */
package app.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.SdkLog;
import app.payload.SimpleJson;
import app.config.ConfigStore;
import app.state.SdkSettings;

public class UpdateEmailTask extends AsyncTask<Object, Void, String> {
    private SdkSettings settings;
    private Context context;
    private String email;
    /**
     * Set only on the unregistered path, so onCancelled can tell apart the two reasons for
     * cancelling.
     */
    private boolean notRegistered = false;

    public UpdateEmailTask(Context c, String email) {
        this.context = c;
        this.settings = SdkSettings.getInstance(c);
        this.email = email;
    }

    /**
     * On success FSEmailResend is set to null, which removes the pending address.
     */
    private void recordEmailResult(boolean failed) {
        ConfigStore.putBoolean("FSFailedEmail", failed, context);

        if (failed) {
            ConfigStore.putString("FSEmailResend", email, context);
        } else {
            ConfigStore.putString("FSEmailResend", null, context);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        Log.i("TorromexSDK", "Update Email");
        SdkLog.logByLevel(SdkLog.DEBUG, result + "");
        try {
            if (result != null) {
                JSONObject obj = new JSONObject(result);
                String code = (String) obj.get("code");
                if (code.equals("201") || code.equals("200")) {
                    // Persist email to local memory
                    settings.setEmail(email);

                    recordEmailResult(false);
                    // Returning here skips the failure record below.
                    return;
                }
            }

            recordEmailResult(true);
        } catch (JSONException e) {
            // Parse errors and a non-string code are only logged; neither the flag nor the resend
            // value changes.
            Log.e("TorromexSDK", e.toString());
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
        }
    }

    @Override
    protected String doInBackground(Object... params) {
        if (!isCancelled()) {
            WebClient webClient = new WebClient();
            String json_payload = SimpleJson.keyValueJson("email", email);
            SdkLog.logByLevel(SdkLog.DEBUG, "Email " + json_payload);
            return webClient.updateDevice(json_payload, settings.getDeviceUniqueId(), settings.getAuthToken());
        } else {
            return null;
        }
    }

    @Override
    protected void onCancelled() {
        Log.i("TorromexSDK", notRegistered ? "Device is not registered yet, sending Email later" : "Email is the same, cancelling update");
    }

    @Override
    protected void onPreExecute() {
        if (settings.getPersonaUuid() == null) {
            // Device is not registered yet, so mark failed to resend later and cancel
            recordEmailResult(true);
            notRegistered = true;
            cancel(true);
            return;
        }

        // For example, with "a@x" stored and "b@x" given, the request is sent; if the two are
        // equal, the task falls through to cancel.
        if (!settings.getEmail().equals(email)) {
            // Attempt to update Email to server
            return;
        }

        // Cancel request
        cancel(true);
    }
}

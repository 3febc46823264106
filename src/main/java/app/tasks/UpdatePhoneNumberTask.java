/*
 * Sends a new phone number for the device and keeps a copy to resend when delivery does not
 * succeed. onPreExecute does one of three things. If no persona UUID is stored, it records a
 * failure and cancels. If the stored number equals the new one, it cancels without recording
 * anything. Otherwise it lets doInBackground send a phone_number key-value payload. On 200 or 201
 * the number is saved in settings and FSPhoneNumberResend is cleared. Every other outcome that
 * reaches onPostExecute sets FSFailedPhoneNumber to true and stores the number for resending.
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

public class UpdatePhoneNumberTask extends AsyncTask<Object, Void, String> {
    private SdkSettings settings;
    private Context context;
    private String phoneNumber;
    /**
     * Set only on the unregistered path, so onCancelled can log the matching reason.
     */
    private boolean notRegistered = false;

    public UpdatePhoneNumberTask(Context c, String phoneNumber) {
        this.context = c;
        this.settings = SdkSettings.getInstance(c);
        this.phoneNumber = phoneNumber;
    }

    /**
     * Passing false writes null under FSPhoneNumberResend, which removes the pending number.
     */
    private void recordPhoneResult(boolean failed) {
        ConfigStore.putBoolean("FSFailedPhoneNumber", failed, context);

        if (failed) {
            ConfigStore.putString("FSPhoneNumberResend", phoneNumber, context);
        } else {
            ConfigStore.putString("FSPhoneNumberResend", null, context);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        Log.i("TorromexSDK", "Update PhoneNumber");
        SdkLog.logByLevel(SdkLog.DEBUG, result + "");
        try {
            if (result != null) {
                JSONObject obj = new JSONObject(result);
                String code = (String) obj.get("code");
                if (code.equals("201") || code.equals("200")) {
                    // Persist PhoneNumber to local memory
                    settings.setPhoneNumber(phoneNumber);

                    recordPhoneResult(false);
                    // Returning here is the only way to skip the failure record at the end of the
                    // method.
                    return;
                }
            }
        } catch (JSONException e) {
            // Both handlers fall through to the failure record after logging.
            Log.e("TorromexSDK", e.toString());
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
        }

        // Runs for a null result, a non-success code, a malformed body or a non-string code.
        recordPhoneResult(true);
    }

    @Override
    protected String doInBackground(Object... params) {
        if (!isCancelled()) {
            WebClient webClient = new WebClient();
            String json_payload = SimpleJson.keyValueJson("phone_number", phoneNumber);
            SdkLog.logByLevel(SdkLog.DEBUG, "Phone Number " + json_payload);
            return webClient.updateDevice(json_payload, settings.getDeviceUniqueId(), settings.getAuthToken());
        } else {
            return null;
        }
    }

    @Override
    protected void onCancelled() {
        Log.i("TorromexSDK", notRegistered ? "Device is not registered yet, sending PhoneNumber later" : "PhoneNumber is the same, cancelling update");
    }

    @Override
    protected void onPreExecute() {
        // The failure is recorded before cancelling, so the number stays under FSPhoneNumberResend
        // until a later send succeeds.
        if (settings.getPersonaUuid() == null) {
            // Device is not registered yet, so mark failed to resend later and cancel
            recordPhoneResult(true);
            notRegistered = true;
            cancel(true);
            return;
        }

        // For example, with "100" stored and "200" given, the request is sent; if the two are
        // equal, the task falls through to cancel.
        if (!settings.getPhoneNumber().equals(phoneNumber)) {
            // Attempt to update PhoneNumber to server
            return;
        }

        // Cancel request
        cancel(true);
    }
}

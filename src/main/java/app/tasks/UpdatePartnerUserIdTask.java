/*
 * Sends a new partner user id to the device update endpoint and, on success, stores it in
 * SdkSettings. Failures, including a device that is not registered yet, keep the id in ConfigStore
 * with a failed flag so FailedTaskResender can resend it. onPreExecute cancels the request when
 * there is no persona UUID, or when the id equals the one already stored.
 */
package app.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.config.ConfigStore;
import app.core.SdkLog;
import app.payload.SimpleJson;
import app.state.SdkSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePartnerUserIdTask extends AsyncTask<Object, Void, String> {

    private Context context;
    private SdkSettings settings;
    private String partnerUserId;
    /**
     * Set only in onPreExecute, so onCancelled can tell which of its two reasons applied.
     */
    private boolean deviceNotRegistered;

    public UpdatePartnerUserIdTask(Context context, String partnerUserId) {
        this.deviceNotRegistered = false;
        this.context = context;
        settings = SdkSettings.getInstance(context);
        this.partnerUserId = partnerUserId;
    }

    /**
     * The id to resend is stored only on failure; on success it is replaced with null, and
     * FailedTaskResender skips a null value.
     */
    private void savePartnerUserIDState(boolean failed){
        ConfigStore.putBoolean("FSFailedPartnerUserID", failed, context);
        if(failed){
            ConfigStore.putString("FSPUIDResend", partnerUserId, context);
        }else {
            ConfigStore.putString("FSPUIDResend", null, context);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        Log.i("ExampleKit", "Update Partner User ID");
        SdkLog.logByLevel(SdkLog.DEBUG, result + "");

        try {
            if(result != null) {
                JSONObject resultJson = new JSONObject(result);
                String responseCode = (String) resultJson.get("code");
                if(responseCode.equals("201") || responseCode.equals("200")){
                    // Stored only after the server accepts it, so the equality check in
                    // onPreExecute compares against the last accepted id.
                    settings.setPartnerUserId(partnerUserId);
                    savePartnerUserIDState(false);
                }else {
                    savePartnerUserIDState(true);
                }
            }else {
                savePartnerUserIDState(true);
            }
        } catch (JSONException err) {
            Log.e("ExampleKit", err.toString());
        }catch (Exception err){
            Log.e("ExampleKit", err.toString());
        }
    }

    @Override
    protected String doInBackground(Object... params) {
        // Once cancelled, the task returns null without a request, and AsyncTask calls onCancelled
        // instead of onPostExecute.
        if(!isCancelled()){
            WebClient webAPI = new WebClient();
            // create data
            String data = SimpleJson.keyValueJson("partner_user_id", partnerUserId);
            SdkLog.logByLevel(SdkLog.DEBUG, "Partner User ID " + data);
            return webAPI.updateDevice(data, settings.getDeviceUniqueId(), settings.getAuthToken());
        }

        return null;
    }

    @Override
    protected void onCancelled() {
        String cancelReasonMsg = "PartnerUserID is the same, cancelling update";
        // Without this flag, the message assumes the other cancel reason, a matching partner user
        // id.
        if(deviceNotRegistered){
            cancelReasonMsg = "Device is not registered yet, sending PUID later";
        }
        Log.i("ExampleKit", cancelReasonMsg);
    }

    @Override
    protected void onPreExecute() {
        String personaUuid = settings.getPersonaUuid();
        if (personaUuid == null) {
            // Flagged before cancelling, so the id is resent once registration succeeds, because
            // RegisterDeviceTask calls retryFailedRequests at that point.
            savePartnerUserIDState(true);
            deviceNotRegistered = true;
            cancel(true);
        }else {
            String currentPUID = settings.getPartnerUserId();
            // When the ids match, nothing is sent and the stored failed flag is left as it was.
            if(currentPUID.equals(partnerUserId)){
                cancel(true);
            }
        }
    }
}

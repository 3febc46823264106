/*
 * Sends the app version, together with the partner user id, to the device update endpoint. It
 * stores a failed flag that FailedTaskResender reads to retry the call. A 200 or 201 response code
 * clears the flag; any other code, or a null response, sets it.
 */
package app.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.preference.PreferenceManager;

import app.core.SdkLog;
import app.payload.SimpleJson;
import app.state.SdkSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAppVersionTask extends AsyncTask<Object, Void, String> {

    private Context context;
    private SdkSettings settings;

    public UpdateAppVersionTask(Context context) {
        this.context = context;
        settings = SdkSettings.getInstance(context);
    }

    /**
     * Only the flag is stored, because a retry reads the current app version again instead of a
     * saved copy.
     */
    private void saveAppVersionState(boolean failed){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("FSFailedAppVersion", failed);
        editor.apply();
    }

    @Override
    protected void onPostExecute(String result) {
        Log.i("ExampleKit", "Update App Version");
        SdkLog.logByLevel(SdkLog.DEBUG, result + "");

        try {
            if(result != null) {
                JSONObject resultJson = new JSONObject(result);
                // A missing "code" (JSONException) or a non-string one (ClassCastException) is
                // only logged, and the flag keeps its previous value.
                String responseCode = (String) resultJson.get("code");
                if(responseCode.equals("201") || responseCode.equals("200")){
                    saveAppVersionState(false);
                }else {
                    saveAppVersionState(true);
                }
            }else {
                saveAppVersionState(true);
            }
        } catch (JSONException err) {
            Log.e("ExampleKit", err.toString());
        }catch (Exception err){
            Log.e("ExampleKit", err.toString());
        }
    }

    @Override
    protected String doInBackground(Object... params) {
        WebClient webAPI = new WebClient();
        // create data
        String data = SimpleJson.keyValueJsonWithPartner("app_version", settings.getAppVersion(), settings.getPartnerUserId());
        return webAPI.updateDevice(data, settings.getDeviceUniqueId(), settings.getAuthToken());
    }
}

/*
 * Fetches in-app messages for the registered device on a worker thread and, when the response
 * carries code 200 or 201, passes it to InAppUpdateTask and saves the current time under
 * FsLastUpdateInapp. onPreExecute cancels the task when no persona UUID is stored, so the request
 * is skipped and onCancelled logs instead of onPostExecute running. The request sends the
 * lastUpdate value given to the constructor along with the stored device id and auth token.
 */
package app.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.SdkLog;
import app.config.ConfigStore;
import app.state.SdkSettings;
import com.torromex.flowsensesdk.InAppMessages.database.InAppUpdateTask;

public class FetchInAppMessagesTask extends AsyncTask<String, Void, String> {
    private final Context context;
    /**
     * Passed unchanged to the server as the point from which messages are requested.
     */
    private long last_update_inapp;

    public FetchInAppMessagesTask(Context context, long lastUpdate) {
        this.context = context;
        last_update_inapp = lastUpdate;
    }

    @Override
    protected String doInBackground(String... params) {
        if (!isCancelled()) {
            WebClient webClient = new WebClient();
            SdkSettings settings = SdkSettings.getInstance(context);
            return webClient.getInAppMessage(
                    settings.getDeviceUniqueId(),
                    last_update_inapp,
                    settings.getAuthToken()
            );
        } else {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Defaults to an empty JSON array, so a null, failed or unparsable response still produces
        // a debug line.
        String messages = "[]";
        if (result != null) {
            try {
                JSONObject obj = new JSONObject(result);
                String code = (String) obj.get("code");
                if (code.equals("201") || code.equals("200")) {
                    new InAppUpdateTask(context, result).execute();
                    messages = result;

                    // Written only on a success code, after the update task has been started with
                    // the same response.
                    ConfigStore.putLong("FsLastUpdateInapp", new Date().getTime(), context);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        SdkLog.logByLevel(SdkLog.DEBUG, "Got In App Messages: " + messages);
    }

    @Override
    protected void onCancelled() {
        Log.i("TorromexSDK", "Device not registered, cancelling in-app fetch");
    }

    @Override
    protected void onPreExecute() {
        SdkSettings settings = SdkSettings.getInstance(context);
        if (settings.getPersonaUuid() == null) {
            // Cancel fetch
            cancel(true);
        }
    }
}

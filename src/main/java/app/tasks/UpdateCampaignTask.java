/*
 * Sends a device update with an empty payload, then acts on the response code in onPostExecute. On
 * 200 or 201 it adopts the returned campaign and persona ids if the campaign differs from the
 * stored one, empties the geofence table, zeroes FSLastModifiedInsert and, through
 * setFailedFlag(false), starts FetchGeofencesTask. Any other code or a null response stores
 * FSFailedUpdateCampaign as true instead. A JSON error only logs, while other exceptions are also
 * passed to ErrorReporter.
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
import app.error.ErrorReporter;
import app.geofence.db.GeofenceDao;
import app.geofence.db.GeofenceDbHelper;
import app.state.SdkSettings;

/**
 * Updates the device's campaign.
 * On success the response's campaign_uuid and torromex_uuid are stored
 * when the campaign changed, and the stored geofences are cleared.
 */

public class UpdateCampaignTask extends AsyncTask<Object, Object, String> {
    private SdkSettings settings;
    private Context context;

    public UpdateCampaignTask(Context context) {
        this.settings = SdkSettings.getInstance(context);
        this.context = context;
    }

    /**
     * Stores the outcome under FSFailedUpdateCampaign. Passing false also starts a geofence fetch,
     * so it must be called only after the new campaign id is saved.
     */
    private void setFailedFlag(boolean failed) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("FSFailedUpdateCampaign", failed);
        editor.apply();

        // Try to fetch Geofences now that we have a campaign_id
        if (!failed) {
            new FetchGeofencesTask(context).execute();
        }
    }

    protected void onPostExecute(String result) {
        Log.i("TorromexSDK", "Update Campaign");
        SdkLog.logByLevel(SdkLog.DEBUG, result + "");
        try {
            if (result != null) {
                JSONObject obj = new JSONObject(result);
                String code = (String) obj.get("code");
                if (code.equals("201") || code.equals("200")) {
                    // Load responses
                    String campaign_uuid = (String) obj.get("campaign_uuid");
                    String torromex_uuid = (String) obj.get("torromex_uuid");

                    // Persist to local memory
                    if (!campaign_uuid.equals(settings.getCampaignId())) {
                        settings.setCampaignId(campaign_uuid);
                        settings.setPersonaUuid(torromex_uuid);
                    }

                    // Delete all stored Geofences
                    GeofenceDao geofenceDao = GeofenceDao.getInstance(GeofenceDbHelper.getInstance(context));
                    geofenceDao.clearTable();

                    // Force to refresh Geofences
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = preferences.edit();
                    // Zero is written so the marker no longer reflects the rows that were just
                    // deleted.
                    editor.putLong("FSLastModifiedInsert", 0);
                    editor.apply();

                    // Runs last, so FetchGeofencesTask starts only after the table is cleared and
                    // the campaign is saved.
                    setFailedFlag(false);
                } else {
                    setFailedFlag(true);
                }
            } else {
                setFailedFlag(true);
            }
        } catch (JSONException e) {
            Log.e("TorromexSDK", e.toString());
        } catch (Exception e) {
            ErrorReporter.report(this.context, e);
            Log.e("TorromexSDK", e.toString());
        }
    }

    @Override
    protected String doInBackground(Object... params) {
        String auth_token = settings.getAuthToken();
        String id = settings.getDeviceUniqueId();
        WebClient webClient = new WebClient();
        // The empty string carries no field changes; only the device id and token identify the
        // request.
        return webClient.updateDevice("", id, auth_token);
    }
}

/*
 * Fetches geofences for the device's last known latitude and longitude, stores the server's update
 * interval, and passes the returned fence list to GeofenceSyncTask. onPreExecute cancels the fetch
 * while the device has no persona UUID, or when a failed campaign update is being retried.
 * onCancelled only logs.
 */
package app.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.core.SdkLog;
import app.geofence.GeofenceSyncTask;
import app.state.LocationStore;
import app.state.SdkSettings;
import app.config.ConfigStore;

import java.util.List;
import java.util.Map;

public class FetchGeofencesTask extends AsyncTask<Object, Void, Map<String, Object>> {

    private Context context;

    public FetchGeofencesTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPostExecute(Map<String, Object> result) {
        // Stays null when the response has no "fences" entry. GeofenceSyncTask then receives null
        // while the debug log shows "[]".
        List fencesToUpdate = null;
        String resultFences = "[]";

        try {
            // A null result throws here, and the task ends without storing an interval or starting
            // a sync.
            fencesToUpdate = (List) result.get("fences");

            if(fencesToUpdate != null){
                resultFences = fencesToUpdate.toString();
            }

        } catch (Exception err) {
            return;
        }

        try{
            // A non-Long value throws ClassCastException into the catch below, which stores the
            // default interval instead.
            Long updateInterval = (Long) result.get("updateInterval");
            ConfigStore.putLong("FsGeofenceUpdateFreq", updateInterval, context);
        }catch (Exception err){
            Log.e("ExampleKit", "Could not get Geofence update_interval" );
            // 12 hours in milliseconds: 12 × 3600 × 1000 = 43,200,000.
            long defaultUpdateInterval = 12 * 3600 * 1000;
            ConfigStore.putLong("FsGeofenceUpdateFreq", defaultUpdateInterval, context);
        }

        Log.i("ExampleKit", "Received geofences to update");
        SdkLog.logByLevel(SdkLog.DEBUG, "Received geofences: " + resultFences);

        GeofenceSyncTask sync = new GeofenceSyncTask(context, fencesToUpdate);
        sync.execute();
    }

    @Override
    protected Map<String, Object> doInBackground(Object... params) {
        // Once cancelled, the task returns null without a request, and AsyncTask calls onCancelled
        // instead of onPostExecute.
        if(!isCancelled()){
            WebClient webAPI = new WebClient();
            return webAPI.getGeofences(
                    SdkSettings.getInstance(context).getDeviceUniqueId(),
                    SdkSettings.getInstance(context).getAuthToken(),
                    LocationStore.getInstance().getLatitude(context),
                    LocationStore.getInstance().getLongitude(context),
                    context
            );
        }

        return null;
    }

    @Override
    protected void onCancelled() {
        Log.i("ExampleKit", "Failed Campaign update, cancelling geofence update");
    }

    @Override
    protected void onPreExecute() {
        String personaUuid = SdkSettings.getInstance(context).getPersonaUuid();
        // Short-circuit order: retryFailedCampaign is called only when a persona UUID exists. When
        // it returns true, it has already started the campaign update that this fetch gives way
        // to.
        if (personaUuid == null || FailedTaskResender.retryFailedCampaign(context)) {
            cancel(true);
        }
    }
}

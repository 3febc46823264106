/*
 * Asks the server which geofences were deleted, removes each one by id from the local geofence
 * database, and then records the removal time in default shared preferences. The request is
 * skipped when the local database is empty or when a failed campaign update is being retried.
 */
package app.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.preference.PreferenceManager;

import app.core.SdkLog;
import app.error.ErrorReporter;
import app.geofence.db.GeofenceDao;
import app.geofence.db.GeofenceDbHelper;
import app.state.SdkSettings;

import java.util.AbstractMap;
import java.util.Date;
import java.util.List;

public class RemoveGeofencesTask extends AsyncTask<Object, Void, List<Object>> {

    private Context context;


    public RemoveGeofencesTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPostExecute(List<Object> deletedGeofences) {
        if (deletedGeofences != null) {
            SdkLog.logByLevel(SdkLog.DEBUG, "Should remove geofences: " + deletedGeofences.toString());
            Log.i("ExampleKit", "Should remove geofences");
            try {
                for (int i = 0; i < deletedGeofences.size(); i++) {
                    // Each entry must be a map with a String "id". Any other shape throws into the
                    // catch, which reports it; the timestamp is then not written, but deletions
                    // already made stay done.
                    AbstractMap deletableObject = (AbstractMap) deletedGeofences.get(i);
                    String idToRemove = (String) deletableObject.get("id");
                    GeofenceDao deleteDao = GeofenceDao.getInstance(GeofenceDbHelper.getInstance(context));
                    deleteDao.deleteById(idToRemove);
                }
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                // Written only after every entry is deleted, as milliseconds since the epoch. An
                // empty list deletes nothing but still updates the timestamp.
                editor.putLong("FSLastModifiedDelete", new Date().getTime());
                editor.apply();

            } catch (Exception e) {
                ErrorReporter.report(context, e);
                Log.i("ExampleKit", e.toString());
            }
        }else {
            // A null response is treated as nothing to remove, and the timestamp is left
            // unchanged.
            SdkLog.logByLevel(SdkLog.DEBUG, "Should remove geofences: []");
            Log.i("ExampleKit", "Should not remove geofences");
        }
    }

    @Override
    protected List<Object> doInBackground(Object... params) {
        if(!isCancelled()) {
            WebClient webClient = new WebClient();
            return webClient.getDeletedGeofences(SdkSettings.getInstance(context).getDeviceUniqueId(), SdkSettings.getInstance(context).getAuthToken(), context);
        }

        return null;
    }

    @Override
    protected void onCancelled() {
        // Logs the same message whichever of the two conditions in onPreExecute caused the
        // cancellation.
        SdkLog.logByLevel(SdkLog.DEBUG, "DB is empty, cancelling removal");
    }

    @Override
    protected void onPreExecute() {
        GeofenceDao geofenceDao = GeofenceDao.getInstance(GeofenceDbHelper.getInstance(context));
        // Short-circuit order: a campaign retry is started from here only when the database holds
        // geofences.
        if (geofenceDao.isEmpty() || FailedTaskResender.retryFailedCampaign(context)) {
            cancel(true);
        }
    }
}
